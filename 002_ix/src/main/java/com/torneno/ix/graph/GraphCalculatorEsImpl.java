package com.torneno.ix.graph;

import static com.google.common.base.Preconditions.checkNotNull;

import com.appian.dl.repo.cdt.CdtRepo;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.UnsupportedTypeException;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.ix.analysis.index.ObjectImpacts;
import com.torneno.ix.analysis.index.ObjectRelationships;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.Relationship;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.GlobalBindingMap;
import com.torneno.ix.binding.RefMd;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.graph.Vertex.IdEquivalenceType;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

/** This {@link GraphCalculator} uses the {@link ObjectRelationshipsService} to get the impacts and dependencies for an object,
 * one level at a time, and binds the resulting edges to local ids.
 */
public class GraphCalculatorEsImpl implements GraphCalculator {
  private static final Logger LOG = Logger.getLogger(GraphCalculatorEsImpl.class);

  private final CdtRepo iaCdtRepo;
  private final ObjectRelationshipsService objectRelationshipsService;
  private final TypeService typeService;
  private final BinderFacade binderFacade;

  public GraphCalculatorEsImpl(ObjectRelationshipsService objectRelationshipsService, CdtRepo cdtRepo, TypeService typeService, BinderFacade binderFacade) {
    this.iaCdtRepo = checkNotNull(cdtRepo);
    this.objectRelationshipsService = checkNotNull(objectRelationshipsService);
    this.typeService = checkNotNull(typeService);
    this.binderFacade = checkNotNull(binderFacade);
  }

  @VisibleForTesting
  public CdtRepo getIaCdtRepo() {
    return iaCdtRepo;
  }

  @VisibleForTesting
  public ObjectRelationshipsService getObjectRelationshipsService() {
    return objectRelationshipsService;
  }

  @Override
  public VertexWithEdges getRelationships(TypedValue id) {
    checkNotNull(id);
    Vertex v = bindAndConvertToVertex(id);
    return getRelationships(v);
  }

  @Override
  public VertexWithEdges getRelationshipsByUuid(Long typeId, Object uuid) {
    checkNotNull(uuid);
    Vertex v = Vertex.v(Id.id(typeId, null, uuid), IdEquivalenceType.IGNORE_ONLY_NON_DATATYPE_IDS);
    return getRelationships(v);
  }

  public VertexWithEdges getRelationships(Vertex v) {
    checkNotNull(v);
    v = normalizeVertex(v);

    ImmutableSet<Edge> incoming = getIncomingEdges(v);
    ImmutableSet<Edge> outgoing = getOutgoingEdges(v);

    return new VertexWithEdges(v, incoming, outgoing);
  }

  private Vertex normalizeVertex(Vertex v) {
    Id id = v.getId();
    if (AppianTypeLong.DATATYPE.equals(id.getTypeId())) {
      String uuid = (String) id.getUuid();
      int idx = uuid.indexOf("^");
      if (idx >= 0) {
        uuid = uuid.substring(0, idx);
        id = Id.id(AppianTypeLong.DATATYPE, id.getId(), uuid);
        v = Vertex.v(id, IdEquivalenceType.IGNORE_ONLY_NON_DATATYPE_IDS);
      }
    }
    return v;
  }

  @Override
  public Set<Edge> getDirectImpacts(Iterable<TypedValue> targetObjects) {
    // Get all the TypedUuids
    Set<TypedUuid> typedUuids = bindIdsToTypedUuidsSafe(targetObjects);
    if (typedUuids.isEmpty()) {
      return ImmutableSet.of();
    }

    // Get all the impacts
    Map<TypedUuid, ObjectImpacts> impacts = objectRelationshipsService.getImpacts(typedUuids);
    // Convert to edges
    Set<Edge> result = toEdges(impacts);
    // Now bind everything
    return bindEdges(result);
  }

  @Override
  public Set<Edge> getDirectImpacts(Iterable<TypedValue> targetObjects, Iterable<Long> impactTypesToInclude) {
    // First get the IaTypes so we know what to include
    Set<IaType> iaImpactTypesToInclude = toIaTypes(impactTypesToInclude);

    // Get all the TypedUuids
    Set<TypedUuid> typedUuids = bindIdsToTypedUuidsSafe(targetObjects);
    if (typedUuids.isEmpty()) {
      return ImmutableSet.of();
    }

    // Get all the impacts
    Map<TypedUuid, ObjectImpacts> impacts = objectRelationshipsService.getImpactsFiltered(typedUuids, iaImpactTypesToInclude);
    // Convert to edges
    Set<Edge> result = toEdges(impacts);
    // Now bind everything
    return bindEdges(result);
  }

