/*
 * Reuses the inherited UiContainerBindingService behaviour, supplying only "tempoReport" as the
 * key it works under.
 */
package com.torneno.ix.binding;

import com.torneno.services.ServiceContext;

public class TempoReportBindingService extends UiContainerBindingService {

    public TempoReportBindingService(final ServiceContext serviceContext) {
        super(serviceContext);
    }

    @Override
    protected String getKey() {
        return "tempoReport";
    }

}
