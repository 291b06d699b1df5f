/*
 * Runs an export by building one Transport per object type, joining an ExportProducer, a consumer
 * from the subclass and an ExportBinder that all share this driver's service manager and context.
 * Per-type state (remaining, unresolved, resolved, transported, failed) is exposed through map
 * views whose createInstance reads the collection from that type's Transport. getOmitted combines
 * the resolved, transported and failed state to find objects that were resolved but never
 * exported. outputTransportSummary prints those objects after the base summary.
 */
package com.torneno.ix;

import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.ExportBinder;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.util.BundleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public abstract class ExportDriver extends AbstractDriver<Transport<?, ?, ?>> implements ExportBindingMap {

  private final ServiceManager manager;

  private final ServiceContext context;

  /**
   * Per-type global ids of built-in objects, filled once when the class loads. The administrator
   * username comes from ServiceLocator, so that lookup must work at class initialization or
   * loading this class fails.
   */
  private static final GlobalIdMap SYSTEM_OBJECTS_TO_EXCLUDE = new GlobalIdMap();
  static {
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.USER).add(ServiceLocator.getAdministratorUser().getUsername());
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.GROUP_TYPE).add("SYSTEM_GROUP_TYPE_DEPARTMENTS");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.GROUP_TYPE).add("SYSTEM_GROUP_TYPE_TEAMS");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.GROUP_TYPE).add("SYSTEM_GROUP_TYPE_CUSTOM");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_COMMUNITY_ROOT");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_COMMUNITY_DEFAULT_COMMUNITY");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_KC_SYSTEM_KNOWLEDGE_CENTER");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_FOLDER_EMAIL_TEMPLATES");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_FOLDER_LEADER_MESSAGE_PICTURES");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_FOLDER_PRIORITY_ICONS");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_FOLDER_SYSTEM_REPORTS");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_FOLDER_USER_PICTURES");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_FOLDER_USER_THUMBNAILS");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_KC_TEMPORARY_DOCS_KC");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_FOLDER_TEMPORARY_DOCS");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_DOC_PERFORMANCE_INDICATOR_GREEN");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_DOC_PERFORMANCE_INDICATOR_RED");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_DOC_PERFORMANCE_INDICATOR_YELLOW");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_RULES_ROOT");
    SYSTEM_OBJECTS_TO_EXCLUDE.get(Type.CONTENT).add("SYSTEM_APPLICATIONS_ROOT");
  }

  protected ExportDriver(ServiceManager manager, ServiceContext context) {
    this.manager = manager;
    this.context = context;
  }

  protected ServiceManager getServiceManager() {
    return manager;
  }

  protected ServiceContext getServiceContext() {
    return context;
  }

  @Override
  protected final <H extends Haul<I, U>, I, U> Transport<I, H, U> createInstance(Type<H, I, U> type) {
    return new Transport<>(type, getStack(), getDiagnostics(), createProducer(type), createConsumer(type), createBinding(type));
  }

  protected <H extends Haul<I, U>, I, U> Producer<I, H, U> createProducer(Type<H, I, U> type) {
    // The producer is handed this driver, so it can see the state of every type's Transport, not
    // only its own.
    return new ExportProducer<>(type, manager, context, this);
  }

  protected abstract <H extends Haul<I, U>, I, U> Consumer<I, H, U> createConsumer(Type<H, I, U> type);

  protected <H extends Haul<I, U>, I, U> Binding<I, U> createBinding(Type<H, I, U> type) {
    return new ExportBinder<>(type, manager, context);
  }

  @Override
  public <H extends Haul<I, U>, I, U> Transport<I, H, U> get(Type<H, I, U> type) {
    return super.get(type);
  }

  public abstract <H extends Haul<I, U>, I, U> void exportResource(Type<H, I, U> type, U uuid, String prefix, InputStream in) throws IOException;

  @Override
  public LocalIdMap getRemaining() {
    // Returns a new view on every call. Each type is read from its Transport, so the view reflects
    // that Transport's current set.
    return new LocalIdMap() {
      @Override
      public <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
        return ExportDriver.this.get(type).getRemaining();
      }
    };
  }

  @Override
  public final LocalIdMap getUnresolved() {
    return new LocalIdMap() {
      @Override
      public <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
        return ExportDriver.this.get(type).getUnresolved();
      }
    };
  }

  @Override
  public LocalBindingMap getResolved() {
    return new LocalBindingMap() {
      @Override
      public <H extends Haul<I, U>, I, U> Map<I, U> createInstance(Type<H, I, U> type) {
        return ExportDriver.this.get(type).getResolved();
      }
    };
  }

  @Override
  public LocalBindingMap getTransported() {
    return new LocalBindingMap() {
      @Override
      public <H extends Haul<I, U>, I, U> Map<I, U> createInstance(Type<H, I, U> type) {
        return ExportDriver.this.get(type).getTransported();
      }
    };
  }

  @Override
  public AbstractLocalIdMapTypeMap<TransportException> getFailed() {
    return new AbstractLocalIdMapTypeMap<TransportException>() {
      @Override
      public <H extends Haul<I, U>, I, U> Map<I, TransportException> createInstance(Type<H, I, U> type) {
        return ExportDriver.this.get(type).getFailed();
      }
    };
  }

  @Override
  public LocalBindingMap bind(LocalIdMap ids) {
    LocalBindingMap result = new LocalBindingMap();
    // Each type's Transport serves as the Binding here. The result holds only the pairs that each
    // binding returns for the ids of its type.
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      bind(type, ids, result);
    }
    return result;
  }

  /**
   * Generic helper that binds the wildcard Type's parameters, so ids.get(type), binding.bind and
   * map.get(type) all use the same key and value types.
   */
  private <H extends Haul<I, U>, I, U> void bind(Type<H, I, U> type, LocalIdMap ids, LocalBindingMap map) {
    Binding<I, U> binding = this.get(type);
    Map<I, U> result = binding.bind(ids.get(type));
    map.get(type).putAll(result);
  }

  /**
   * An entry of the resolved map counts as omitted only when its uuid is not excluded, was not
   * transported, and neither its local id nor its uuid failed. Example: local ids 7 and 9 both
   * resolve to uuid X and 9 fails. X then appears in failedUuids, so 7 is also left out even
   * though 7 itself did not fail.
   */
  public LocalBindingMap getOmitted(boolean includeSystemObjects) {
    LocalBindingMap omitted = new LocalBindingMap();
    LocalBindingMap resolved = getResolved();
    // The failed view is read here and again inside getFailedUuids. Both reads reflect the
    // Transports at call time.
    GlobalIdMap failedUuids = getFailedUuids();
    LocalIdMap failedIds = getFailed().getLocalIdMap();
    GlobalIdMap transportedUuids = getTransported().getGlobalIdMap();
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      addToOmitted(type, resolved, omitted, includeSystemObjects, failedIds, failedUuids, transportedUuids);
    }
    return omitted;
  }

  private static <H extends Haul<I, U>, I, U> void addToOmitted(Type<H, I, U> type, LocalBindingMap resolved, LocalBindingMap omitted,
      boolean includeSystemObjects, LocalIdMap failedIds, GlobalIdMap failedUuids, GlobalIdMap transportedUuids) {
    Map<I, U> resolvedMap = resolved.get(type);
    for (Map.Entry<I, U> resolvedEntry : resolvedMap.entrySet()) {
      I localId = resolvedEntry.getKey();
      U uuid = resolvedEntry.getValue();
      if (!isObjectToExclude(type, uuid, includeSystemObjects) && !transportedUuids.get(type).contains(uuid) && !failedIds.get(type).contains(localId)
          && !failedUuids.get(type).contains(uuid)) {
        omitted.get(type).put(localId, uuid);
      }
    }
  }

  /**
   * Maps each failed local id to its uuid through the resolved map. Failed ids that never resolved
   * give null and are skipped, since they have no uuid to match against.
   */
  private GlobalIdMap getFailedUuids() {
    GlobalIdMap failedUuids = new GlobalIdMap();
    LocalIdMap failedIds = getFailed().getLocalIdMap();
    LocalBindingMap resolved = getResolved();
    // Raw Type lets the sets and maps take Object keys without capturing each type's parameters.
    for (Type type : Type.ALL_TYPES) {
      Set<?> ids = failedIds.get(type);
      for (Object id : ids) {
        Object uuid = resolved.get(type).get(id);
        if (uuid != null) {
          failedUuids.get(type).add(uuid);
        }
      }
    }
    return failedUuids;
  }

  @Override
  public void outputTransportSummary(Locale targetLocale, PrintStream out) {
    super.outputTransportSummary(targetLocale, out);
    // Passes false, so built-in system objects are never listed as referenced but not exported.
    LocalBindingMap referencedButNotExported = getOmitted(false);
    // The count decides whether the section is printed at all, so an empty result prints neither
    // the title nor the trailing blank line.
    int numReferencedButNotExported = referencedButNotExported.size();
    if (numReferencedButNotExported > 0) {
      String title = BundleUtils.getText(ExportDriver.class, targetLocale, "transportSummary.referencedButNotExported", numReferencedButNotExported);
      out.println(title);
      for (Type<?, ?, ?> type : Type.ALL_TYPES) {
        for (Map.Entry<?, ?> entry : referencedButNotExported.get(type).entrySet()) {
          Object srcId = entry.getKey();
          if (!getFailed().get(type).containsKey(srcId)) {
            // Each line shows the type, then the local id, then the uuid it resolved to.
            out.println(type + " " + entry.getKey() + " " + entry.getValue());
          }
        }
      }
      out.println();
    }
  }

  /**
   * Built-in data types are excluded whatever includeSystemObjects is set to. The flag only
   * controls the SYSTEM_OBJECTS_TO_EXCLUDE list.
   */
  private static <H extends Haul<I, U>, I, U> boolean isObjectToExclude(Type<H, I, U> type, U uuid, boolean includeSystemObjects) {
    // Don't export any data types that belong to the built-in type namespace
    if ("datatype".equals(type.getKey())) {
      // For the "datatype" type the uuid must be a QName. Any other class throws
      // ClassCastException here.
      QName datatypeUuid = (QName) uuid;
      if ("http://www.appian.com/ae/types/2009".equals(datatypeUuid.getNamespaceURI())) {
        return true;
      }
    }
    // When includeSystemObjects is true, only the data type namespace rule above can exclude an
    // object.
    return includeSystemObjects ? false : SYSTEM_OBJECTS_TO_EXCLUDE.get(type).contains(uuid);
  }
}
