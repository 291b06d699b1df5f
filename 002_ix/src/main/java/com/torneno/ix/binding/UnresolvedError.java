/*
 * Carries an UnresolvedException inside an Error, which needs no throws clause, and keeps it
 * available to catchers.
 */
package com.torneno.ix.binding;

public final class UnresolvedError extends Error {
    private static final long serialVersionUID = 0x01L;
    private final UnresolvedException unresolvedException;

    public UnresolvedError(UnresolvedException unresolvedException) {
        this.unresolvedException = unresolvedException;
    }

    public UnresolvedException getUnresolvedException() {
        return unresolvedException;
    }

    @Override
    public String toString() {
        // Delegates to the wrapped exception, so a null one makes this throw NullPointerException.
        return unresolvedException.toString();
    }
}
