package com.torneno.ix.xml;

import com.torneno.ix.Consumer;
import com.torneno.ix.Haul;
import com.torneno.ix.Producer;
import com.torneno.ix.Type;
import com.torneno.ix.analysis.AnalysisImportConsumer;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.IOException;

/**
 * Imports Appian object packages in XML format. This class is an extension to the {@link XmlZipImportDriver}. The main difference is that
 * this driver runs as a dry run, only analyzing the package against the target environment.
 * <p>
 * One such implementation of an {@link Producer} is the {@link AnalysisXmlProducer} used in this class.
 * <p>
 * One such implementation of a {@link Consumer} is the {@link AnalysisImportConsumer} used in this class.
 */
public class XmlZipImportAnalysisDriver extends XmlZipImportDriver {

    public XmlZipImportAnalysisDriver(ServiceContext context, String zipFilePath) throws IOException, InvalidPackageException {
        super(ServiceLocator.getServiceManager(), context, zipFilePath);
    }

    @Override
    public boolean isDryRun() {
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
}
