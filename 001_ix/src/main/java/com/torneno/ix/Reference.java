package com.torneno.ix;

import com.torneno.ix.binding.BindingOptions;
import com.torneno.ix.binding.UnresolvedException;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A typed reference from one object to another. 
 */
public class Reference {

    /**
     * The type of object that this reference points to.
     */
    private final Type<?, ?, ?> type;
    
    /**
     * The id of the object that this reference points to.
     */
    private final Object sourceId;
    
    /**
     * The transport that contains the binding from sourceId to destinationId.
     */
    private final Transport<?, ?, ?> transport;
    
    /**
     * Constructs a new Reference from the given type, id, and transport.
     */
    <X, Y> Reference (Type<?, ?, ?> type, X sourceId, Transport<X, ?, Y> transport) {
        this.type = type;
        this.sourceId = sourceId;
        this.transport = transport;
    }
    
    /**
     * Returns the type of object that this reference points to.
     * 
     * @return the type of object that this reference points to.
     */
    public Type<?, ?, ?> getType() {
        return type;
    }
    
    /**
     * Returns the id of the object that this reference points to.
     * 
     * @return the id of the object that this reference points to.
     */
    public Object getSourceId() {
        return sourceId;
    }
    
    Transport<?, ?, ?> getTransport() {
        return transport;
    }
    
    /**
     * Returns <code>true</code> if no destination id has been recorded yet
     * for the object pointed to by this reference.
     */
    public boolean isFirstPass() {
        Transport.IncompleteObjectMetadata<?> incompleteObjectMd = transport.getIncomplete().get(sourceId);
        return incompleteObjectMd == null || incompleteObjectMd.getDestinationId() == null;
    }
    
    /**
     * Returns <code>true</code> if the object pointed to by this reference
     * has no nulled-out references left.
     */
    public boolean isFinalPass() {
        Transport.IncompleteObjectMetadata<?> incompleteObjectMd = transport.getIncomplete().get(sourceId);
        return incompleteObjectMd == null ? true : incompleteObjectMd.getNulledOutReferences().isEmpty();
    }
    
    @Override
    public String toString() {
        return (type == null ? "" : type + ":") + sourceId;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (sourceId == null ? 0 : sourceId.hashCode());
        result = prime * result + (type == null ? 0 : type.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Reference other = (Reference) obj;
        if (sourceId == null) {
            if (other.sourceId != null)
                return false;
        } else if (!sourceId.equals(other.sourceId))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }
    
    /**
     * Records the given loop and nulled-out reference as incomplete for the
     * object pointed to by this reference, and registers this reference as
     * pending on the start of the loop.
     */
    void markIncomplete(List<Reference> loop, Reference nulledOutReference) {
    	Transport.IncompleteObjectMetadata<?> md = transport.getIncomplete().get(sourceId);
    	if (md == null) {
    		md = new Transport.IncompleteObjectMetadata<>();
    		((Map) transport.getIncomplete()).put(sourceId, md);
    	}
    	md.getLoops().add(loop);
    	md.getNulledOutReferences().add(nulledOutReference);
    	
    	// Record that we have an incomplete object on our loop start
    	// Find the beginning of the loop and insert ourselves into that object's pending incompletes
    	// so that when the loop is resolved, it will be able to find us
    	Reference loopStart = loop.get(0);
    	Object loopStartSourceId = loopStart.getSourceId();
    	Map<?, Set<Reference>> loopStartPendingIncompletes = loopStart.getTransport().getPendingIncompletes();
    	Set<Reference> pendingIncompletesForObject = loopStartPendingIncompletes.get(loopStartSourceId);
    	if (pendingIncompletesForObject == null) {
    		pendingIncompletesForObject = new LinkedHashSet<Reference>();
    		((Map) loopStartPendingIncompletes).put(loopStartSourceId, pendingIncompletesForObject);
    	}
    	pendingIncompletesForObject.add(this);
    }
    
    void clearIncomplete() {
    	Transport.IncompleteObjectMetadata<?> md = transport.getIncomplete().get(sourceId);
    	if (md == null) {
    		return;
    	}
    	md.getNulledOutReferences().clear();
    	transport.getIncomplete().remove(sourceId);
    	List<List<Reference>> loops = md.getLoops();
    	
    	for(List<Reference> loop : loops) {
    		// Remove ourselves from the pending incompletes of each loop's start object
        	Reference loopStart = loop.get(0);
        	Object loopStartSourceId = loopStart.getSourceId();
        	Map<?, Set<Reference>> loopStartPendingIncompletes = loopStart.getTransport().getPendingIncompletes();
        	Set<Reference> pendingIncompletesForObject = loopStartPendingIncompletes.get(loopStartSourceId);
        	if (pendingIncompletesForObject != null) {
        		pendingIncompletesForObject.remove(this);
        	}
        }   	
    }
    
    void removeNulledOutReference(Reference ref) {
    	Transport.IncompleteObjectMetadata<?> md = transport.getIncomplete().get(sourceId);
    	if(md == null) {
    		return;
    	}
    	md.getNulledOutReferences().remove(ref);
    }
    
    Set<Reference> getNulledOutReferences() {
        Transport.IncompleteObjectMetadata<?> md = transport.getIncomplete().get(sourceId);
        return md == null ? Collections.<Reference>emptySet() : md.getNulledOutReferences();
    }
    
    Object bindAsNonNullableIndirectReference() throws UnresolvedException {
        Transport t = transport;
        return t.bindReferenceInternal(sourceId, t.getFromBinding(sourceId, Optional.absent()), BindingOptions.nonNullable());
    }
}