  @Override
  public Set<Edge> getDirectDependencies(Iterable<TypedValue> targetObjects) {
    // Get all the TypedUuids
    Set<TypedUuid> typedUuids = bindIdsToTypedUuidsSafe(targetObjects);
    if (typedUuids.isEmpty()) {
      return ImmutableSet.of();
    }

    // Get all the dependencies
    Map<TypedUuid, ObjectDependencies> dependenciess = objectRelationshipsService.getDependencies(typedUuids);
    // Convert to edges
    Set<Edge> result = dependenciesToEdges(dependenciess);
    // Now bind everything
    return bindEdges(result);
  }

  @Override
  public Set<Edge> getDirectDependencies(Iterable<TypedValue> targetObjects, Iterable<Long> dependencyTypesToInclude) {
    // First get the IaTypes so we know what dependencies to include
    Set<IaType> iaDependencyTypesToInclude = toIaTypes(dependencyTypesToInclude);

    // Get all the TypedUuids
    Set<TypedUuid> typedUuids = bindIdsToTypedUuidsSafe(targetObjects);
    if (typedUuids.isEmpty()) {
      return ImmutableSet.of();
    }

    Map<TypedUuid, ObjectDependencies> dependencies = objectRelationshipsService.getDependenciesFiltered(typedUuids, iaDependencyTypesToInclude);
    Set<Edge> result = dependenciesToEdges(dependencies);
    return bindEdges(result);
  }

  @Override
  public Graph getGraph(Set<Long> appIds) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Edge> getImpactEdges(Map<TypedUuid, ObjectImpacts> impacts){
    Set<Edge> edges = toEdges(impacts);
    return bindEdges(edges);
  }

  @Override
  public Set<Edge> getDependenciesEdges(Map<TypedUuid, ObjectDependencies> dependencies) {
    Set<Edge> edges = dependenciesToEdges(dependencies);
    return bindEdges(edges);
  }

  private String getUuid(TypedValue id) {
    try {
      return binderFacade.getUuidFromId(id).toString();
    } catch (NullPointerException e) {
      throw new AppianRuntimeException(e, ErrorCode.IMPACT_ANALYSIS_INVALID_DESIGNER_OBJECT, id.getInstanceType(), id.getValue());
    } catch (UnresolvedException e) {
      throw new AppianRuntimeException(e, ErrorCode.IMPACT_ANALYSIS_INVALID_DESIGNER_OBJECT, id.getInstanceType(), id.getValue());
    } catch (UnsupportedTypeException e) {
      throw new AppianRuntimeException(e, ErrorCode.IMPACT_ANALYSIS_UNSUPPORTED_TYPE, id.getInstanceType());
    }
  }

  private Set<TypedUuid> bindIdsToTypedUuidsSafe(Iterable<TypedValue> idTvs) {
    Set<TypedUuid> result = new LinkedHashSet<>();
    for (TypedValue idTv : idTvs) {
      try {
        result.add(bindIdToTypedUuid(idTv));
      } catch (Exception e) {
        LOG.debug("Could not get the UUID for " + idTv, e);
      }
    }
    return result;
  }

  private TypedUuid bindIdToTypedUuid(TypedValue idTv) {
    IaType iaType = getIaType(idTv.getInstanceType());
    String uuid = getUuid(idTv);
    return new TypedUuid(iaType, uuid);
  }

  TypedUuid toTypedUuid(Vertex vertex) {
    Id id = vertex.getId();
    String uuid = id.getUuid().toString();
    IaType iaType = getIaType(id.getTypeId());
    return new TypedUuid(iaType, uuid);
  }

  private Vertex bindAndConvertToVertex(TypedValue tvId) {
    String uuid = getUuid(tvId);
    Id id = Id.id(tvId.getInstanceType(), tvId.getValue(), uuid);
    return Vertex.v(id, IdEquivalenceType.IGNORE_ONLY_NON_DATATYPE_IDS);
  }

  private IaType getIaType(Long typeId) {
    Datatype dt = typeService.getType(typeId);
    return IaType.valueOfName(dt.getNameWithinNamespace());
  }

  private ImmutableSet<Edge> getIncomingEdges(Vertex v) {
    TypedUuid typedUuid = toTypedUuid(v);
    ObjectImpacts imp = getObjectRelationshipsService().getImpacts(typedUuid);
    return getEdges(v, imp, true);
  }

  private ImmutableSet<Edge> getOutgoingEdges(Vertex v) {
    TypedUuid typedUuid = toTypedUuid(v);
    ObjectDependencies dep = getObjectRelationshipsService().getDependencies(typedUuid);
    return getEdges(v, dep, false);
  }

