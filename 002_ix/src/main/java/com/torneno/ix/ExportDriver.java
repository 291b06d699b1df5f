package com.torneno.ix;

import com.torneno.common.io.PrintStreamWithNewlineConfig;
import com.torneno.ix.binding.AbstractBinder;
import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.CachingBinding;
import com.torneno.ix.binding.ExportBinder;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.graph.Graph;
import com.torneno.ix.graph.Id;
import com.torneno.ix.graph.IdTypeMap;
import com.torneno.ix.graph.Vertex;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.util.Datatypes;
import com.torneno.util.BundleUtils;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;

/**
 * Handles exporting a package. This class should be extended by more specific export drivers.
 *
 */
public abstract class ExportDriver
        extends AbstractDriver<Transport<?, ?, ?>>
        implements ExportBindingMap {

    /**
     * The service manager
     */
    private final ServiceManager manager;

    /**
     * The service context
     */
    private final ServiceContext context;

    /**
     * The binder cache config for bootstrapping the transports
     */
    private final AbstractBinder.CacheConfig cacheConfig;

    /**
     * Transport instances to run depth first? Otherwise run breadth first.
     */
    private final boolean depthFirst;

    /**
     * Keyed by type, then by parameter name and uuid. It is only filled by
     * registerExportedProperties.
     */
    private Map<Type<?, ?, ?>, Map<ParameterizedExportPropertiesKey<?>, ParameterizedExportProperties>> exportPropertiesMap =
            Maps.newHashMap();

    /**
     * Global ids to exclude from export
     */
    private static final GlobalIdMap SYSTEM_OBJECTS_TO_EXCLUDE;
    static {
        // Runs at class load and calls ServiceLocator for the administrator user, so that lookup
        // must already work when this class is first used.
        GlobalIdMap uuids = new GlobalIdMap();
        // Objects are matched by global id, so the administrator is excluded by username.
        uuids.get(Type.USER).add(ServiceLocator.getAdministratorUser().getUsername());
        uuids.get(Type.GROUP_TYPE).add("SYSTEM_GROUP_TYPE_DEPARTMENTS");
        uuids.get(Type.GROUP_TYPE).add("SYSTEM_GROUP_TYPE_TEAMS");
        uuids.get(Type.GROUP_TYPE).add("SYSTEM_GROUP_TYPE_CUSTOM");
        uuids.get(Type.TEMPO_FEED).add("SYSTEM_FEED_IX");
        uuids.get(Type.CONTENT).add("SYSTEM_COMMUNITY_ROOT");
        uuids.get(Type.CONTENT).add("SYSTEM_COMMUNITY_DEFAULT_COMMUNITY");
        uuids.get(Type.CONTENT).add("SYSTEM_KC_SYSTEM_KNOWLEDGE_CENTER");
        uuids.get(Type.CONTENT).add("SYSTEM_FOLDER_EMAIL_TEMPLATES");
        uuids.get(Type.CONTENT).add("SYSTEM_FOLDER_LEADER_MESSAGE_PICTURES");
        uuids.get(Type.CONTENT).add("SYSTEM_FOLDER_PRIORITY_ICONS");
        uuids.get(Type.CONTENT).add("SYSTEM_FOLDER_SYSTEM_REPORTS");
        uuids.get(Type.CONTENT).add("SYSTEM_FOLDER_USER_PICTURES");
        uuids.get(Type.CONTENT).add("SYSTEM_FOLDER_USER_THUMBNAILS");
        uuids.get(Type.CONTENT).add("SYSTEM_FOLDER_IX");
        uuids.get(Type.CONTENT).add("SYSTEM_FOLDER_COVER_PHOTOS");
        uuids.get(Type.CONTENT).add("SYSTEM_KC_TEMPORARY_DOCS_KC");
        uuids.get(Type.CONTENT).add("SYSTEM_FOLDER_TEMPORARY_DOCS");
        uuids.get(Type.CONTENT).add("SYSTEM_DOC_PERFORMANCE_INDICATOR_GREEN");
        uuids.get(Type.CONTENT).add("SYSTEM_DOC_PERFORMANCE_INDICATOR_RED");
        uuids.get(Type.CONTENT).add("SYSTEM_DOC_PERFORMANCE_INDICATOR_YELLOW");
        uuids.get(Type.CONTENT).add("SYSTEM_RULES_ROOT");
        uuids.get(Type.CONTENT).add("SYSTEM_APPLICATIONS_ROOT");
        uuids.get(Type.CONTENT).add("SYSTEM_SYSRULES_DESIGNER_ROOT");
        uuids.get(Type.CONTENT).add("SYSTEM_SYSRULES_INTERNAL_ROOT");
        uuids.get(Type.CONTENT).add("SYSTEM_FOLDER_RECORD_TYPES");
        SYSTEM_OBJECTS_TO_EXCLUDE = uuids;
    }

    /**
     * Constructor. Initializes the driver with a context and service manager.
     *
     * @param manager the service manager
     * @param context the service context
     */
    protected ExportDriver(ServiceManager manager, ServiceContext context) {
        // By default there is no binder cache, and transports run depth first.
        this(manager, context, AbstractBinder.CacheConfig.NONE, true);
    }

    /**
     * Constructor. Initializes the driver with a context, service manager,
     * and cache control variables.
     *
     * @param manager the service manager
     * @param context the service context
     * @param cacheConfig the binder cache config to pass down
     * to the transports for bootstrapping
     * @param depthFirst whether the transports should be run depth first or breadth first
     */
    protected ExportDriver(ServiceManager manager, ServiceContext context, AbstractBinder.CacheConfig cacheConfig, boolean depthFirst) {
        this.manager = manager;
        this.context = context;
        this.cacheConfig = cacheConfig;
        this.depthFirst = depthFirst;
    }

    /**
     * Gets the service manager. May be overridden by subclasses for a custom instance.
     *
     * @return the service manager
     */
    protected ServiceManager getServiceManager() {
        return manager;
    }

    /**
     * Gets the service context. May be overridden by subclasses for a custom instance.
     *
     * @return the service context
     */
    protected ServiceContext getServiceContext() {
        return context;
    }

    /**
     * Gets the binder cache config. May be overridden by subclasses.
     *
     * @return the binder cache config
     */
    protected AbstractBinder.CacheConfig getCacheConfig() {
        return cacheConfig;
    }

    /**
     * Initializes a Transport instance.
     *
     * @param type the type of the corresponding haul
     * @param <H> the haul type
     * @param <I> the identifier type for the haul
     * @param <U> the universally unique identifier
     * @return a new Transport instance
     */
    @Override
    protected final <H extends Haul<I, U>, I, U> Transport<I, H, U> createInstance(Type<H, I, U> type) {
        // Every transport gets the same stack, diagnostics and depth-first setting, plus its own
        // producer, consumer and binding.
        return new Transport<I, H, U>(type, getStack(), getDiagnostics(), createProducer(type), createConsumer(type), createBinding(type), depthFirst);
    }

    /**
     * Initializes a Producer instance. May be overridden by subclasses for a custom driver.
     *
     * @param type the type of the corresponding haul
     * @param <H> the haul type
     * @param <I> the identifier type for the haul
     * @param <U> the universally unique identifier
     * @return a new Producer instance
     */
    protected <H extends Haul<I, U>, I, U> Producer<I, H, U> createProducer(Type<H, I, U> type) {
        // The producer receives this driver as its export binding map.
        return new ExportProducer<H, I, U>(type, manager, context, this);
    }

    /**
     * Initializes a Consumer instance.
     *
     * @param type the type of the corresponding haul
     * @param <H> the haul type
     * @param <I> the identifier type for the haul
     * @param <U> the universally unique identifier
     * @return a new Consumer instance
     */
    protected abstract <H extends Haul<I, U>, I, U> Consumer<I, H, U> createConsumer(Type<H, I, U> type);

    /**
     * Initializes a Binding instance. May be overridden by subclasses for a custom driver.
     *
     * @param type the type of the corresponding haul
     * @param <H> the haul type
     * @param <I> the identifier type for the haul
     * @param <U> the universally unique identifier
     * @return a new Binding instance
     */
    protected <H extends Haul<I, U>, I, U> CachingBinding<I, U> createBinding(Type<H, I, U> type) {
        return new ExportBinder<H, I, U>(type, manager, context, cacheConfig);
    }

    /**
     * Caches a binding in the transport's binder.
     *
     * @param type the type of the haul
     * @param id the local identifier for the haul to cache
     * @param uuid the global identifier for the haul to cache
     * @param <H> the haul type
     * @param <I> the identifier type for the haul
     * @param <U> the universally unique identifier
     */
    public <H extends Haul<I, U>, I, U> void cacheBinding(Type<H, I, U> type, I id, U uuid) {
        // The cast holds for transports made by createInstance, because createBinding is declared
        // to return a CachingBinding.
        CachingBinding<I, U> binding = (CachingBinding<I, U>) get(type).getBinding();
        binding.addToCache(id, uuid);
    }

    /**
     * Caches a collection of bindings.
     *
     * @param bindings the collection of bindings
     */
    public void cacheBindings(LocalBindingMap bindings) {
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            cacheBindings(type, bindings);
        }
    }

    private <H extends Haul<I, U>, I, U> void cacheBindings(Type<H, I, U> type, LocalBindingMap bindings) {
        for (Map.Entry<I, U> e : bindings.getBindings(type).entrySet()) {
            cacheBinding(type, e.getKey(), e.getValue());
        }
    }

    /**
     * Gets the transport for the specified type. If none exists, a new transport will be created for that type.
     *
     * @param type the type of the haul
     * @param <H> the haul type
     * @param <I> the identifier type for the haul
     * @param <U> the universally unique identifier
     * @return the corresponding transport
     */
    @Override
    public <H extends Haul<I, U>, I, U> Transport<I, H, U> get(Type<H, I, U> type) {
        return (Transport<I, H, U>) super.get(type);
    }

    /**
     * Exports a resource read from a source.
     *
     * @param type the type of the haul
     * @param uuid the global identifier for the resource
     * @param resource the resource path
     * @param source the source of the resource
     * @param <H> the haul type
     * @param <I> the identifier type for the haul
     * @param <U> the universally unique identifier
     * @throws IOException thrown if an I/O error occurs
     */
    public abstract <H extends Haul<I, U>, I, U> void exportResource(Type<H, I, U> type, U uuid, String resource, InputStream source) throws IOException;

    @Override
    public LocalIdMap getRemaining() {
        // Each call returns a new map whose per-type sets come from that type's transport.
        return new LocalIdMap() {
            @Override
            public <H extends Haul<I, U>, I, U> Set<I> createInstance(Type<H, I, U> type) {
                return ExportDriver.this.get(type).getRemaining();
            }
        };
    }

    @Override
    public LocalIdMap getUnresolved() {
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
            @Override public <H extends Haul<I, U>, I, U> Map<I, U> createInstance(Type<H, I, U> type) {
                return ExportDriver.this.get(type).getResolved();
            }
        };
    }

    /**
     * Gets the bindings between local identifiers
     * and global identifiers that were transported.
     *
     * @return the map of local identifiers to global identifiers
     */
    @Override
    public LocalBindingMap getTransported() {
        return new LocalBindingMap() {
            @Override public <H extends Haul<I, U>, I, U> Map<I, U> createInstance(Type<H, I, U> type) {
                return ExportDriver.this.get(type).getTransported();
            }
        };
    }

    /**
     * Gets the local identifiers that failed.
     *
     * @return the map of local identifiers to their failures
     */
    @Override
    public AbstractLocalIdMapTypeMap<TransportException> getFailed() {
        // Each call returns a new map whose per-type failure maps come from that type's transport.
        return new AbstractLocalIdMapTypeMap<TransportException>() {
            @Override public <H extends Haul<I, U>, I, U> Map<I, TransportException> createInstance(Type<H, I, U> type) {
                return ExportDriver.this.get(type).getFailed();
            }
        };
    }

    /**
     * Binds the local identifiers within the binding map.
     *
     * @param ids the local identifiers to bind
     * @return a binding between the local identifiers and the corresponding resolved global identifiers
     */
    @Override
    public LocalBindingMap bind(LocalIdMap ids) {
        LocalBindingMap result = new LocalBindingMap();
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            bind(type, ids, result);
        }
        return result;
    }

    /**
     * The transport itself serves as the Binding. Each type's results are merged into the shared
     * result map.
     */
    private <H extends Haul<I, U>, I, U> void bind(Type<H, I, U> type, LocalIdMap ids, LocalBindingMap map) {
        Binding<I, U> binding = get(type);
        Map<I, U> result = binding.bind(ids.get(type));
        map.get(type).putAll(result);
    }

    /**
     * Binds the references within the local identifiers.
     *
     * @param ids the local identifiers to bind
     * @param md the associated reference metadata
     * @return a binding between the local identifiers and the corresponding resolved global identifiers
     * @throws UnresolvedException thrown if a reference could not be bound within the package.
     */
    @Override
    public LocalBindingMap bindReferences(LocalIdMap ids, ReferenceContext md) throws UnresolvedException {
        LocalBindingMap result = new LocalBindingMap();
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            bindReferences(type, ids, md, result);
        }
        return result;
    }

    /**
     * An UnresolvedException from any type stops the loop. The types after it are not bound, and
     * the partial result is never returned.
     */
    private <H extends Haul<I, U>, I, U> void bindReferences(Type<H, I, U> type, LocalIdMap ids, ReferenceContext md, LocalBindingMap map) throws UnresolvedException {
        Binding<I, U> binding = get(type);
        Map<I, U> result = binding.bindReferences(ids.get(type), md);
        map.get(type).putAll(result);
    }

    /**
     * Get the full LocalBindingMap including both transported and resolved bindings.
     *
     * @return the full LocalBindingMap
     */
    public LocalBindingMap getFullLocalBindingMap() {
        LocalBindingMap m = new LocalBindingMap();
        // Transported bindings are added first, then resolved ones.
        m.putAll(getTransported());
        m.putAll(getResolved());
        return m;
    }

    public <H extends Haul<I, U>, I, U> void registerExportedProperties(
            Type<H, I, U> type,
            LocaleString name,
            U uuid,
            ParameterizedExportProperties exportProperties) {
        // The inner map is created on the first registration for a type. A later registration with
        // an equal name and uuid key replaces the earlier properties.
        exportPropertiesMap.computeIfAbsent(type, t -> Maps.newHashMap())
                .put(new ParameterizedExportPropertiesKey<>(name, uuid), exportProperties);
    }

    protected Map<Type<?, ?, ?>, Map<ParameterizedExportPropertiesKey<?>, ParameterizedExportProperties>> getExportPropertiesMap() {
        return exportPropertiesMap;
    }

    public boolean hasExportProperties() {
        return !exportPropertiesMap.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public Graph buildGraph() {
        // Two passes: the first gives every referring source id an Id, so that the second pass can
        // look up both ends of each edge.
        LocalBindingMap srcIdToUuid = getFullLocalBindingMap();
        // uuid lookup tells us the uuid id for a uuid
        IdTypeMap uuidLookup = new IdTypeMap();
        // src id lookup tells us the uuid id for a src id
        IdTypeMap srcIdLookup = new IdTypeMap();
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            Long typeId = TypeIxTypeResolver.getTypeFromIxType(type);
            Set<?> srcIds = get(type).getReferrer().getAllReferences().keySet();
            for (Object srcId : srcIds) {
                Object uuid = srcIdToUuid.get(type).get(srcId);
                if (uuid != null) {
                    // Source ids bound to the same uuid share one Id object, so they become one
                    // vertex. The raw Map casts are needed because the per-type maps are used
                    // without their type parameters here.
                    Id id = (Id) ((Map) uuidLookup.get(type)).get(uuid);
                    if (id == null) {
                        id = Id.id(typeId, srcId, uuid);
                        ((Map) uuidLookup.get(type)).put(uuid, id);
                    }
                    ((Map) srcIdLookup.get(type)).put(srcId, id);
                } else {
                    // we have a dependency but don't have an easy way to depend on it since it wasn't transported
                    Id id = Id.id(typeId, srcId, null);
                    ((Map) srcIdLookup.get(type)).put(srcId, id);
                }
            }
        }
        Graph.GraphBuilder b = Graph.builder();
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            Map<?, Set<Reference>> srcIdToRefs = get(type).getReferrer().getAllReferences();
            for (Object srcId : srcIdToRefs.keySet()) {
                Id id = (Id) ((Map) srcIdLookup.get(type)).get(srcId);
                // Each source id with references becomes a vertex, using the same equivalence type
                // as its edges.
                b.addVertex(id, getIdEquivalenceType());
                for (Reference ref : srcIdToRefs.get(srcId)) {
                    // The edge source is looked up under the reference's own type. It is null when
                    // that source id is not a key of that type's referrer map.
                    Id fromId = (Id) ((Map) srcIdLookup.get(ref.getType())).get(ref.getSourceId());
                    b.addEdge(fromId, id, null, getIdEquivalenceType());
                }
            }
        }
        return b.build();
    }

    /**
     * Used for both vertices and edges in buildGraph. Subclasses may override it.
     */
    public Vertex.IdEquivalenceType getIdEquivalenceType() {
        return Vertex.IdEquivalenceType.IGNORE_IDS;
    }

    /**
     * Get local bindings that are referenced but not transported.
     *
     * @param includeSystemObjects whether system objects are kept in the result
     * @return local bindings that are referenced but not transported
     */
    public LocalBindingMap getOmitted(boolean includeSystemObjects) {
        LocalBindingMap omitted = new LocalBindingMap();
        // Built once before the loop and shared by every type.
        LocalBindingMap resolved = getResolved();
        GlobalIdMap failedUuids = getFailedUuids();
        LocalIdMap failedIds = getFailed().getLocalIdMap();
        GlobalIdMap transportedUuids = getTransported().getGlobalIdMap();

        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
            addToOmitted(type, resolved, omitted, includeSystemObjects, failedIds, failedUuids, transportedUuids, context);
        }
        return omitted;
    }

    private static <H extends Haul<I, U>, I, U> void addToOmitted(
            Type<H, I, U> type,
            LocalBindingMap resolved,
            LocalBindingMap omitted,
            boolean includeSystemObjects,
            LocalIdMap failedIds,
            GlobalIdMap failedUuids,
            GlobalIdMap transportedUuids,
            ServiceContext sc) {
        Map<I, U> resolvedMap = resolved.getBindings(type);

        // If it was not exported (i.e. not in transported, failed, or failed uuids) and is not excluded, then it was omitted
        for (Map.Entry<I, U> resolvedEntry : resolvedMap.entrySet()) {
            I localId = resolvedEntry.getKey();
            U uuid = resolvedEntry.getValue();

            // datatype type hack!!
            // If the datatype is a list, then we actually display this to the user by
            // displaying the base datatype. The resolved map will have localId for the
            // list datatype and uuid for the qualified name for the list, so we get
            // its type and display that instead
            if (Type.DATATYPE.equals(type)) {
                // Lists that are not XSD lists are reported as their item type. Both localId and
                // uuid are replaced, so the exclusion, transported and failed checks below test
                // the item type, not the list.
                TypeService ts = ServiceLocator.getTypeService(sc);
                Datatype dt = ts.getType((Long) localId);
                if (dt.isListType() && !Datatypes.isXsdList(dt)) {
                    // Assumes datatype local ids are Long values, so the Long from getTypeof can
                    // stand in as I.
                    localId = (I) dt.getTypeof();
                    Datatype itemType = ts.getType((Long) localId);
                    uuid = (U) itemType.getQualifiedName();
                }
            }
            // end hack !!

            if (!isObjectToExclude(type, uuid, includeSystemObjects)
                && !transportedUuids.get(type).contains(uuid) && !failedIds.get(type).contains(localId)
                && !failedUuids.get(type).contains(uuid)) {
                // An entry counts as omitted only when it is not excluded, its uuid was not
                // transported, its local id did not fail, and its uuid is not among the uuids of
                // failed ids. The uuid check catches a failure recorded under a different local id
                // bound to the same uuid, as after the list swap above.
                omitted.get(type).put(localId, uuid);
            }
        }
    }

    /**
     * Only failed ids that also have a resolved binding contribute a uuid. A failed id with no
     * resolved uuid is skipped.
     */
    private GlobalIdMap getFailedUuids() {
        GlobalIdMap failedUuids = new GlobalIdMap();
        LocalIdMap failedIds = getFailed().getLocalIdMap();
        LocalBindingMap resolved = getResolved();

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

    /**
     * Writes a summary of the current transport to an output stream. May be overridden
     * by subclasses to include more diagnostic information.
     *
     * @param targetLocale the locale of the summary text
     * @param out the output stream
     */
    @Override
    public void outputTransportSummary(Locale targetLocale, PrintStream out) {
        // Default output
        super.outputTransportSummary(targetLocale, out);

        // False here, so system objects are left out of the summary.
        LocalBindingMap referencedButNotExported = getOmitted(false);
        // The count in the title is taken before the failed filter below, so it can be larger than
        // the number of lines printed.
        int numReferencedButNotExported = referencedButNotExported.size();
        if (numReferencedButNotExported > 0) {
            String title = getReferencedButNotExportedMessage(targetLocale, numReferencedButNotExported);
            out.println(title);
            for (Type<?, ?, ?> type : Type.ALL_TYPES) {
                for (Map.Entry<?, ?> entry : referencedButNotExported.get(type).entrySet()) {
                    Object srcId = entry.getKey();
                    // If it failed, we don't have to warn them we omitted it because of failing
                    if (!getFailed().get(type).containsKey(srcId)) {
                        out.println(type + " " + entry.getKey() + " " + entry.getValue());
                    }
                }
            }
            out.println();
        }
    }

    private String getParametersInstructions(Locale targetLocale) {
        return getBundleText(targetLocale, "parameters.instructions");
    }

    private String getParametersProperty(Locale targetLocale, String property) {
        return getBundleText(targetLocale, "parameters.property", property);
    }

    private String getParametersPropertyName(Locale targetLocale, String name) {
        return getBundleText(targetLocale, "parameters.name", name);
    }

    private String getReferencedButNotExportedMessage(Locale targetLocale, int numReferencedButNotExported) {
        return getBundleText(targetLocale, "transportSummary.referencedButNotExported", numReferencedButNotExported);
    }

    /**
     * The bundle is always looked up on ExportDriver, even for a subclass instance.
     */
    private String getBundleText(Locale targetLocale, String messageKey, Object... parameters) {
        return BundleUtils.getText(ExportDriver.class, targetLocale, messageKey, parameters);
    }

    public void outputParameters(Locale locale, OutputStream outputStream) {
        // Output is UTF-8 with CRLF line endings, and the wrapping PrintStream is closed when the
        // block ends.
        try (PrintStream out = PrintStreamWithNewlineConfig.wrapUsingUtf8(outputStream, "\r\n")) {
            out.println(getParametersInstructions(locale));
            for (Type<?, ?, ?> type : Type.ALL_TYPES) {
                Map<ParameterizedExportPropertiesKey<?>, ParameterizedExportProperties> perType = exportPropertiesMap.get(type);
                if (perType == null) {
                    continue;
                }
                TreeMap<ParameterizedExportPropertiesKey<?>, ParameterizedExportProperties> sorted =
                        new TreeMap<>((o1, o2) -> {
                            int c = o1.getName().get(locale).compareTo(o2.getName().get(locale));
                            return c != 0 ? c : o1.getUuid().toString().compareTo(o2.getUuid().toString());
                        });
                sorted.putAll(perType);
                for (Map.Entry<ParameterizedExportPropertiesKey<?>, ParameterizedExportProperties> entry : sorted.entrySet()) {
                    out.println();
                    ParameterizedExportProperties exportProperties = entry.getValue();
                    out.println(getParametersProperty(locale, exportProperties.getNameFunction().apply(locale)));
                    ParameterizedExportPropertiesKey<?> propertiesKey = entry.getKey();
                    out.println(getParametersPropertyName(locale, propertiesKey.getName().get(locale)));
                    exportProperties.getInstructionFunction().ifPresent(localeStringFunction ->
                            out.println("## " + localeStringFunction.apply(locale)));
                    // Each field is printed commented out with an empty value, as "#<type
                    // key>.<uuid>.<field name>=". For example, type key "content", uuid "abc" and
                    // field "title" give "#content.abc.title=".
                    exportProperties
                            .forEach(
                                    exportProperty ->
                                            out.println(
                                                    "#" + String.join(
                                                            ".",
                                                            type.getKey(),
                                                            propertiesKey.getUuid().toString(),
                                                            exportProperty.getFieldName()
                                                    ) + "="
                                            )
                            );
                }
            }
        }
    }

    /**
     * When exporting, it is often the case that the system object is referenced, e.g. default community,
     * the system IX feed, in which case, it does not need to be included as part of the export, so we exclude
     * those references from the transport resolver.
     *
     * @param type the type of the object
     * @param uuid the global identifier of the object
     * @return whether the object is a system object
     */
    public static <H extends Haul<I, U>, I, U> boolean isSystemObject(Type<H, I, U> type, U uuid) {
        // Always applies the fixed system list as well as the datatype namespace rule.
        return isObjectToExclude(type, uuid, false);
    }

    private static <H extends Haul<I, U>, I, U> boolean isObjectToExclude(Type<H, I, U> type, U uuid, boolean includeSystemObjects) {
        // datatype specific conditions
        if ("datatype".equals(type.getKey())) {
            // Datatype uuids are cast to QName here, so every uuid reaching this branch must be a
            // QName. The branch is chosen by comparing the type key with the string "datatype",
            // not by comparing the type constant.
            QName datatypeUuid = (QName) uuid;
            // all system datatypes
            if ("http://www.appian.com/ae/types/2009".equals(datatypeUuid.getNamespaceURI())) {
                return true;
            }
        }
        // With includeSystemObjects true the fixed list is skipped, so only the namespace rule
        // above can still exclude an object.
        return includeSystemObjects ? false : SYSTEM_OBJECTS_TO_EXCLUDE.get(type).contains(uuid);
    }
}
