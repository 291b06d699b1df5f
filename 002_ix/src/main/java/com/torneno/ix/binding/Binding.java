package com.torneno.ix.binding;

import java.util.Collection;
import java.util.Map;

/**
 * A Binding resolves a collection of source type IDs to a collection of target type IDs.
 * 
 * @param <X> the source ID type
 * @param <Y> the target ID type 
 */
public interface Binding<X, Y> {
  /**
   * Binds a value from type X to type Y.
   * @param id the input value to bind
   * @return the binding
   * @throws UnresolvedException if the binding is missing
   */
  Y bind(X id) throws UnresolvedException;

  /**
   * Binds a collection of values from type X to type Y.
   * @param ids the collection of inputs to bind
   * @return a map of the inputs to the successfully bound outputs. Inputs not resolvable should not be included. If none of the inputs are resolvable an empty map is returned (never null)
   */
  Map<X, Y> bind(Collection<X> ids);

  /**
   * Binds a reference from type X to type Y.
   * @param id the input reference to bind
   * @param ctx the reference context of this binding
   * @return the binding, or null if the binding is not resolvable and the reference is not required by the IxSpec
   * @throws UnresolvedReferenceException if the binding is missing and the reference is required by the IxSpec
   */
  Y bindReference(X id, ReferenceContext ctx) throws UnresolvedReferenceException;

  /**
   * Binds a collection of references from type X to type Y.
   * @param ids the collection of inputs to bind
   * @param ctx the reference context of this binding
   * @return a map of the inputs to the successfully bound outputs. Inputs not resolvable should not be included. If none of the inputs are resolvable an empty map is returned (never null)
   * @throws UnresolvedReferencesException if any of the references are required by the IxSpec but are missing a binding in the returned collection.
   */
  Map<X, Y> bindReferences(Collection<X> ids, ReferenceContext ctx) throws UnresolvedReferencesException;
}
