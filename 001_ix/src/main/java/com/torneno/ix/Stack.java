/*
 * Stack of references that rejects a reference already on it, throwing CircularReferenceError with
 * the loop. A HashSet mirrors the list for fast membership checks, so both must always hold the
 * same elements.
 */
package com.torneno.ix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class Stack {
    
    private final Set<Reference> set = new HashSet<Reference>();
    private final LinkedList<Reference> list = new LinkedList<Reference>();

    public void push(Reference reference) throws CircularReferenceError {
        // The set is checked first, so a rejected push leaves both the set and the list unchanged.
        if (!set.add(reference)) {
            throw new CircularReferenceError(getObjectsInLoop(reference));
        }
        list.push(reference);
    }

    private List<Reference> getObjectsInLoop(Reference reference) {
        // list.push adds at index 0, so the sublist runs from the newest entry back to the earlier
        // copy; for example, after pushing A, B, C, pushing A again gives [C, B, A], which
        // reverses to [A, B, C].
        List<Reference> loop = new ArrayList<Reference>(list.subList(0, list.indexOf(reference)+1));
        Collections.reverse(loop);
        return loop;
    }

    public Reference pop() {
        // On an empty stack, LinkedList.pop throws NoSuchElementException, and so does getFirst in
        // top.
        Reference popped = list.pop();
        set.remove(popped);
        return popped;
    }

    public Reference top() {
        return list.getFirst();
    }
    
    public boolean isEmpty() {
        return list.isEmpty();
    }

    public boolean contains(Reference reference) {
        return set.contains(reference);
    }
    
    public boolean containsAny(Set<Reference> references) {
        for(Reference reference : references) {
            if(set.contains(reference)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
