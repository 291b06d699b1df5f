/*
 * Moves objects named by source ids to destination ids: a Producer builds a haul and a Consumer
 * writes it. The class also acts as a Binding, so references met while consuming resolve through
 * the same machinery. Each id's state is kept in remaining, transported, failed, resolved,
 * unresolved and incomplete, whose overridden add/put methods clear the id from the states it
 * conflicts with. A shared Stack of References tracks nested transports and surfaces loops as
 * CircularReferenceError. A nullable edge breaks a loop by nulling out the reference and queuing
 * the referring object for another pass, after which pending incompletes are bound.
 */
package com.torneno.ix;

import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.BindingOptions;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.binding.UnresolvedReferenceException;
import com.torneno.ix.binding.UnresolvedReferencesException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.google.common.base.Optional;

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

public class Transport<X, H, Y> implements Binding<X, Y> {
  /**
   * Caps doTransport attempts per source id: the 1001st attempt fails with a TransportException
   * instead of re-queuing an incomplete object forever.
   */
  private final static int MAX_NUM_PASSES_ON_OBJECT = 1000;

  private final Producer<X, H, Y> producer;
  private final Consumer<X, H, Y> consumer;
  private final Binding<X, Y> binding;
  private final Type<?, ?, ?> type;
  private final Stack stack;
  private final Diagnostics diagnostics;
  private final boolean depthFirst;
  /**
   * Attempt counter per source id; the copy constructor shares this map, so passes made by a copy
   * count toward the same limit.
   */
  private final Map<X, Integer> numPasses;

  /**
   * Shares the collaborators, the stack and the pass counter, but copies the state collections;
   * each addAll/putAll runs the overriding add/put, so the cross-state removals also apply while
   * copying, and pendingIncompletes starts empty.
   */
  protected Transport(Transport<X, H, Y> other) {
    this.type = other.type;
    this.stack = other.stack;
    this.diagnostics = other.diagnostics;
    this.producer = other.producer;
    this.consumer = other.consumer;
    this.binding = other.binding;

    /*
     * Copy the collections to avoid any accidental manipulation of other's state.
     */
    this.remaining.addAll(other.remaining);
    this.transported.putAll(other.transported);
    this.incomplete.putAll(other.incomplete);
    this.failed.putAll(other.failed);
    this.resolved.putAll(other.resolved);
    this.unresolved.addAll(other.unresolved);

    // Each referring set is copied so the copy's Referrer can grow without touching other's sets.
    for (Map.Entry<X, Set<Reference>> entry : other.referrer.references.entrySet()) {
      this.referrer.references.put(entry.getKey(), new LinkedHashSet<Reference>(entry.getValue()));
    }
    this.depthFirst = other.depthFirst;
    this.numPasses = other.numPasses;
  }

  protected Transport(Type<?, ?, ?> type, Stack stack, Diagnostics diagnostics, Producer<X, H, Y> producer,
      Consumer<X, H, Y> consumer, Binding<X, Y> binding, boolean depthFirst) {
    this.type = type;
    this.stack = stack;
    this.diagnostics = diagnostics;
    this.producer = producer;
    this.consumer = consumer;
    this.binding = binding;
    this.depthFirst = depthFirst;
    this.numPasses = new HashMap<X, Integer>();
  }

  /**
   * Clearing remaining goes through its custom iterator, which also drops each id's incomplete
   * metadata.
   */
  protected void resetState() {
    this.remaining.clear();
    this.transported.clear();
    this.incomplete.clear();
    this.failed.clear();
    this.resolved.clear();
    this.unresolved.clear();
    this.referrer.clear();
    this.numPasses.clear();
  }

  // BEGIN Binding methods
  // =====================

