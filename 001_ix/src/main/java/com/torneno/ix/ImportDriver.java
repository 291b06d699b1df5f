/*
 * Abstract base for import drivers that builds, for each Type, a Transport joining a
 * subclass-supplied Producer with a default HaulImportConsumer and ImportBinder, all sharing this
 * driver's ServiceManager and ServiceContext. The remaining, unresolved, resolved, transported and
 * failed views are anonymous type maps whose createInstance asks that type's Transport for its own
 * collection. bind runs every Type's Transport as a Binding over the given ids and merges the
 * results into one map. complete waits for rule propagation before starting the base transport
 * update.
 */
package com.torneno.ix;

import com.torneno.common.ServerSynchronizationUtils;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.GlobalBindingMap;
import com.torneno.ix.binding.ImportBinder;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Version;

public abstract class ImportDriver extends AbstractDriver<Transport<?, ? extends Haul<?, ?>, ?>> implements
        ImportBindingMap {
    
    private final ServiceManager manager;
    private final ServiceContext context;
    
    protected ImportDriver(ServiceManager manager, ServiceContext context) {
        this.manager = manager;
        this.context = context;
    }
    
    @Override
    protected final <H extends Haul<I, U>, I, U> Transport<?, ? extends Haul<?, ?>, ?> createInstance(
            Type<H, I, U> type) {

        // Stack and diagnostics come from the base driver, so every Transport this driver creates
        // uses the same ones; the consumer also gets this driver as its last argument.
        return new Transport<U, H, I>(type, getStack(), getDiagnostics(), createProducer(type),
                createConsumer(type), createBinding(type));
    }

    /**
     * The only transport part a concrete driver must supply; the consumer and binding have
     * overridable defaults below.
     */
    protected abstract <H extends Haul<I, U>, I, U> Producer<U, H, I> createProducer(Type<H, I, U> type);

    protected <H extends Haul<I, U>, I, U> Consumer<U, H, I> createConsumer(Type<H, I, U> type) {
        return new HaulImportConsumer<H, I, U>(type, manager, context, this);
    }

    protected <H extends Haul<I, U>, I, U> Binding<U, I> createBinding(Type<H, I, U> type) {
        return new ImportBinder<H, I, U>(type, manager, context);
    }

    public abstract <H extends Haul<I, U>, I, U> void importResource(Type<H, I, U> type, U id,
            String path, OutputStream out) throws IOException;
    
    @Override
    protected void complete() throws Exception {
        // The wait comes first so portTransportUpdate starts only after it returns; an exception
        // from either call leaves complete.
        ServerSynchronizationUtils.designWaitForRulePropagation();
        super.portTransportUpdate();
    }
    
    public boolean isDryRun() {
        // Not final, so a subclass can report a dry run; here the answer is always false.
        return false;
    }
    
    @Override
    public <H extends Haul<I, U>, I, U> Transport<U, H, I> get(Type<H, I, U> type) {
        // Unchecked cast that narrows the base result to the type's parameters, matching the
        // Transport<U, H, I> that createInstance builds for that same type.
        return (Transport<U, H, I>) super.get(type);
    }
    
    @Override
    public final GlobalIdMap getRemaining() {
        // Each call returns a new map object; every per-type entry is the Set taken from that
        // type's Transport.
        return new GlobalIdMap() {
            @Override
            public <H extends Haul<I, U>, I, U> Set<U> createInstance(Type<H, I, U> type) {
                return ImportDriver.this.get(type).getRemaining();
            }
        };
    }
    
    @Override
    public final GlobalIdMap getUnresolved() {
        return new GlobalIdMap() {
            @Override
            public <H extends Haul<I, U>, I, U> Set<U> createInstance(Type<H, I, U> type) {
                return ImportDriver.this.get(type).getUnresolved();
            }
        };
    }

    @Override
    public GlobalBindingMap getResolved() {
        return new GlobalBindingMap() {
            @Override
            public <H extends Haul<I, U>, I, U> Map<U, I> createInstance(Type<H, I, U> type) {
                return ImportDriver.this.get(type).getResolved();
            }
        };
    }

    @Override
    public GlobalBindingMap getTransported() {
        return new GlobalBindingMap() {
            @Override
            public <H extends Haul<I, U>, I, U> Map<U, I> createInstance(Type<H, I, U> type) {
                return ImportDriver.this.get(type).getTransported();
            }
        };
    }
    
    @Override
    public AbstractGlobalIdMapTypeMap<TransportException> getFailed() {
        return new AbstractGlobalIdMapTypeMap<TransportException>() {

            @Override
            public <H extends Haul<I, U>, I, U> Map<U, TransportException> createInstance(Type<H, I, U> type) {
                return ImportDriver.this.get(type).getFailed();
            }
        };
    }
    
    @Override
    public GlobalBindingMap bind(GlobalIdMap ids) {
        GlobalBindingMap result = new GlobalBindingMap();
        
        // Every type in Type.ALL_TYPES is bound, so the result gets an entry for each type, even
        // when its ids are empty.
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            bind(type, ids, result);
        }
        
        return result;
    }
    
    private <H extends Haul<I, U>, I, U> void bind(Type<H, I, U> type, GlobalIdMap ids,
            GlobalBindingMap map) {

        // The type's Transport serves as the Binding.
        Binding<U, I> binding = get(type);
        Map<U, I> result = binding.bind(ids.get(type));
        // putAll merges into the shared result; a key already in that type's map is overwritten by
        // the new binding.
        map.get(type).putAll(result);
    }
    
    protected ServiceManager getServiceManager(){
    	return this.manager;
    }
    
    protected ServiceContext getServiceContext(){
    	return this.context;
    }
    
    public abstract Version getObjectIxVersion();
    
}
