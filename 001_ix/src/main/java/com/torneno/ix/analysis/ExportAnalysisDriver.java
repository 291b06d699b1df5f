/*
 * Export driver for analysis that gives every type a consumer that records nothing, and a resource
 * export that ignores its arguments.
 */
package com.torneno.ix.analysis;

import com.torneno.ix.Consumer;
import com.torneno.ix.ConsumerException;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.Reference;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.IOException;
import java.io.InputStream;

public class ExportAnalysisDriver extends ExportDriver {
  public ExportAnalysisDriver(ServiceContext sc) {
    // Takes the service manager from ServiceLocator, while the other constructor accepts one
    // directly.
    super(ServiceLocator.getServiceManager(), sc);
  }

  public ExportAnalysisDriver(ServiceManager sm, ServiceContext sc) {
    super(sm, sc);
  }
  
  @Override
  protected <H extends Haul<I,U>, I, U> Consumer<I,H,U> createConsumer(Type<H,I,U> type) {
    return new NullExportConsumer<I,H,U>(type, this);
  }

  public static class NullExportConsumer<I, H extends Haul<I,U>, U> implements Consumer<I,H,U> {
    public NullExportConsumer(Type<H,I,U> type, ExportDriver ed) {}
    
    /**
     * Hands back the parent uuid as this object's uuid, without producing a uuid of its own.
     */
    public U consume(H haul, I id, U parentUuid, Reference self) throws ConsumerException { return parentUuid; }

    public void postTransportUpdate(H haul, I id, U uuid) throws ConsumerException {}
  }
  
  @Override
  public <H extends Haul<I,U>, I, U> void exportResource(Type<H, I, U> type, U uuid, String name, InputStream is) throws IOException {}
}
