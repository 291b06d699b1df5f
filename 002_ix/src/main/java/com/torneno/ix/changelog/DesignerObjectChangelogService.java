package com.torneno.ix.changelog;

import java.util.Collection;

public interface DesignerObjectChangelogService extends AutoCloseable {
    /**
     * Register a synchronous listener for Appian Designer object changes.
     *
     * <p><strong>NOTES:</strong></p>
     *
     * <ul>
     * <li>Listener exceptions are logged as errors.</li>
     * </ul>
     *
     * @param listener Must not be null.
     */
    void registerSynchronousListener(DesignerObjectChangeListener listener);

    /**
     * @return Unmodifiable collection of synchronous listeners.
     */
    Collection<DesignerObjectChangeListener> getSynchronousListeners();

    /**
     * Clear all synchronous listeners.
     */
    void clearSynchronousListeners();
}
