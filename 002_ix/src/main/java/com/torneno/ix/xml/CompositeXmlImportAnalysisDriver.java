package com.torneno.ix.xml;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.Consumer;
import com.torneno.ix.Haul;
import com.torneno.ix.Producer;
import com.torneno.ix.Type;
import com.torneno.ix.analysis.AnalysisImportConsumer;
import com.torneno.services.ServiceContext;
import com.torneno.type.external.DataStoreSchemaService;
import com.google.common.annotations.VisibleForTesting;

import java.util.Set;

/**
 * An import driver that is used for performing a "dry run" of an import to analyze an IX for issues.
 */
public class CompositeXmlImportAnalysisDriver
    extends CompositeXmlImportDriver {

  public CompositeXmlImportAnalysisDriver(final ServiceContext context,
                                          final Set<XmlImportDriver> delegates) throws DuplicateObjectException {
    super(context, delegates);
  }

  @Override
  public boolean isDryRun() {
    return true;
  }

  /*
   * Create an AnalysisImportConsumer for import analysis.
   * @see com.torneno.ix.xml.CompositeXmlImportDriver#createConsumer
   */
  @Override
  protected <H extends Haul<I, U>, I, U> Consumer<U, H, I> createConsumer(final Type<H, I, U> type) {
    return new AnalysisImportConsumer<U, H, I>(type, getServiceManager(), getServiceContext(), this);
  }

  /*
   * Create an AnalysisXmlProducer, which supplies the datatype bindings when unmarshalling process models.
   * @see com.torneno.ix.xml.CompositeXmlImportDriver#createProducer
   */
  @Override
  protected <H extends Haul<I, U>, I, U> Producer<U, H, I> createProducer(final Type<H, I, U> type) {
    return new AnalysisXmlProducer<U, H, I>(type, this, getServiceContext());
  }

  /**
   * Iterate over the data stores in the package and validate the schema against the database
   */
  @Override
  protected void complete() throws Exception {
    DataStoreSchemaImportHelper dataStoreSchemaImportHelper = new DataStoreSchemaImportHelper(this,
        ApplicationContextHolder.getBean(DataStoreSchemaService.class));
    dataStoreSchemaImportHelper.verifyCachedDataStoreSchemas();
    super.complete();
  }

  @VisibleForTesting
  DataStoreSchemaService getDataStoreSchemaService() {
    return ApplicationContextHolder.getBean(DataStoreSchemaService.class);
  }
}
