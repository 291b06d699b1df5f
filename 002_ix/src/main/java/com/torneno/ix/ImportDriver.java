/*
 * Drives an import by creating one Transport per object type, each built from a subclass-supplied
 * producer, the default import consumer and an import binder. Before the transports run,
 * initialize applies each type's import initializer and may turn off tracked-change indexing on
 * the current thread. Afterwards, complete applies the finalizers, waits for rule propagation,
 * posts the transport update, restores indexing and disposes. Only a TOP_LEVEL invocation runs the
 * initializers, the finalizers and the indexing toggles, so a NESTED driver can run inside another
 * import. The binding calls and the remaining, unresolved, resolved, transported and failed views
 * all delegate per type to that type's Transport, and import properties are filtered against the
 * remaining ids.
 */
package com.torneno.ix;

import com.torneno.common.AppianVersion;
import com.torneno.common.ServerSynchronizationUtils;
import com.torneno.ix.analysis.IaTrackedChangesListener;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.GlobalBindingMap;
import com.torneno.ix.binding.ImportBinder;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.rdbms.config.PrimaryDataSourceNotConfiguredException;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.DeploymentConfiguration;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.google.common.collect.Maps;

import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.transaction.CannotCreateTransactionException;

public abstract class ImportDriver extends AbstractDriver<Transport<?, ? extends Haul<?, ?>, ?>> implements ImportBindingMap {

  private final static Logger LOG = Logger.getLogger(ImportDriver.class);
  private final ServiceManager manager;
  private final ServiceContext context;
  /**
   * Chooses whether initialize and complete run the per-type hooks and indexing toggles; it is
   * required non-null, so construction fails at once with a NullPointerException.
   */
  private final OperationInvocation operationInvocation;

  /**
   * Fixed at construction; it stays false whenever the deployment configuration cannot be read
   * because no primary data source or transaction is available.
   */
  private final boolean importTestDataEnabled;
  /**
   * Keyed by parsed property key and assigned only by setImportPropertiesMap, which keeps just the
   * entries whose type is known and whose uuid is still remaining.
   */
  private Map<ParameterizedPropertyKey, String> importPropertiesMap;

  protected ImportDriver(ServiceManager manager, ServiceContext context, OperationInvocation operationInvocation) {
    this.manager = manager;
    this.context = context;
    this.operationInvocation = Objects.requireNonNull(operationInvocation);

    boolean importTestDataEnabledFlag = false;

    try {
      DeploymentConfiguration dc = ConfigurationFactory.getConfiguration(DeploymentConfiguration.class);
      importTestDataEnabledFlag = dc.isImportTestValuesEnabled();
    } catch (CannotCreateTransactionException | PrimaryDataSourceNotConfiguredException e) {
      LOG.warn("No Appian data source configured, so not checking if test values are enabled.");
    }

    importTestDataEnabled = importTestDataEnabledFlag;
  }

  @Override
  protected final <H extends Haul<I, U>, I, U> Transport<?, ? extends Haul<?, ?>, ?> createInstance(final Type<H, I, U> type) {
    // Each transport gets this driver's shared stack and diagnostics, so every type reports into
    // the same place.
    return new Transport<U, H, I>(
      type,
      getStack(),
      getDiagnostics(),
      createProducer(type),
      createConsumer(type),
      createBinding(type),
      true);
  }

  protected abstract <H extends Haul<I, U>, I, U> Producer<U, H, I> createProducer(Type<H, I, U> type);
  /**
   * Passes this driver to the consumer, giving it access to the import properties, the test-data
   * flag and the cross-type binding views.
   */
  protected <H extends Haul<I, U>, I, U> Consumer<U, H, I> createConsumer(Type<H, I, U> type) {
    return new HaulImportConsumer<>(type, manager, context, this);
  }

  protected <H extends Haul<I, U>, I, U> Binding<U, I> createBinding(Type<H, I, U> type) {
      return new ImportBinder<>(type, manager, context);
  }

  /**
   * @param type               the target Appian object's type
   * @param uuid               the public identifier associated with the target Appian object
   * @param sidecarFileSuffix  the suffix of the resource file
   * @param output             the output stream to write the resource to
   */
  public abstract <H extends Haul<I, U>, I, U> void importResource(final Type<H, I, U> type, final U uuid,
    final String sidecarFileSuffix, final OutputStream output) throws Exception;

  @Override
  protected void initialize() throws Exception {
    // A nested invocation runs no initializers and leaves the thread's indexing state as the
    // enclosing import set it.
    if (operationInvocation == OperationInvocation.NESTED) {
      return;
    }

    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      Optional<ImportInitializer> initializer = type.getImportInitializer();
      if (initializer.isPresent()) {
        // Initializers run in Type.ALL_TYPES order and receive this driver, so each one can reach
        // every type's transport.
        initializer.get().initialize(this, context);
      }
    }

