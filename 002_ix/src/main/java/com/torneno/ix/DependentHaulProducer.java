package com.torneno.ix;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;

public interface DependentHaulProducer<H extends Haul<I, U>, I, U> {
    /**
     * Produces a haul from a dependency and a ServiceContext
     *
     * @param dependency
     *          input dependency to be used in order to produce a new Haul
     * @return new Haul
     *
     * @throws AppianException
     *          an application error occurred
     */
    H produce(U dependency, ServiceContext sc) throws AppianException;
}
