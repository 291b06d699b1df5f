/*
 * Reuses the inherited UiContainerBindingService behaviour, supplying only "taskReport" as the key
 * it works under.
 */
package com.torneno.ix.binding;

import com.torneno.services.ServiceContext;

public class TaskReportBindingService extends UiContainerBindingService {

    public TaskReportBindingService(final ServiceContext serviceContext) {
        super(serviceContext);
    }

    @Override
    protected String getKey() {
        return "taskReport";
    }

}
