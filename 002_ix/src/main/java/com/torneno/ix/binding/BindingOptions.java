package com.torneno.ix.binding;

import javax.annotation.concurrent.Immutable;

/**
 * Class used to express family of reference options.
 * <p>
 * "nullable" option: True if the value that the reference points to may be null or absent.
 * <p>
 * "requiredByIxSpec" option: True if a reference that cannot be resolved is an error.
 * <p>
 * A reference cannot be both non-nullable and non-required.
 */
@Immutable
public final class BindingOptions {
  private final boolean nullable;
  private final boolean requiredByIxSpec;

  private final static BindingOptions NON_NULLABLE = new BindingOptions(false, true);
  private final static BindingOptions NULLABLE = new BindingOptions(true, true);
  private final static BindingOptions NULLABLE_AND_OPTIONAL = new BindingOptions(true, false);

  private BindingOptions(boolean nullable, boolean requiredByIxSpec) {
    this.nullable = nullable;
    this.requiredByIxSpec = requiredByIxSpec;
  }

  public boolean isNullable() {
    return nullable;
  }

  public boolean isRequiredByIxSpec() {
    return requiredByIxSpec;
  }

  /**
   * Returns the shared instance for the given options.
   *
   * @throws IllegalArgumentException if the options are both non-nullable and non-required
   */
  public static BindingOptions getInstance(boolean nullable, boolean requiredByIxSpec) {
    if (nullable) {
      if (requiredByIxSpec) {
        return nullable();
      } else {
        return nullableAndOptional();
      }
    } else { // not nullable
      if (requiredByIxSpec) {
        return nonNullable();
      } else {
        throw new IllegalArgumentException("A reference cannot be both non-nullable and non-required.");
      }
    }
  }

  public static BindingOptions nonNullable() {
    return NON_NULLABLE;
  }

  public static BindingOptions nullable() {
    return NULLABLE;
  }

  public static BindingOptions nullableAndOptional() {
    return NULLABLE_AND_OPTIONAL;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{nullable=").append(nullable).append(", required=").append(requiredByIxSpec).append("}");
    return sb.toString();
  }
}
