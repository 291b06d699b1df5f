package com.torneno.ix.xml;

import com.torneno.common.AppianVersion;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Base class for import drivers reading a package that contains a manifest file.
 */
public abstract class XmlPackageImportDriver extends XmlImportDriver {
    
    protected final IxPackageAccessor packageAccessor = IxPackageAccessor.INSTANCE;
    
    private final Supplier<AppianVersion> packageAppianVersionSupplier;

    protected XmlPackageImportDriver(ServiceManager sm, ServiceContext sc) {
        super(sm, sc, OperationInvocation.TOP_LEVEL);
        
        // packageAppianVersionSupplier is a memoizing supplier, invoke get() to read and parse the manifest
        // file only once
        this.packageAppianVersionSupplier = Suppliers.memoize(new Supplier<AppianVersion>() {
            @Override
            public AppianVersion get() {
                InputStream is = null;
                try {
                    is = getManifestStream();
                    return packageAccessor.getIxPackageAppianVersion(is);
                } catch (Exception e) {
                    throw new RuntimeException("Error while attempting to read manifest file", e);
                } finally {
                    destroyManifestStream(is);
                }
            }
        });
    }

    public XmlPackageImportDriver(ServiceManager sm, ServiceContext sc, AppianVersion ixVersion) {
        super(sm, sc, OperationInvocation.TOP_LEVEL);
        
        this.packageAppianVersionSupplier = Suppliers.ofInstance(ixVersion);
    }

    /**
     * If you want to override the ixVersion for the import, you should use {@link #XmlPackageImportDriver(ServiceManager, ServiceContext, AppianVersion)}, which uses the given version instead of the one in the package manifest.
     */
    @Override
    public final <U> AppianVersion getObjectIxVersion(Type<?, ?, U> type, U uuid) {
        return this.packageAppianVersionSupplier.get();
    }

    /**
     * Open an InputStream to the manifest file at the appropriate path for the given package.
     * The stream is closed by {@link #destroyManifestStream(InputStream)} after reading. The manifest's
     * ixVersion is read only once no matter how many times {@link #getObjectIxVersion(Type, Object)} is called.
     */
    protected abstract InputStream getManifestStream() throws Exception;

    protected void destroyManifestStream(InputStream is) {
        IOUtils.closeQuietly(is);
    }
}