  @Override
  public Map<X, Y> bind(Collection<X> sourceIds) {
    // Top-level entry only: inside another transport the stack is non-empty and bindReferences
    // must be used so loop breaking and nulled-out tracking apply.
    if (!stack.isEmpty()) {
      throw new IllegalStateException("For binding references, bindReferences() should "
          + "be called instead of bind(). sourceIds=" + sourceIds + ", stack=" + stack);
    }

    // One batched lookup; if the binding throws, getFromBinding marks every id failed and
    // unresolved and returns an empty map, so each get below yields null.
    Map<X, Y> destinationIdsFromBinding = getFromBinding(sourceIds, Optional.<ReferenceContext> absent());

    Map<X, Y> result = new LinkedHashMap<X, Y>(sourceIds.size());
    // Ids that cannot be resolved are left out of the result; their state stays recorded in
    // unresolved or failed.
    for (X sourceId : sourceIds) {
      try {
        // With an empty stack this only creates an empty referrer set for the id, since there is
        // no parent to record.
        referrer.addReferenceTo(sourceId);
        Y destinationId = transport(sourceId, destinationIdsFromBinding.get(sourceId));
        result.put(sourceId, destinationId);
      } catch (UnresolvedException e) {
        // swallow
      }
    }
    return result;
  }

  @Override
  public Y bind(X sourceId) throws UnresolvedException {
    if (!stack.isEmpty()) {
      throw new IllegalStateException("For binding references, bindReference() should "
          + "be called instead of bind(). sourceId=" + sourceId + ", stack=" + stack);
    }

    // Unlike the collection form, an UnresolvedException reaches the caller here.
    referrer.addReferenceTo(sourceId);
    Y destinationIdFromBinding = getFromBinding(sourceId, Optional.<ReferenceContext> absent());
    return transport(sourceId, destinationIdFromBinding);
  }

  @Override
  public Map<X, Y> bindReferences(Collection<X> sourceIds, ReferenceContext ctx)
      throws UnresolvedReferencesException {
    // The first unresolved id aborts the batch with UnresolvedReferencesException; the partial
    // result is not returned, but state changes already made remain.
    Map<X, Y> destinationIdsFromBinding = getFromBinding(sourceIds, Optional.of(ctx));

    Map<X, Y> result = new LinkedHashMap<X, Y>(sourceIds.size());
    for (X sourceId : sourceIds) {
      referrer.addReferenceTo(sourceId);
      try {
        Y destinationId = bindReferenceInternal(sourceId, destinationIdsFromBinding.get(sourceId), ctx.getOpts());
        result.put(sourceId, destinationId);
      } catch (UnresolvedException e) {
        throw UnresolvedReferencesException.build(type, sourceId, ctx);
      }
    }
    return result;
  }

  @Override
  public Y bindReference(X sourceId, ReferenceContext ctx) throws UnresolvedReferenceException {
    // Registered before the lookup so the referrer records the object now on top of the stack as
    // pointing at sourceId.
    referrer.addReferenceTo(sourceId);
    Y destinationIdFromBinding = getFromBinding(sourceId, Optional.of(ctx));
    try {
      return bindReferenceInternal(sourceId, destinationIdFromBinding, ctx.getOpts());
    } catch (UnresolvedException e) {
      throw new UnresolvedReferenceException(type, sourceId, ctx);
    }
  }

  /**
   * The shared code for bindReference() and bindReferences().
   */
  Y bindReferenceInternal(X sourceId, Y destinationIdFromBinding, BindingOptions opts) throws UnresolvedException {
    // A non-nullable edge cannot break a loop, so the error is logged, the referring object's
    // incomplete markers are cleared and it is rethrown for an outer frame to handle.
    if (!opts.isNullable()) {
      try {
        Y destinationId = transport(sourceId, destinationIdFromBinding);
        // A null source id legitimately maps to null; only a non-null source with no destination
        // counts as unresolved.
        if (sourceId != null && destinationId == null) {
          throw new UnresolvedException(type, sourceId);
        }

        return destinationId;
      } catch (CircularReferenceError e) {
        diagnostics.addPackageDiagnostic(type, sourceId, null, new Diagnostic("Cannot break loop " + e.getLoop()
            + " at " + stack.top() + " because its reference to " + sourceId + " is not nullable."));
        stack.top().clearIncomplete();
        throw e;
      }
    } else {
      // Identifies this edge in the parent's nulled-out references so it can be taken off that
      // list once it resolves.
      Reference refToBind = new Reference(type, sourceId, this);
      try {
        Y destinationId = transport(sourceId, destinationIdFromBinding);
        // If an earlier pass nulled this reference out, it now resolves and is no longer missing
        // from the parent.
        if (destinationId != null && !stack.isEmpty()) {
          stack.top().removeNulledOutReference(refToBind);
        }
        return destinationId;
      } catch (UnresolvedException e) {
        // References required by the spec must resolve even when nullable, so the failure is
        // rethrown rather than turned into null.
        if (opts.isRequiredByIxSpec()) {
          throw new UnresolvedException(type, sourceId);
        }
        if (!stack.isEmpty()) {
          stack.top().removeNulledOutReference(refToBind);
        }
        return null;
      } catch (CircularReferenceError e) {
        // Breaks the loop here: the referring object on top of the stack is marked incomplete with
        // this loop and edge, and the consumer receives null for the reference.
        diagnostics.addPackageDiagnostic(type, sourceId, null, new Diagnostic("Breaking loop " + e.getLoop() + ". "
            + stack.top() + " will be transported with its reference to " + sourceId
            + " nulled out and will require a second pass."));
        stack.top().markIncomplete(e.getLoop(), refToBind);
        return null;
      }
    }
  }

