package com.torneno.ix;

import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * <P>A {@code Transport} copies collections of <em>source IDs</em> into their
 * respective destinations.
 * <P>After transport using {@link #transportAll}, clients may retrieve the
 * resulting mapping of IDs through {@link #getTransported}.
 * <P>Clients should provide the behavior for transport using a {@link Binding}.
 * Within the {@code Binding}, iterative calls to {@link #bindNotNull} completes
 * the {@code transport} stage of a source object and remaining source objects
 * and results for these IDs can be retrieved with respect to the resulting
 * {@code Map}.
 * <p>After {@code Map} is filled up, destinations needs to be updated to reflect
 * the post-transport updated state of a source object. {@link #postTransportUpdate}
 * is called after the {@code transport} stage to take care of updates.
 * @param <X> The type of the source ID
 * @param <Y> The type of the destination ID
 */
public class Transport<X, H, Y> implements Binding<X, Y> {
  private final Producer<X, H, Y> producer;
  private final Consumer<X, H, Y> consumer;
  private final Binding<X, Y> binding;
  private final Type<?, ?, ?> type;
  private final Stack stack;
  private final Diagnostics diagnostics;

  /**
   * Copy constructor, copies all fields and the state of the given transport.
   */
  protected Transport(Transport<X, H, Y> transport) {
    type = transport.type;
    stack = transport.stack;
    diagnostics = transport.diagnostics;

    producer = transport.producer;
    consumer = transport.consumer;
    binding = transport.binding;

    remaining.addAll(transport.remaining);
    transported.putAll(transport.transported);
    incomplete.putAll(transport.incomplete);
    failed.putAll(transport.failed);
    resolved.putAll(transport.resolved);
    unresolved.addAll(transport.unresolved);

    for (Map.Entry<X, Set<Reference>> entry : transport.referrer.references.entrySet()) {
      referrer.references.put(entry.getKey(), new LinkedHashSet<Reference>(entry.getValue()));
    }
  }

  /**
   * Creates an {@code Transport} with an {@link Type}, a {@link Stack},
   * a {@link Diagnostics}, and a {@link Binding}.
   * @param type The type of {@code Object} this transport is binding
   * @param stack The object call stack of a driver
   * @param diagnostics The diagnostics object containing message from all
   * transports
   * @param binding Bind the source ID to destination ID
   */
  protected Transport(Type<?, ?, ?> type, Stack stack, Diagnostics diagnostics, Producer<X, H, Y> producer,
      Consumer<X, H, Y> consumer, Binding<X, Y> binding) {
    this.type = type;
    this.stack = stack;
    this.diagnostics = diagnostics;
    this.producer = producer;
    this.consumer = consumer;
    this.binding = binding;
  }

  /**
   * Gets the destination ID associated with this {@code sourceId}.
   * <p>A calling transport will receive a non-null destination ID from the
   * called transport even if loop occurs:
   * <ul>
   * <li>If the called object was incomplete due to loop, the destination ID of
   * the called object will be returned.</li>
   * <li>If the calling object was incomplete due to loop, the called object
   * will not lazy load the calling object, but add a pending incomplete of
   * the calling object instead. The calling object will rebind {@link
   * #bindNotNull} the called object to transport the return value.</li>
   * </ul>
   * @param sourceId The source ID to transport
   * @return The destination ID if the source ID is resolved; otherwise
   * {@code null}.
   * @throws UnresolvedException Transport failed
   */
  @Override
  public Y bind(X sourceId) throws UnresolvedException {
    referrer.addReferenceTo(sourceId);
    Reference refToBind = new Reference(type, sourceId, this);
    try {
      Y destId = transport(sourceId);
      if (destId != null && !stack.isEmpty()) {
        stack.top().removeNulledOutReference(refToBind);
      }
      return destId;
    } catch (CircularReferenceError e) {
      diagnostics.add(type, sourceId, null, new Diagnostic("Breaking loop " + e.getLoop() + ". " + stack.top()
          + " will be transported with its reference to " + sourceId + " nulled out and will require a second pass."));
      stack.top().markIncomplete(e.getLoop(), refToBind);
      return null;
    }
  }

  /**
   * Gets the destination ID associated with this non-null {@code sourceId}.
   * @param sourceId The source ID to transport
   * @return The destination ID if the source ID is resolved
   * @throws UnresolvedException Transport failed
   */
  @Override
  public Y bindNotNull(X sourceId) throws UnresolvedException {
    referrer.addReferenceTo(sourceId);
    return bindNotNullInternal(sourceId);
  }

  /**
   * Breaks the dependency on the typical {@code Transport} flow for
   * joining an incomplete object to clear it. Does not perform the referrer
   * operation that is intended to only be done once.
   */
  Y bindNotNullInternal(X sourceId) throws UnresolvedException {
    try {
      Y destinationId = transport(sourceId);
      if (sourceId != null && destinationId == null) {
        throw new UnresolvedException(type, sourceId);
      }
      return destinationId;
    } catch (CircularReferenceError e) {
      diagnostics.add(type, sourceId, null, new Diagnostic("Cannot break loop " + e.getLoop() + " at " + stack.top()
          + " because its reference to " + sourceId + " is not nullable."));
      // A non-nullable reference cannot be nulled out, so the referring
      // object cannot be completed in a second pass.
      stack.top().clearIncomplete();
      throw e;
    }
  }

  /**
   * Gets the destination IDs that are associated with the {@code sourceIds}
   * that originated from this {@code Transport}.
   * @param sourceIds The collection of source IDs to transport
   * @return Map(sourceId to destinationId)
   */
  @Override
  public Map<X, Y> bind(Collection<X> sourceIds) {
    Map<X, Y> m = new LinkedHashMap<X, Y>(sourceIds.size());
    for (X sourceId : sourceIds) {
      try {
        m.put(sourceId, bind(sourceId));
      } catch (UnresolvedException e) {
      }
    }
    return m;
  }

  /**
   * Gets the destination IDs that are associated with the {@code sourceIds}
   * that originated from this {@code Transport}.
   * @param sourceIds The collection of source IDs to transport
   * @return Map(sourceId to destinationId)
   */
  @Override
  public Map<X, Y> bindNotNull(Collection<X> sourceIds) {
    Map<X, Y> m = new LinkedHashMap<X, Y>(sourceIds.size());
    for (X sourceId : sourceIds) {
      try {
        m.put(sourceId, bindNotNull(sourceId));
      } catch (UnresolvedException e) {
      }
    }
    return m;
  }

  Map<X, Y> transportAll() {
    return bind(new LinkedHashSet<X>(remaining));
  }

  /**
   * Update destinations with new object state if necessary (after all elements
   * were transported using {@link #transportAll}).
   */
  void postTransportUpdate() {
    Map<X, Y> transportedItems = new LinkedHashMap<X, Y>(transported);
    for (Map.Entry<X, Y> transportedItem : transportedItems.entrySet()) {
      X sourceId = transportedItem.getKey();
      Y destinationId = transportedItem.getValue();
      try {
        diagnostics.add(type, sourceId, destinationId, new Diagnostic("Begin post-transport update."));
        H haul = producer.produce(sourceId, destinationId);
        consumer.postTransportUpdate(haul, sourceId, destinationId);
        diagnostics.add(type, sourceId, destinationId, new Diagnostic("Post-transport update done."));
      } catch (TransportException e) {
        diagnostics.add(type, sourceId, destinationId, new Diagnostic(Diagnostic.Level.ERROR, e));
        transported.remove(sourceId);
        failed.put(sourceId, e);
        resolved.put(sourceId, destinationId);
      }
    }
  }

  /** Should only be called as the result of a binding */
  private Y transport(X sourceId) throws UnresolvedException {
    Y destinationId = transported.get(sourceId);
    if (destinationId != null) {
      return destinationId;
    }
    destinationId = resolved.get(sourceId);
    if (destinationId != null) {
      return destinationId;
    }
    if (unresolved.contains(sourceId)) {
      throw new UnresolvedException(type, sourceId);
    }

    Reference currentObject = new Reference(type, sourceId, this);
    IncompleteObjectMetadata<Y> incompleteObjectMd = incomplete.get(sourceId);
    destinationId = incompleteObjectMd == null ? null : incompleteObjectMd.getDestinationId();
    if (incompleteObjectMd == null || destinationId == null) {
      try {
        destinationId = binding.bind(sourceId);
      } catch (UnresolvedException e) {
        // Not recorded as unresolved here; the destination ID may still be
        // assigned by the transport below.
      } catch (Exception e) {
        fail(sourceId, destinationId, new TransportException(type, sourceId, destinationId, e));
      }
    } else if (!stack.isEmpty() && stack.containsAny(incompleteObjectMd.getAllLoopObjects())) {
      // If this object's incomplete was created from a loop, and its caller is
      // part of the original loop, this object does not need to be post-processed, since it
      // will get processed during the unwinding of the stack when *this* actual
      // stack frame returns.
      return destinationId;
    }
    if (!remaining.contains(sourceId)) {
      resolve(sourceId, destinationId);
      return destinationId;
    }
    diagnostics.add(type, sourceId, destinationId, new Diagnostic("Begin transport."));
    boolean fromPush = true;
    try {
      stack.push(currentObject);
      fromPush = false;
      try {
        destinationId = doTransport(sourceId, destinationId, currentObject);
      } catch (TransportException e) {
        fail(sourceId, destinationId, e);
      } finally {
        stack.pop();
      }
    } catch (CircularReferenceError e) {
      if (fromPush) {
        diagnostics.add(type, sourceId, destinationId, new Diagnostic("Loop detected: " + e.getLoop()));
      }
      // If stack is not empty and exception is thrown from push or the
      // currentObject was not the start of the loop, throw the exception.
      // Otherwise, the loop started with this object and it is the very first
      // object that broke the loop, so it failed, and we can continue
      // processing the callers of the loop.
      if (!stack.isEmpty() && (fromPush || !currentObject.equals(e.getLoopStart()))) {
        throw e;
      } else {
        fail(sourceId, destinationId, new TransportException(type, sourceId, destinationId, e));
      }
    }
    transportPendingIncompletes(sourceId, destinationId);
    return destinationId;
  }

  private void transportPendingIncompletes(X sourceId, Y destinationId) {
    while (pendingIncompletes.get(sourceId) != null && !pendingIncompletes.get(sourceId).isEmpty()) {
      Set<Reference> pendingIncompletesCopy = new LinkedHashSet<Reference>(pendingIncompletes.get(sourceId));
      for (Reference ref : pendingIncompletesCopy) {
        try {
          diagnostics.add(type, sourceId, destinationId, new Diagnostic("Binding pending incomplete: " + ref));
          ref.bindNotNull();
        } catch (UnresolvedException unreachable) {
          IncompleteObjectMetadata<?> refMd = (IncompleteObjectMetadata<?>) ref.getTransport().getIncomplete()
              .get(ref.getSourceId());
          Object refDestinationId = refMd == null ? null : refMd.getDestinationId();
          diagnostics.add(ref.getType(), ref.getSourceId(), refDestinationId,
              new Diagnostic(Diagnostic.Level.ERROR,
                  new IllegalStateException("An incomplete with an already-assigned "
                      + "destination id generated an unresolved exception", unreachable)));
        } catch (CircularReferenceError unreachable) {
          IncompleteObjectMetadata<?> refMd = (IncompleteObjectMetadata<?>) ref.getTransport().getIncomplete()
              .get(ref.getSourceId());
          Object refDestinationId = refMd == null ? null : refMd.getDestinationId();
          diagnostics.add(ref.getType(), ref.getSourceId(), refDestinationId,
              new Diagnostic(Diagnostic.Level.ERROR,
                  new IllegalStateException("An incomplete with all its non-nullable "
                      + "references already handled generated a circular reference error", unreachable)));
        }
      }
      pendingIncompletes.get(sourceId).removeAll(pendingIncompletesCopy);
    }
  }

  /**
   * Adds the destination ID to the resolved set if not {@code null}. Otherwise,
   * it adds the source ID to the unresolved set and throws an
   * {@code UnresolvedException}.
   * @param sourceId The source ID
   * @param destinationId The destination ID
   * @throws UnresolvedException If the destination ID is {@code null}.
   */
  private void resolve(X sourceId, Y destinationId) throws UnresolvedException {
    if (destinationId == null) {
      unresolved.add(sourceId);
      throw new UnresolvedException(type, sourceId);
    } else {
      resolved.put(sourceId, destinationId);
    }
  }

  /**
   * Transports the source object to the destination object.
   * @param sourceId The source ID
   * @param destinationId The destination ID
   * @return The destination ID
   * @throws TransportException If producing or consuming the object failed, or
   * no destination ID was assigned
   */
  private Y doTransport(X sourceId, Y destinationId, Reference currentObject) throws TransportException {
    H haul = producer.produce(sourceId, destinationId);
    Y consumed = consumer.consume(haul, sourceId, destinationId, currentObject);
    if (incomplete.get(sourceId) != null && currentObject.isFinalPass()) {
      incomplete.remove(sourceId);
    }
    if (consumed != null) {
      destinationId = consumed;
    } else if (destinationId == null) {
      throw new TransportException(type, sourceId, destinationId, new IllegalStateException(
          "Consumer did not assign a destination id for source id: " + sourceId));
    }
    if (incomplete.containsKey(sourceId)) {
      incomplete.get(sourceId).setDestinationId(destinationId);
      diagnostics.add(type, sourceId, destinationId, new Diagnostic(
          "Object transported with some references nulled out."));
    } else {
      transported.put(sourceId, destinationId);
      diagnostics.add(type, sourceId, destinationId, new Diagnostic("Object transported."));
    }
    return destinationId;
  }

  /**
   * Adds the {@code exception} into the failed {@code Map} with the source ID
   * and resolve the source ID.
   * @param sourceId The source ID
   * @param destinationId The destination ID
   * @param exception The reason why the transport failed
   * @throws UnresolvedException If the destination ID to resolve is {@code null}
   */
  private void fail(X sourceId, Y destinationId, TransportException exception) throws UnresolvedException {
    diagnostics.add(type, sourceId, destinationId, new Diagnostic(Diagnostic.Level.ERROR, exception));
    failed.put(sourceId, exception);
    resolve(sourceId, destinationId);
  }

  /**
   * @return The type for this transport
   */
  public final Type<?, ?, ?> getType() {
    return type;
  }

  @Override
  public String toString() {
    ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
    tsb.append(type);
    if (!remaining.isEmpty()) {
      tsb.append("remaining", remaining);
    }
    if (!transported.isEmpty()) {
      tsb.append("transported", transported);
    }
    if (!failed.isEmpty()) {
      tsb.append("failed", failed);
    }
    if (!resolved.isEmpty()) {
      tsb.append("resolved", resolved);
    }
    if (!unresolved.isEmpty()) {
      tsb.append("unresolved", unresolved);
    }
    if (!incomplete.isEmpty()) {
      tsb.append("incomplete", incomplete);
    }
    return tsb.toString();
  }

  private final Set<X> remaining = new AbstractSet<X>() {
    private final Set<X> internalRemaining = new LinkedHashSet<X>();

    @Override
    public boolean add(X sourceId) {
      if (failed.containsKey(sourceId) || transported.containsKey(sourceId)) {
        return false;
      }
      resolved.remove(sourceId);
      unresolved.remove(sourceId);
      return internalRemaining.add(sourceId);
    }

    @Override
    public Iterator<X> iterator() {
      final Iterator<X> iterator = internalRemaining.iterator();
      return new Iterator<X>() {
        private X current;

        @Override
        public boolean hasNext() {
          return iterator.hasNext();
        }

        @Override
        public X next() {
          return current = iterator.next();
        }

        @Override
        public void remove() {
          incomplete.remove(current);
          iterator.remove();
        }
      };
    }

    @Override
    public int size() {
      return internalRemaining.size();
    }
  };

  private final Map<X, TransportException> failed = new AbstractMap<X, TransportException>() {
    private final Map<X, TransportException> internalFailed = new LinkedHashMap<X, TransportException>();

    @Override
    public Set<Entry<X, TransportException>> entrySet() {
      return internalFailed.entrySet();
    }

    @Override
    public TransportException put(X sourceId, TransportException e) {
      remaining.remove(sourceId);
      transported.remove(sourceId);
      return internalFailed.put(sourceId, e);
    }
  };

  private final Referrer referrer = new Referrer();

  public class Referrer {
    final Map<X, Set<Reference>> references = new LinkedHashMap<X, Set<Reference>>();

    void addReferenceTo(X targetId) {
      Set<Reference> refs = references.get(targetId);
      if (refs == null) {
        refs = new LinkedHashSet<Reference>();
        references.put(targetId, refs);
      }
      if (!stack.isEmpty()) {
        Reference top = stack.top();
        refs.add(top);
      }
    }

    public Map<X, Set<Reference>> getReferencesTo(Set<X> targetIds) {
      Map<X, Set<Reference>> view = new LinkedHashMap<X, Set<Reference>>();
      for (X targetId : targetIds) {
        Set<Reference> refs = references.get(targetId);
        if (refs != null) {
          view.put(targetId, Collections.unmodifiableSet(refs));
        }
      }
      return Collections.unmodifiableMap(view);
    }

    @Override
    public String toString() {
      return references.toString();
    }

  }

  private final Map<X, Y> transported = new AbstractMap<X, Y>() {
    private final Map<X, Y> internalTransported = new LinkedHashMap<X, Y>();

    @Override
    public Set<Entry<X, Y>> entrySet() {
      return internalTransported.entrySet();
    }

    @Override
    public Y put(X sourceId, Y destinationId) {
      remaining.remove(sourceId);
      failed.remove(sourceId);
      resolved.remove(sourceId);
      unresolved.remove(sourceId);
      return internalTransported.put(sourceId, destinationId);
    }
  };

  private final Map<X, Y> resolved = new AbstractMap<X, Y>() {
    private final Map<X, Y> internalResolved = new LinkedHashMap<X, Y>();

    @Override
    public Set<Entry<X, Y>> entrySet() {
      return internalResolved.entrySet();
    }

    @Override
    public Y put(X sourceId, Y destinationId) {
      remaining.remove(sourceId);
      transported.remove(sourceId);
      unresolved.remove(sourceId);
      return internalResolved.put(sourceId, destinationId);
    }
  };

  private final Set<X> unresolved = new AbstractSet<X>() {
    private final Set<X> internalUnresolved = new LinkedHashSet<X>();

    @Override
    public boolean add(X sourceId) {
      remaining.remove(sourceId);
      transported.remove(sourceId);
      resolved.remove(sourceId);
      return internalUnresolved.add(sourceId);
    }

    @Override
    public Iterator<X> iterator() {
      return internalUnresolved.iterator();
    }

    @Override
    public int size() {
      return internalUnresolved.size();
    }
  };

  private final Map<X, IncompleteObjectMetadata<Y>> incomplete = new AbstractMap<X, IncompleteObjectMetadata<Y>>() {
    private final Map<X, IncompleteObjectMetadata<Y>> incompleteInternal = new LinkedHashMap<X, IncompleteObjectMetadata<Y>>();

    @Override
    public Set<Entry<X, IncompleteObjectMetadata<Y>>> entrySet() {
      return incompleteInternal.entrySet();
    }

    @Override
    public IncompleteObjectMetadata<Y> put(X sourceId, IncompleteObjectMetadata<Y> md) {
      remaining.add(sourceId);
      if (remaining.contains(sourceId)) {
        return incompleteInternal.put(sourceId, md);
      } else {
        return null;
      }
    }
  };

  public static class IncompleteObjectMetadata<Y> {
    private Y destinationId;
    /**
     * The {@link #destinationId} of an incomplete is set in
     * {@link Transport#doTransport(Object, Object, Reference)}. It starts out
     * as a null value, which is why this represents the destination ID at a
     * given time rather than one that is eventually populated.
     */
    public Y getDestinationId() {
      return destinationId;
    }

    void setDestinationId(Y destinationId) {
      this.destinationId = destinationId;
    }

    /**
     * Keeps track of all loops that a node is part of.
     */
    private final List<List<Reference>> loops = new ArrayList<List<Reference>>();

    List<List<Reference>> getLoops() {
      return loops;
    }

    /**
     * Keeps track of the references that were nulled out in order for the
     * incomplete representing this object to be transportable.
     */
    private final Set<Reference> nulledOutReferences = new LinkedHashSet<Reference>();

    Set<Reference> getNulledOutReferences() {
      return nulledOutReferences;
    }

    /**
     * Gets the objects that are considered a part of the loop. Using a set here
     * because an object may appear in more than one loop.
     */
    Set<Reference> getAllLoopObjects() {
      Set<Reference> loopObjects = new HashSet<Reference>();
      for (List<Reference> loop : loops) {
        for (Reference reference : loop) {
          loopObjects.add(reference);
        }
      }
      return loopObjects;
    }
  }

  private final Map<X, Set<Reference>> pendingIncompletes = new HashMap<X, Set<Reference>>();

  Map<X, Set<Reference>> getPendingIncompletes() {
    return pendingIncompletes;
  }

  public Set<X> getRemaining() {
    return remaining;
  }

  public Map<X, TransportException> getFailed() {
    return failed;
  }

  public Map<X, Y> getTransported() {
    return transported;
  }

  /**
   * @return The resolved items for this transport: source IDs mapped to a
   * non-null destination ID without being recorded as transported, including
   * failed objects that had a destination ID.
   */
  public Map<X, Y> getResolved() {
    return resolved;
  }

  public Set<X> getUnresolved() {
    return unresolved;
  }

  public Map<X, IncompleteObjectMetadata<Y>> getIncomplete() {
    return incomplete;
  }

  public Transport<X, H, Y>.Referrer getReferrer() {
    return referrer;
  }

  boolean isEmpty() {
    return remaining.isEmpty() &&
        transported.isEmpty() &&
        failed.isEmpty() &&
        resolved.isEmpty() &&
        unresolved.isEmpty() &&
        incomplete.isEmpty();
  }
}
