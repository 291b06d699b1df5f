package com.torneno.ix.binding;

/**
 * The kind of a {@link Breadcrumb} step, stored beside its serialized form (as a byte) in the impact-analysis index.
 */
public enum BreadcrumbType {
  /** A {@link BreadcrumbText} step, with params; its text is localized. */
  TEXT((byte) 0),
  /** A literal step (a name taken from the object, e.g. a role or a form element); shown as is. */
  LITERAL((byte) 1);

  private final byte byteValue;

  BreadcrumbType(byte byteValue) {
    this.byteValue = byteValue;
  }

  public byte getByteValue() {
    return byteValue;
  }

  public static BreadcrumbType valueOfByte(byte b) {
    for (BreadcrumbType t : values()) {
      if (t.byteValue == b) {
        return t;
      }
    }
    throw new IllegalArgumentException("No breadcrumb type with byte value " + b);
  }
}
