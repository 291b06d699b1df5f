/*
 * Runs a package import as a dry run. isDryRun reports true, consumers are AnalysisImportConsumer,
 * and producers are AnalysisXmlProducer. Before the inherited completion, data store schemas are
 * checked through verifyCachedDataStoreSchemas.
 */
package com.torneno.ix.xml;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.Consumer;
import com.torneno.ix.Haul;
import com.torneno.ix.Producer;
import com.torneno.ix.Type;
import com.torneno.ix.analysis.AnalysisImportConsumer;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.type.external.DataStoreSchemaService;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Dry-run import driver used to analyze a package and report what objects would be imported,
 * without actually performing the import.
 */
public class XmlZipImportAnalysisDriver extends XmlZipImportDriver {

    private static final Logger LOG = Logger.getLogger(XmlZipImportAnalysisDriver.class);

    public XmlZipImportAnalysisDriver(ServiceContext sc, String fileName) throws IOException, InvalidPackageException {
        super(ServiceLocator.getServiceManager(), sc, fileName);
    }

    @Override
    public boolean isDryRun() {
        // The inherited complete reads this flag and skips its persisted schema check when it is
        // true.
        return true;
    }

    @Override
    protected <H extends Haul<I, U>, I, U> Consumer<U, H, I> createConsumer(final Type<H, I, U> type) {
        return new AnalysisImportConsumer<U, H, I>(type, getServiceManager(), getServiceContext(), this);
    }

    @Override
    protected <H extends Haul<I, U>, I, U> Producer<U, H, I> createProducer(final Type<H, I, U> type) {
        return new AnalysisXmlProducer<U, H, I>(type, this, getServiceContext());
    }

    @Override
    protected void complete() throws Exception {
        DataStoreSchemaImportHelper dataStoreSchemaImportHelper = new DataStoreSchemaImportHelper(this, getDataStoreSchemaService());
        // Runs before super.complete; because this is a dry run, the parent then skips its
        // persisted check, so only the cached check applies.
        dataStoreSchemaImportHelper.verifyCachedDataStoreSchemas();
        super.complete();
    }

    @VisibleForTesting
    DataStoreSchemaService getDataStoreSchemaService() {
        return ApplicationContextHolder.getBean(DataStoreSchemaService.class);
    }
}
