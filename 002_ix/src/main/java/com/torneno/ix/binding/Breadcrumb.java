package com.torneno.ix.binding;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * One step of the path ({@link Breadcrumbs}) that leads from an object to one of its references: either a
 * {@link BreadcrumbText} with params, whose text is localized, or a literal string. Immutable; equal by value.
 */
public final class Breadcrumb {
  private final BreadcrumbText text;
  private final String[] params;
  private final String literal;

  public Breadcrumb(BreadcrumbText text, String... params) {
    this.text = Objects.requireNonNull(text, "text");
    this.params = params.clone();
    this.literal = null;
  }

  Breadcrumb(String literal) {
    this.text = null;
    this.params = new String[0];
    this.literal = Objects.requireNonNull(literal, "literal");
  }

  /** A step for a {@link BreadcrumbText}, or a literal step for any other value (its string form). */
  public static Breadcrumb newBreadcrumb(Object crumb) {
    return crumb instanceof BreadcrumbText ? new Breadcrumb((BreadcrumbText) crumb) : new Breadcrumb(String.valueOf(crumb));
  }

  public BreadcrumbType getBreadcrumbType() {
    return text == null ? BreadcrumbType.LITERAL : BreadcrumbType.TEXT;
  }

  /** Whether this step adds nothing to the path text ({@link BreadcrumbText#SKIP}). */
  public boolean isSkip() {
    return text == BreadcrumbText.SKIP;
  }

  public String getText(Locale locale) {
    return text == null ? literal : text.getText(locale, params);
  }

  /** A literal as is; a text step as its constant name followed by its params, each as ",&lt;url-encoded param&gt;". */
  public String serialize() {
    if (text == null) {
      return literal;
    }
    StringBuilder sb = new StringBuilder(text.name());
    for (String p : params) {
      sb.append(',').append(URLEncoder.encode(String.valueOf(p), StandardCharsets.UTF_8));
    }
    return sb.toString();
  }

  public static Breadcrumb fromSerialized(String serialized, BreadcrumbType type) {
    if (type == BreadcrumbType.LITERAL) {
      return new Breadcrumb(serialized);
    }
    String[] parts = serialized.split(",", -1);
    String[] params = new String[parts.length - 1];
    for (int i = 1; i < parts.length; i++) {
      params[i - 1] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
    }
    return new Breadcrumb(BreadcrumbText.valueOf(parts[0]), params);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Breadcrumb)) {
      return false;
    }
    Breadcrumb other = (Breadcrumb) obj;
    return text == other.text && Arrays.equals(params, other.params) && Objects.equals(literal, other.literal);
  }

  @Override
  public int hashCode() {
    return Objects.hash(text, Arrays.hashCode(params), literal);
  }

  @Override
  public String toString() {
    return text == null ? '"' + literal + '"' : params.length == 0 ? text.name() : text.name() + Arrays.toString(params);
  }
}