  /**
   * To create the edges here, we take a "target" vertex and pair it with either an impacts
   * object or a dependencies object depending on which edges we're trying to create.
   *
   * E.g. if we want incoming edges to a vertex, then we call the ObjectRelationshipsService.getImpacts() method, passing in
   * the targetVertex's TypedUuid.  That gives us an ObjectImpacts object, which we then pair with the given targetVertex to
   * create the necessary edges (the "relationships" variable within this method will point to the ObjectImpacts
   * object). And if we want outgoing edges from vertex, then we call ObjectRelationshipsService.getDependencies(), which
   * gives us a ObjectDependencies object, and that gets passed into this method as the relationships variable.
   *
   * @param targetVertex
   * @param relationships either dependencies or impacts, depending on which direction we're trying to edge.
   * @param incoming indicates if we're trying to edge incoming or outgoing edges.
   */
  private ImmutableSet<Edge> getEdges(Vertex targetVertex, ObjectRelationships relationships, boolean incoming) {
    ImmutableSet.Builder<Edge> edges = ImmutableSet.builder();

    for (Relationship r : relationships.getRelationships()) {
      IaType relIaType = r.getType();
      Long relId = r.getId();
      String relUuid = r.getUuid();

      Long typeId = relIaType.getTypeId(typeService);
      Id id = Id.id(typeId, relId, relUuid);
      Vertex v = Vertex.v(id, IdEquivalenceType.IGNORE_ONLY_NON_DATATYPE_IDS);
      Edge edge = incoming ? Edge.e(v, targetVertex, null) : Edge.e(targetVertex, v, null);
      edges.add(edge);
    }

    return edges.build();
  }

  private Set<Edge> toEdges(Map<TypedUuid, ObjectImpacts> impacts) {
    Set<Edge> result = new LinkedHashSet<>();
    for (TypedUuid to : impacts.keySet()) {
      ObjectImpacts oi = impacts.get(to);
      for (TypedUuid from : oi.getAllTypedUuids()) {
        Edge e = toEdge(from, to, null);
        result.add(e);
      }
    }

    return result;
  }
  private Set<Edge> dependenciesToEdges(Map<TypedUuid, ObjectDependencies> dependencies) {
    Set<Edge> result = new LinkedHashSet<>();
    for (Entry<TypedUuid, ObjectDependencies> from : dependencies.entrySet()) {
      ObjectDependencies od = from.getValue();
      for (TypedUuid to : od.getAllTypedUuids()) {
        Edge e = toEdge(from.getKey(), to, null);
        result.add(e);
      }
    }

    return result;
  }

  private Set<IaType> toIaTypes(Iterable<Long> dtIds) {
    Set<IaType> result = new LinkedHashSet<>();
    for (Long dtId : dtIds) {
      result.add(IaType.valueOfId(dtId, typeService));
    }

    return result;
  }

  private Vertex toVertex(TypedUuid typedUuid) {
    Long typeId = typedUuid.getType().getTypeId(typeService);
    Id id = Id.id(typeId, null, typedUuid.getUuid());
    return Vertex.v(id, IdEquivalenceType.IGNORE_ONLY_NON_DATATYPE_IDS);
  }

  private Edge toEdge(TypedUuid from, TypedUuid to, RefMd refMd) {
    return Edge.e(toVertex(from), toVertex(to), refMd);
  }

  private  Set<Edge> bindEdges(Set<Edge> edges) {
    // Create the GlobalIdMap
    GlobalIdMap uuids = new GlobalIdMap();

    for (Edge edge : edges) {
      Id from = edge.getFrom().getId();
      Type<?,?,?> fromType = TypeIxTypeResolver.getIxType(from.getTypeId());
      addToGim(uuids, fromType, from.getUuid());

      Id to = edge.getTo().getId();
      Type<?,?,?> toType = TypeIxTypeResolver.getIxType(to.getTypeId());
      addToGim(uuids, toType, to.getUuid());
    }

    // Get the bindings
    GlobalBindingMap gbm = binderFacade.getBindingsForUuids(uuids);

    Set<Edge> result = new LinkedHashSet<>();
    for (Edge edge : edges) {
      Id from = edge.getFrom().getId();
      Type<?,?,?> fromType = TypeIxTypeResolver.getIxType(from.getTypeId());

      Object fromId = gbm.get(fromType).get(fromType.toUuid(from.getUuid().toString()));
      if (fromId == null) {
        continue;
      }

      Id to = edge.getTo().getId();
      Type<?,?,?> toType = TypeIxTypeResolver.getIxType(to.getTypeId());

      Object toId = gbm.get(toType).get(toType.toUuid(to.getUuid().toString()));
      if (toId == null) {
        continue;
      }

      Edge boundEdge = Edge.e(
          Vertex.v(Id.id(from.getTypeId(), fromId, from.getUuid()), IdEquivalenceType.IGNORE_ONLY_NON_DATATYPE_IDS),
          Vertex.v(Id.id(to.getTypeId(), toId, to.getUuid()), IdEquivalenceType.IGNORE_ONLY_NON_DATATYPE_IDS),
          edge.getMd());
      result.add(boundEdge);
    }

    return result;
  }

  private static <I, U> void addToGim(GlobalIdMap gim, Type<?, I, U> type, Object uuid) {
    // We make sure to convert it to string, then to U.
    gim.get(type).add(type.toUuid(uuid.toString()));
  }
}