  /**
   * Bind a single sourceId with the binding, catching any exceptions, returning the destinationId or null
   */
  Y getFromBinding(X sourceId, Optional<ReferenceContext> ctx) {
    // Wraps the id in a singleton set, so a binding failure marks only this id failed.
    return getFromBinding(Collections.singleton(sourceId), ctx).get(sourceId);
  }

  /**
   * Bind multiple sourceIds with the binding, catching any exceptions, and marking failed or unresolved.
   */
  private Map<X, Y> getFromBinding(Collection<X> sourceIds, Optional<ReferenceContext> ctx) {
    try {
      // A context is passed only for references, so the wrapped binding can report where the
      // reference came from.
      if (ctx.isPresent()) {
        return binding.bindReferences(sourceIds, ctx.get());
      }
      return binding.bind(sourceIds);
    } catch (UnresolvedReferencesException e) {
      // Partial success: ids absent from the resolved map come back as null from get.
      return (Map<X, Y>) e.getResolved();
    } catch (Exception e) {
      // Any other failure marks each id failed and unresolved, which also drops it from remaining,
      // so transport() later throws UnresolvedException for it.
      for (X sourceId : sourceIds) {
        diagnostics.addPackageDiagnostic(type, sourceId, null, new Diagnostic(Diagnostic.Level.ERROR, e));
        failed.put(sourceId, new TransportException(type, sourceId, null, e, Diagnostic.Level.ERROR));
        unresolved.add(sourceId);
      }
      return Collections.emptyMap();
    }
  }

  // =========================
  // END Binding methods

  Map<X, Y> transportAll() {
    // Iterates a snapshot because transporting removes ids from remaining and incompletes re-add
    // themselves; ids re-added during the call wait for another transportAll.
    return bind(new LinkedHashSet<X>(remaining));
  }

  void postTransportUpdate() {
    // Iterates a copy because a failed update removes the id from transported.
    Map<X, Y> transportedItems = new LinkedHashMap<X, Y>(transported);
    for (Map.Entry<X, Y> transportedItem : transportedItems.entrySet()) {
      X sourceId = transportedItem.getKey();
      Y destinationId = transportedItem.getValue();
      try {
        diagnostics.addPackageDiagnostic(type, sourceId, destinationId, new Diagnostic("Begin post-transport update."));
        H haul = (H) this.getType().getHaulInstance();
        consumer.postTransportUpdate(haul, sourceId, destinationId);
        diagnostics.addPackageDiagnostic(type, sourceId, destinationId, new Diagnostic("Post-transport update done."));
      } catch (TransportException e) {
        diagnostics.addPackageDiagnostic(type, sourceId, destinationId, new Diagnostic(e.getLevel(), e));
        transported.remove(sourceId);
        failed.put(sourceId, e);
        resolved.put(sourceId, destinationId);
      }
    }
  }

