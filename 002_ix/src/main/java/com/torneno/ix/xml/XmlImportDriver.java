/*
 * Base for import drivers that read objects as XML. It gives each type a producer that pulls that
 * object's XML stream back from this driver, reports one configured version for every object, and
 * copies named resources into a caller's stream. Subclasses decide where streams come from.
 * Opening and release are paired so a subclass can override the release step.
 */
package com.torneno.ix.xml;

import com.torneno.common.AppianVersion;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Producer;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public abstract class XmlImportDriver
    extends ImportDriver {
    
    protected XmlImportDriver(ServiceManager sm, ServiceContext sc, OperationInvocation opInvocation) {
        super(sm, sc, opInvocation);
    }

    protected XmlImportDriver(ServiceContext sc, OperationInvocation opInvocation) {
        // Takes the service manager from the global locator, so callers pass only the context and
        // the invocation.
        this(ServiceLocator.getServiceManager(), sc, opInvocation);
    }

    @Override
    protected <H extends Haul<I, U>, I, U> Producer<U, H, I> createProducer(Type<H, I, U> type) {
        // The producer keeps this driver and calls createInputStream and destroyInputStream on it
        // for each object it builds.
        return new XmlProducer<U, H, I>(type, this, getServiceContext());
    }

    @Override
    public <U> AppianVersion getObjectIxVersion(Type<?, ?, U> type, U uuid) {
        // Ignores both type and uuid, so every object reports the single version recorded in the
        // suite configuration.
        return ((SuiteConfiguration) ConfigurationFactory.getConfiguration(SuiteConfiguration.class)).getAppianVersionMetadata();
    }

    /**
     * Final so that subclasses change only how resource streams are opened and released, not the
     * copy; the caller's output stream is left open.
     */
    @Override
    public final <H extends Haul<I, U>, I, U> void importResource(Type<H, I, U> type, U uuid, String fileName,
            OutputStream os)
            throws Exception {
        InputStream is = null;
        try {
            is = createResourceInputStream(type, uuid, fileName);
            IOUtils.copy(is, os);
        } finally {
            // Runs even when opening failed, in which case it receives null; the default
            // closeQuietly accepts null.
            destroyResourceInputStream(type, uuid, fileName, is);
        }
    }

    /**
     * Must return an open stream for the resource; importResource releases it through
     * destroyResourceInputStream.
     */
    public abstract <H extends Haul<I, U>, I, U> InputStream createResourceInputStream(Type<H, I, U> type, U uuid, String fileName)
            throws Exception;

    public <H extends Haul<I, U>, I, U> void destroyResourceInputStream(Type<H, I, U> type, U uuid, String fileName,
            InputStream is) throws Exception {
        IOUtils.closeQuietly(is);
    }

    /**
     * XmlProducer calls this once per object and releases the stream through destroyInputStream
     * whether deserialization succeeds or fails.
     */
    public abstract <H extends Haul<I, U>, I, U> InputStream createInputStream(Type<H, I, U> type, U uuid)
            throws Exception;

    public <H extends Haul<I, U>, I, U> void destroyInputStream(Type<H, I, U> type, U uuid,
            InputStream is) throws Exception {
        IOUtils.closeQuietly(is);
    }
}
