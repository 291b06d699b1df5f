/*
 * Holds two immutable flags for a reference: whether it may be null, and whether the interchange
 * spec requires it to resolve.
 */
package com.torneno.ix.refs;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class BindingOptions {
  private final boolean nullable;
  private final boolean requiredByIxSpec;
  
  public BindingOptions(boolean nullable, boolean requiredByIxSpec) {
    // Only the pair (false, false) is rejected. For example, (false, true), (true, false) and
    // (true, true) are all accepted.
    if (!nullable && !requiredByIxSpec) {
      throw new IllegalArgumentException("A reference cannot be both non-nullable and non-required.");
    }
    this.nullable = nullable;
    this.requiredByIxSpec = requiredByIxSpec;
  }

  /**
   * Copies both flags from the annotation, so an annotation with both set to false fails here.
   */
  public BindingOptions(ComplexForeignKey fk) {
    this(fk.nullable(), fk.requiredByIxSpec());
  }

  public boolean isNullable() {
    return nullable;
  }

  public boolean isRequiredByIxSpec() {
    return requiredByIxSpec;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
    .append("nullable", nullable)
    .append("requiredByIxSpec", requiredByIxSpec)
    .toString();
    
  }
}