  /*
   * Careful with the recursion in this method! There are a thousand ways you can
   * mess something up by calling this recursively.  
   * You may instead want to call the binding, which will return you the transported destination id.
   * When adding code, do NOT even think about calling this method
   * without an understanding of what will happen on a second call.
   */
  private Y transport(X sourceId, Y destinationIdFromBinding) throws UnresolvedException {
    /*
     * Ensure we are shortcircuiting if we can. 
     */
    Y destinationId = transported.get(sourceId);
    // Known outcomes short-circuit: transported or resolved ids return their destination and
    // unresolved ids throw, so repeated calls are cheap and do no work twice.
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

    // For an incomplete object whose destination is already known, seeing any object of its loops
    // on the stack means we are back inside that loop, so the known id is returned instead of
    // recursing around it again.
    IncompleteObjectMetadata<Y> incompleteObjectMd = incomplete.get(sourceId);
    destinationId = incompleteObjectMd == null ? null : incompleteObjectMd.getDestinationId();
    if (incompleteObjectMd == null || destinationId == null) {
      destinationId = destinationIdFromBinding;
    } else if (!stack.isEmpty() && stack.containsAny(incompleteObjectMd.getAllLoopObjects())) {
      return destinationId;
    }

    /*
     * Not scheduled for transport: resolve with the known destination id,
     * or mark it unresolved if there is none.
     */
    if (!remaining.contains(sourceId)) {
      // resolve throws UnresolvedException when destinationId is null, so an id neither scheduled
      // nor bound becomes unresolved.
      resolve(sourceId, destinationId);
      return destinationId;
    }

    // Otherwise, we have to do work.  If the transport strategy is breadth-first,
    // we are nested in another transport and the destination id is already known,
    // just go ahead and return it
    if (!depthFirst && !stack.isEmpty() && destinationId != null) {
      // The id stays in remaining, so a later top-level pass still transports it.
      return destinationId;
    }

    // At this point, we are attempting to transport
    diagnostics.addPackageDiagnostic(type, sourceId, destinationId, new Diagnostic("Begin transport."));

    // fromPush stays true only if stack.push itself throws CircularReferenceError, meaning the
    // loop was detected at this object.
    Reference currentObject = new Reference(type, sourceId, this);
    boolean fromPush = true;
    try {

      // Push regardless of previous state
      stack.push(currentObject);

      // If that succeeds, capture our state and prepare for the possibility
      // that doTransport() throws a circular reference error.
      fromPush = false;
      try {
        // A TransportException goes to fail, which may throw UnresolvedException; the finally pop
        // keeps the stack balanced whatever escapes, while a throwing push never reaches it.
        destinationId = doTransport(sourceId, destinationId, currentObject);
      } catch (TransportException e) {
        fail(sourceId, destinationId, e);
      } finally {
        stack.pop();
      }
    } catch (CircularReferenceError e) {
      if (fromPush) {
        diagnostics.addPackageDiagnostic(type, sourceId, destinationId, new Diagnostic("Loop detected: " + e.getLoop()));
      }
      // Example: stack [A, B] and B pushes A again; push fails with fromPush true and the error
      // reaches B's bindReferenceInternal, and if that edge is non-nullable it passes back through
      // B to A, whose frame is the loop start and fails it.
      if (!stack.isEmpty() && (fromPush || !currentObject.equals(e.getLoopStart()))) {
        // If we have a stack and were going to push OR have a stack
        // and the loop did not start at the item we tried to push,
        // let an outer transport handle the loop.
        throw e;
      }
      // Otherwise, fail.
      fail(sourceId, destinationId, new TransportException(type, sourceId, destinationId, e, Diagnostic.Level.ERROR));
    }

    // Bind the incompletes that were waiting on this object.
    transportPendingIncompletes(sourceId, destinationId);

    return destinationId;
  }

  /**
   * DATATYPE ids that fail become unresolved and throw; other types resolve to the known
   * destination id, which itself throws if that id is null.
   */
  private void fail(X sourceId, Y destinationId, TransportException e) throws UnresolvedException {
    diagnostics.addPackageDiagnostic(type, sourceId, destinationId, new Diagnostic(e.getLevel(), e));
    failed.put(sourceId, e);
    if (type == Type.DATATYPE) {
      unresolved.add(sourceId);
      throw new UnresolvedException(type, sourceId);
    } else {
      resolve(sourceId, destinationId);
    }
  }

