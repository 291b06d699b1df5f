package com.torneno.ix.binding;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The path from an object to one of its references, as the binders walk the object (e.g. role map, then a role
 * name): an immutable list of {@link Breadcrumb} steps, shown in unresolved-reference messages. Equal by value.
 */
public final class Breadcrumbs {
  /** Joins the texts of the steps, as in "group.#xsi:leadership". */
  private static final String SEPARATOR = ".";

  private final ImmutableList<Breadcrumb> crumbs;

  public Breadcrumbs() {
    this(ImmutableList.<Breadcrumb>of());
  }

  public Breadcrumbs(Breadcrumb crumb) {
    this(ImmutableList.of(crumb));
  }

  public Breadcrumbs(Breadcrumbs base, Breadcrumb crumb) {
    this(ImmutableList.<Breadcrumb>builder().addAll(base.crumbs).add(crumb).build());
  }

  /** The base path followed by one literal step for each string. */
  public Breadcrumbs(Breadcrumbs base, String... literals) {
    this(ImmutableList.<Breadcrumb>builder().addAll(base.crumbs)
        .addAll(Arrays.stream(literals).map(Breadcrumb::new).iterator()).build());
  }

  public Breadcrumbs(List<Breadcrumb> crumbs) {
    this.crumbs = ImmutableList.copyOf(crumbs);
  }

  public int size() {
    return crumbs.size();
  }

  public List<Breadcrumb> getBreadcrumbList() {
    return crumbs;
  }

  /** The localized texts of the steps joined by ".", leaving out {@link BreadcrumbText#SKIP} steps. */
  public String getText(Locale locale) {
    return crumbs.stream().filter(c -> !c.isSkip()).map(c -> c.getText(locale)).collect(Collectors.joining(SEPARATOR));
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Breadcrumbs && crumbs.equals(((Breadcrumbs) obj).crumbs);
  }

  @Override
  public int hashCode() {
    return crumbs.hashCode();
  }

  @Override
  public String toString() {
    return crumbs.toString();
  }
}
