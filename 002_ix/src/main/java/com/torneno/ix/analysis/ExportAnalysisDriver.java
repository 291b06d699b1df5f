/*
 * Runs the export traversal but writes nothing: each type's consumer returns the destination id it
 * was given, exported resources are discarded, and every unresolved reference gets false. Both
 * constructors take the service manager from ServiceLocator; the second also passes a binder cache
 * configuration.
 */
package com.torneno.ix.analysis;

import com.torneno.ix.Consumer;
import com.torneno.ix.ConsumerException;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.Reference;
import com.torneno.ix.Type;
import com.torneno.ix.binding.AbstractBinder;
import com.torneno.ix.binding.RefMd;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.IOException;
import java.io.InputStream;

public class ExportAnalysisDriver extends ExportDriver {

  public ExportAnalysisDriver(ServiceContext sc) {
    super(ServiceLocator.getServiceManager(), sc);
  }

  public ExportAnalysisDriver(ServiceContext sc, AbstractBinder.CacheConfig cacheConfig) {
    super(ServiceLocator.getServiceManager(), sc, cacheConfig);
  }

  @Override
  protected <H extends Haul<I, U>, I, U> Consumer<I, H, U> createConsumer(Type<H, I, U> type) {
    return new NullExportConsumer<I,H,U>(type, this);
  }

	@Override
  public <H extends Haul<I, U>, I, U> void exportResource(Type<H, I, U> type, U uuid, String key, InputStream inputStream) throws IOException {
    // Do nothing.
	}
	
  public static class NullExportConsumer<I, H extends Haul<I, U>, U> implements Consumer<I, H, U> {
    public NullExportConsumer(Type<H, I, U> type, ExportDriver driver) {}
    
    @Override
    public U consume(H haul, I sourceId, U destinationId, Reference currentObject) throws ConsumerException {
      return destinationId;
    }

    @Override
    public void postTransportUpdate(H haul, I sourceId, U destinationId) throws ConsumerException {}
	}

  @Override
  public boolean unresolvedReference(Type<?, ?, ?> type, Object sourceId, RefMd md) {
    return false;
  }
}
