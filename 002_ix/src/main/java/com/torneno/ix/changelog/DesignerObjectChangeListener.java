package com.torneno.ix.changelog;

import java.util.List;

public interface DesignerObjectChangeListener {
    /**
     * Handles Appian Designer object changes.
     *
     * @param changes Changes in the order they were reported by the transaction.
     * @throws Exception Exceptions are allowed, but they'll be reported as error, and are not propagated to calling transaction.
     */
    void onChanges(List<DesignerObjectChange> changes) throws Exception;
}