  /*
   * In this method, we resolve and potentially throw an unresolved exception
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
   * Returns the destination id, or throws if none could be assigned.
   */
  private Y doTransport(X sourceId, Y destinationId, Reference currentObject) throws TransportException {
    // Counted before producing, so failing attempts also use up the limit.
    int numPassesOnObject = incrementAndGetNumPasses(sourceId);
    if (numPassesOnObject > MAX_NUM_PASSES_ON_OBJECT) {
      throw new TransportException(type, sourceId, destinationId, new IllegalStateException(
          "More than 1000 attempts to transport the same object"), Diagnostic.Level.ERROR);
    }

    Y consumed;
    try {

      // CircularReferenceError and TransportException pass through unchanged so loop handling in
      // transport() and bindReferenceInternal sees them; anything else becomes an ERROR
      // TransportException.
      H haul = producer.produce(sourceId, destinationId);
      consumed = consumer.consume(haul, sourceId, destinationId, currentObject);

    } catch (TransportException e) {
      throw e;
    } catch (CircularReferenceError e) {
      throw e;
    } catch (Throwable t) {
      throw new TransportException(type, sourceId, destinationId, t, Diagnostic.Level.ERROR);
    }

    // Metadata is dropped only on the final pass; otherwise the object stays incomplete and the
    // block below records its destination id.
    if (incomplete.get(sourceId) != null) {
      if (currentObject.isFinalPass()) {
        incomplete.remove(sourceId);
        diagnostics.addPackageDiagnostic(type, sourceId, destinationId, new Diagnostic("Removed object from incomplete list."));
      }
    }

    /*
     * A destination id returned by the consumer takes precedence over the one passed in.
     */
    if (consumed != null) {
      // A consumer-assigned id wins; if neither the consumer nor the caller supplies one, the
      // object cannot be addressed and fails.
      destinationId = consumed;
    } else if (destinationId == null) {
      throw new TransportException(type, sourceId, destinationId, new IllegalStateException(
          "Consumer did not assign a destination id for source id: " + sourceId), Diagnostic.Level.ERROR);
    }

    // Still incomplete: the id is kept in the metadata, not in transported, so transport() can
    // return it while the loop is on the stack and the object remains in remaining for another
    // pass.
    if (incomplete.containsKey(sourceId)) {
      incomplete.get(sourceId).setDestinationId(destinationId);
      diagnostics.addPackageDiagnostic(type, sourceId, destinationId, new Diagnostic(
          "Object transported with these references nulled out: " + incomplete.get(sourceId).getNulledOutReferences()));
    } else {
      transported.put(sourceId, destinationId);
      diagnostics.addPackageDiagnostic(type, sourceId, destinationId, new Diagnostic("Object transported."));
    }
    return destinationId;
  }