    FeatureToggleConfiguration ftc = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    // The listener is turned off only for this thread; complete turns it back on for TOP_LEVEL in
    // its finally block, so it is restored even if finalizing fails.
    if (ftc.disableImpactAnalysisRealTimeIndexingDuringIxImport()) {
      IaTrackedChangesListener.disableForCurrentThread();
    }
  }

  private static void synchronizeServer() {
    ServerSynchronizationUtils.designWaitForRulePropagation();
  }

  @Override
  protected void complete() throws Exception {
    try {
      if(operationInvocation == OperationInvocation.TOP_LEVEL) {
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
          Optional<ImportFinalizer> importFinalizer = type.getImportFinalizer();
          if (importFinalizer.isPresent()) {
            try {
              // A RuntimeException from one finalizer becomes an ERROR diagnostic with no object
              // attached, and the loop goes on to the next type; other exceptions propagate out of
              // complete.
              importFinalizer.get().finalize(this, context);
            } catch (RuntimeException e) {
              getDiagnostics().addNoObjectAssociatedDiagnostic(new Diagnostic(Diagnostic.Level.ERROR, e));
            }
          }
        }
      }

      // Runs for nested and top-level drivers alike: it waits for rule propagation before the
      // transport update is posted.
      synchronizeServer();
      super.portTransportUpdate();
    } finally {
      // Indexing is re-enabled on every top-level run, whether or not initialize disabled it.
      if (operationInvocation == OperationInvocation.TOP_LEVEL) {
        IaTrackedChangesListener.enableForCurrentThread();
      }
      // Dispose runs last, even when a finalizer, synchronization or the update throws.
      dispose();
    }
  }

  /**
   * Always false here; the method is public and not final, so a subclass can report a dry run.
   */
  public boolean isDryRun() {
    return false;
  }

  public boolean isImportTestDataEnabled(){
    return importTestDataEnabled;
  }

  @SuppressWarnings("unchecked")
  public <U> ParameterizedImportProperties getImportPropertiesForObject(Type<?, ?, U> type, U uuid) {
    // Passes the whole filtered map built by setImportPropertiesMap, together with the type and
    // uuid of the object being asked about.
    return new ParameterizedImportProperties(importPropertiesMap, type, uuid);
  }

  /**
   * Rebuilds the property map from raw key/value strings and replaces any earlier map. A key that
   * cannot be parsed adds a WARN diagnostic naming it and is skipped. A key whose type is unknown,
   * or whose uuid is not among that type's remaining ids, is skipped without a diagnostic. Values
   * are stored unchanged, and a later entry with an equal parsed key overwrites an earlier one.
   */
  public void setImportPropertiesMap(Map<String, String> importPropertiesMap) throws AppianException {
    Map<ParameterizedPropertyKey, String> propertyKeyToValue = Maps.newHashMap();
    for (Map.Entry<String, String> importProperty : importPropertiesMap.entrySet()) {
      ParameterizedPropertyKey propertyKey = null;

      try {
        propertyKey = ParameterizedPropertyKey.of(importProperty.getKey());
      } catch (IllegalArgumentException e) {
        ValidationItem message = new ValidationItem(ValidationCode.IX_OBJECT_IMPORT_MALFORMED_PARAMETER, new Object[]{importProperty.getKey()});
        getDiagnostics().addNoObjectAssociatedDiagnostic(new Diagnostic(Diagnostic.Level.WARN, message));
        continue;
      }

      String typeKey = propertyKey.getType();
      final Type<?, ?, ?> actualIxType = Type.get(typeKey);

      if (null == actualIxType) {
        continue;
      }
      String uuid = propertyKey.getUuid();
      // Remaining ids are read from the type's transport at this moment, so properties for uuids
      // no longer remaining are dropped.
      if (!getRemaining().get(actualIxType).contains(uuid)) {
        continue;
      }
      propertyKeyToValue.put(propertyKey, importProperty.getValue());
    }

    this.importPropertiesMap = propertyKeyToValue;
  }

  @Override
  public <H extends Haul<I, U>, I, U> Transport<U, H, I> get(Type<H, I, U> type) {
    // Every instance comes from createInstance with the same type, so the cast to the caller's
    // generic parameters matches.
    return (Transport<U, H, I>) super.get(type);
  }

  @Override
  public final GlobalIdMap getRemaining() {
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
  public GlobalIdMapTypeMap<TransportException> getFailed() {
    return new GlobalIdMapTypeMap<TransportException>() {
      @Override
      public <H extends Haul<I, U>, I, U> Map<U, TransportException> createInstance(Type<H, I, U> type) {
        return ImportDriver.this.get(type).getFailed();
      }
    };
  }

  @Override
  public GlobalBindingMap bind(GlobalIdMap ids) {
    // Collects the bindings of all types into a new map, asking each type only for the ids filed
    // under that type.
    GlobalBindingMap result = new GlobalBindingMap();

    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      bind(type, ids, result);
    }

    return result;
  }

  private <H extends Haul<I, U>, I, U> void bind(Type<H, I, U> type, GlobalIdMap ids, GlobalBindingMap map) {
    // The type's Transport serves as its Binding here, so binding goes through the per-type
    // transport.
    Binding<U, I> binding = get(type);
    Map<U, I> result = binding.bind(ids.get(type));
    map.get(type).putAll(result);
  }

  @Override
  public GlobalBindingMap bindReferences(GlobalIdMap ids, ReferenceContext md) throws UnresolvedException {
    // An UnresolvedException from any type stops the loop and propagates, so no partial map is
    // returned.
    GlobalBindingMap result = new GlobalBindingMap();

    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      bindReferences(type, ids, md, result);
    }
    return result;
  }

  private <H extends Haul<I, U>, I, U> void bindReferences(Type<H, I, U> type, GlobalIdMap ids, ReferenceContext md, GlobalBindingMap map) throws UnresolvedException {
    Binding<U, I> binding = get(type);
    Map<U, I> result = binding.bindReferences(ids.get(type), md);
    map.get(type).putAll(result);
  }

  protected ServiceManager getServiceManager() {
    return manager;
  }

  protected ServiceContext getServiceContext() {
    return context;
  }

  public abstract <U> AppianVersion getObjectIxVersion(Type<?, ?, U> type, U object);

  /**
   * TOP_LEVEL runs the per-type initializers and finalizers and toggles indexing; NESTED skips all
   * three but still synchronizes, posts the update and disposes in complete.
   */
  public static enum OperationInvocation {
    TOP_LEVEL,
    NESTED;
  }
}