  /**
   * NOTE: This method must only ever be called from within transport(). If
   * called recursively, things can get loopy very quickly.
   */
  @SuppressWarnings("unchecked")
  private void transportPendingIncompletes(X sourceId, Y destinationId) {
    // Re-checked each round because binding a pending reference can add new entries for the same
    // id.
    while (pendingIncompletes.get(sourceId) != null && !pendingIncompletes.get(sourceId).isEmpty()) {

      /*
       * Iterate on a copy because binding a pending incomplete can add
       * more pending incompletes.
       */
      Set<Reference> pendingIncompletesCopy = new LinkedHashSet<Reference>(pendingIncompletes.get(sourceId));

      for (Reference ref : pendingIncompletesCopy) {
        try {
          diagnostics.addPackageDiagnostic(type, sourceId, destinationId, new Diagnostic("Binding pending incomplete: "
              + ref));
          // Each failure below is logged as an ERROR against the referring object's type and id,
          // with its incomplete destination id if any, and the loop goes on with the next
          // reference.
          ref.bindAsNonNullableIndirectReference();
        } catch (UnresolvedException unreachable) {
          IncompleteObjectMetadata<?> refMd = (IncompleteObjectMetadata<?>) ref.getTransport().getIncomplete()
              .get(ref.getSourceId());
          Object refDestinationId = refMd == null ? null : refMd.getDestinationId();
          diagnostics.addPackageDiagnostic(ref.getType(), ref.getSourceId(), refDestinationId, new Diagnostic(
              Diagnostic.Level.ERROR, new IllegalStateException(
                  "An incomplete with an already-assigned destination id generated an unresolved exception",
                  unreachable)));
        } catch (CircularReferenceError unreachable) {
          IncompleteObjectMetadata<?> refMd = (IncompleteObjectMetadata<?>) ref.getTransport().getIncomplete()
              .get(ref.getSourceId());
          Object refDestinationId = refMd == null ? null : refMd.getDestinationId();
          diagnostics.addPackageDiagnostic(ref.getType(), ref.getSourceId(), refDestinationId, new Diagnostic(
              Diagnostic.Level.ERROR, new IllegalStateException(
                  "An incomplete with all its non-nullable references "
                      + "already handled generated a circular reference error",
                  unreachable)));
        } catch (StackOverflowError e) {
          IncompleteObjectMetadata<?> refMd = (IncompleteObjectMetadata<?>) ref.getTransport().getIncomplete()
              .get(ref.getSourceId());
          Object refDestinationId = refMd == null ? null : refMd.getDestinationId();
          diagnostics.addPackageDiagnostic(ref.getType(), ref.getSourceId(), refDestinationId, new Diagnostic(
              Diagnostic.Level.ERROR, e));
        }
      }

      // Removes only the references handled in this round; ones added meanwhile stay and drive
      // another iteration.
      pendingIncompletes.get(sourceId).removeAll(pendingIncompletesCopy);
    }
  }

  /**
   * Increments and returns the number of passes on an object.
   */
  private int incrementAndGetNumPasses(X sourceId) {
    // First call stores and returns 1; the 1001st returns 1001, which exceeds
    // MAX_NUM_PASSES_ON_OBJECT.
    Integer numPassesOnObject = numPasses.get(sourceId);
    if (numPassesOnObject == null) {
      numPassesOnObject = 1;
    } else {
      numPassesOnObject++;
    }
    numPasses.put(sourceId, numPassesOnObject);
    return numPassesOnObject;
  }

  public final Type<?, ?, ?> getType() {
    return type;
  }

  public final Binding<X, Y> getBinding() {
    return binding;
  }

  @Override
  public String toString() {
    return toString(ToStringStyle.SHORT_PREFIX_STYLE);
  }

  public String toStringMultiline() {
    return toString(ToStringStyle.MULTI_LINE_STYLE);
  }

  /**
   * Only non-empty states are appended, keeping the output short.
   */
  protected String toString(ToStringStyle style) {
    ToStringBuilder tsb = new ToStringBuilder(this, style);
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

  /**
   * Refuses ids already failed or transported, and clears resolved and unresolved because the id
   * goes back to being transported; removal here, including the single-element remove inherited
   * from AbstractCollection, runs through the iterator and so also drops incomplete metadata.
   */
  private final Set<X> remaining = new AbstractSet<X>() {

    private final Set<X> internalRemaining = new LinkedHashSet<X>();

    @Override
    public boolean add(X sourceId) {
      // We should never add to this set if someone else already beat us to the punch
      if (failed.containsKey(sourceId)) {
        return false;
      } else if (transported.containsKey(sourceId)) {
        return false;
      }

      // This means that this source id can only move forward to a destination id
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
          // current is the element last returned by next(), so its incomplete metadata is
          // discarded together with it.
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

  /**
   * Removes the id from remaining and transported but leaves resolved untouched, so a failed id
   * can still carry a destination id, as fail() and postTransportUpdate rely on.
   */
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

  /**
   * Maps each target id to the References that were on top of the stack when it was bound;
   * top-level binds record an empty set.
   */
  public class Referrer {
    private final Map<X, Set<Reference>> references = new LinkedHashMap<X, Set<Reference>>();

    void addReferenceTo(X to) {
      Set<Reference> refs = references.get(to);
      if (refs == null) {
        refs = new LinkedHashSet<Reference>();
        references.put(to, refs);
      }

      /*
       * Keep track of which parent Reference on the stack is referencing this target.
       */
      if (!stack.isEmpty()) {
        Reference from = stack.top();
        refs.add(from);
      }
    }

    void clear() {
      references.clear();
    }

    Map<X, Set<Reference>> getAllReferences() {
      return Collections.unmodifiableMap(references);
    }

    /**
     * Returns read-only views over the live sets, omitting ids never referenced.
     */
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

  /**
   * Putting an id here clears it from remaining, failed, resolved and unresolved; clearing
   * remaining also drops its incomplete metadata.
   */
  private final Map<X, Y> transported = new AbstractMap<X, Y>() {

    private final Map<X, Y> internalTransported = new LinkedHashMap<X, Y>();

    @Override
    public Set<java.util.Map.Entry<X, Y>> entrySet() {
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

  /**
   * Clears remaining, transported and unresolved but not failed.
   */
  private final Map<X, Y> resolved = new AbstractMap<X, Y>() {

    private final Map<X, Y> internalResolved = new LinkedHashMap<X, Y>();

    @Override
    public Set<java.util.Map.Entry<X, Y>> entrySet() {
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

  /**
   * Clears remaining, transported and resolved so an unresolved id is never transported or looked
   * up again.
   */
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

  /**
   * Tracks an object written with some references nulled out: its destination id after the first
   * pass, the loops it took part in, and the nulled edges; getAllLoopObjects flattens the loops
   * for the stack check in transport().
   */
  public static class IncompleteObjectMetadata<Y> {

    private Y destinationId;
    private final List<List<Reference>> loops = new ArrayList<List<Reference>>();
    private final Set<Reference> nulledOutReferences = new LinkedHashSet<Reference>();

    public Y getDestinationId() {
      return destinationId;
    }

    void setDestinationId(Y destinationId) {
      this.destinationId = destinationId;
    }

    List<List<Reference>> getLoops() {
      return loops;
    }

    Set<Reference> getNulledOutReferences() {
      return nulledOutReferences;
    }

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

  /**
   * Example: marking an already transported id incomplete makes remaining.add return false, so the
   * id is absent from remaining and no metadata is stored.
   */
  private final Map<X, IncompleteObjectMetadata<Y>> incomplete = new AbstractMap<X, IncompleteObjectMetadata<Y>>() {

    private final Map<X, IncompleteObjectMetadata<Y>> incompleteInternal = new LinkedHashMap<X, IncompleteObjectMetadata<Y>>();

    @Override
    public Set<Entry<X, IncompleteObjectMetadata<Y>>> entrySet() {
      return incompleteInternal.entrySet();
    }

    @Override
    public IncompleteObjectMetadata<Y> put(X sourceId, IncompleteObjectMetadata<Y> md) {

      // Any incomplete should add itself back to remaining so that it
      // gets another pass.
      remaining.add(sourceId);

      // However, if it already moved to failed or transported, it cannot
      // be added back to remaining and is not recorded as incomplete
      if (remaining.contains(sourceId)) {
        return incompleteInternal.put(sourceId, md);
      } else {
        return null;
      }
    }

  };

  /**
   * References waiting for the keyed id's transport to finish; this class only reads and drains
   * the map, and entries come in through getPendingIncompletes().
   */
  private final Map<X, Set<Reference>> pendingIncompletes = new HashMap<X, Set<Reference>>();

  Map<X, Set<Reference>> getPendingIncompletes() {
    return pendingIncompletes;
  }

  /**
   * These getters return the live collections, so writes through them trigger the same cross-state
   * removals.
   */
  protected Set<X> getRemaining() {
    return remaining;
  }

  protected Map<X, TransportException> getFailed() {
    return failed;
  }

  public Map<X, Y> getTransported() {
    return transported;
  }

  protected Map<X, Y> getResolved() {
    return resolved;
  }

  protected Set<X> getUnresolved() {
    return unresolved;
  }

  protected Map<X, IncompleteObjectMetadata<Y>> getIncomplete() {
    return incomplete;
  }

  public Referrer getReferrer() {
    return referrer;
  }

  /**
   * Ignores the referrer, the pass counters and pendingIncompletes.
   */
  public boolean isEmpty() {
    return remaining.isEmpty() && transported.isEmpty() && failed.isEmpty() && resolved.isEmpty()
        && unresolved.isEmpty() && incomplete.isEmpty();
  }

}
