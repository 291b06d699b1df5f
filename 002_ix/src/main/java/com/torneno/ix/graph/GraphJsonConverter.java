package com.torneno.ix.graph;

import com.torneno.applications.adapter.ApplicationAssociatedObject;
import com.torneno.applications.adapter.ApplicationObjectLoader;
import com.torneno.common.collect.Collections3;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.DataType;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.json.JsonArray;
import com.torneno.type.json.JsonObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility that renders a graph to JSON format.
 */
public class GraphJsonConverter {

  public static final String PROP_VERTICES = "vertices";
  public static final String PROP_VERTEX = "vertex";
  public static final String PROP_EDGES = "edges";
  public static final String PROP_TYPE_ID = "typeId";
  public static final String PROP_TYPE_QNAME_LOCAL_PART = "typeQnameLocalPart";
  public static final String PROP_TYPE_NAME = "typeName";
  public static final String PROP_ID = "id";
  public static final String PROP_UUID = "uuid";
  public static final String PROP_NAME = "name";
  public static final String PROP_FROM_UUID = "fromUuid";
  public static final String PROP_TO_UUID = "toUuid";

  private final ApplicationObjectLoader loader;
  private final ExtendedDataTypeProvider dataTypeProvider;

  /**
   * Creates an uninitialized instance of {@link GraphJsonConverter}.
   */
  public GraphJsonConverter() {
    this.loader = null;
    this.dataTypeProvider = null;
  }

  /**
   * 
   * @param ldr application object loader, used to resolve vertex ids to application objects
   * @param dtp extended datatype provider for looking up datatypes 
   */
  public GraphJsonConverter(ApplicationObjectLoader ldr, ExtendedDataTypeProvider dtp) {
    this.loader = Preconditions.checkNotNull(ldr, "ldr");
    this.dataTypeProvider = Preconditions.checkNotNull(dtp, "dtp");
  }

  /**
   * Renders the provided graph g in compact JSON format.
   * 
   * @param g graph
   * @return json
   */
  public String toJsonString(Graph g) {
    Map<String,Object> m = toJson(g);
    String s = JsonObject.toString(m);
    return s;
  }

  /**
   * Renders the provided graph <code>g</code> as a map data structure to be serialized as JSON.
   * <dl>
   * <dt><code>vertices</code></dt>
   * <dd>list of maps representing graph vertices where maps contain:</dd>
   * <dd><code>name</code>: name of application object (e.g. "Family", "Time Sheet Entry")</dd>
   * <dd><code>typeId</code>: internal appian object id (e.g. 178, 2152)</dd>
   * <dd><code>typeQnameLocalPart</code>: program-friendly TypedValue qualified local part (e.g. Family, ResourceTimeSheetEntry)</dd>
   * <dd><code>typeName</code>: program-friendly TypedValue name (e.g. Object_Family, Object_ResourceTimeSheetEntry)</dd>
   * <dd><code>id</code>: internal appian id (e.g. 323, 204)</dd>
   * <dd><code>uuid</code>: internal appian immutable id (e.g. "3::323", "_a-0006e54d-651b467e")</dd>
   * <dt><code>edges</code></dt>
   * <dd>list of maps representing graph edges where each map contains:</dd>
   * <dd><code>fromUuid</code>: uuid of source vertex (same values for <code>uuid</code> property above)</dd>
   * <dd><code>toUuid</code>: uuid of target vertex (same values for <code>uuid</code> property above)</dd>
   * </dl>
   * 
   * @param g graph
   * @return map of vertices and edges
   */
  public Map<String, Object> toJson(Graph g) {
    Set<Vertex> vertices = g.getVertices();
    Set<Edge> edges = g.getEdges();
    Set<TypedValue> tvs = Collections3.transformIntoNewLinkedHashSet(vertices, Vertex.idToTypedValue());
    Map<TypedValue, ApplicationAssociatedObject> appObjects = loader.getApplicationAssociatedObjectsAsMap(tvs);
    List<Map<String, Object>> verticesJson = Lists.newArrayList();
    for (Vertex v : vertices) {
      TypedValue idTv = v.getIdTv();
      ApplicationAssociatedObject appObject = appObjects.get(idTv);
      if (appObject == null)
        continue;
      long tvTypeId = (long)appObject.getType();
      Datatype dt = dataTypeProvider.getType(tvTypeId);
      verticesJson.add(toJson(v, dt, appObject));
    }

    List<Map<String, Object>> edgesJson = Lists.newArrayList();
    for (Edge edge : edges) {
      edgesJson.add(toJsonWithoutMetadata(edge));
    }
    Map<String, Object> m = Maps.newLinkedHashMap();
    m.put(PROP_VERTICES, verticesJson);
    m.put(PROP_EDGES, edgesJson);
    return m;
  }

  private Map<String, Object> toJson(Vertex v, Datatype dt, ApplicationAssociatedObject appObject) {
    Map<String, Object> m = toJsonWithoutMetadata(v);
    m.put(PROP_NAME, appObject.getName());
    m.put(PROP_TYPE_ID, dt.getId());
    m.put(PROP_TYPE_QNAME_LOCAL_PART, dt.getQualifiedName().getLocalPart());
    m.put(PROP_TYPE_NAME, dt.getName());
    return m;
  }

  /**
   * Renders the provided graph g in compact JSON format.
   * 
   * @param g graph
   * @return json
   */
  public String toRelationshipsJsonString(Graph g) {
    List<Map<String,Object>> l = toRelationshipsJson(g);
    String s = JsonArray.toString(l);
    return s;
  }

  /**
   * Renders the provided graph <code>g</code> as a list of map data structures to be serialized as JSON.
   * Each top-level json map represents a vertex in the graph where:
   * <dl>
   * <dt><code>vertex</code></dt>
   * <dd>map representing graph vertices where maps contain:</dd>
   * <dd><code>name</code>: name of application object (e.g. "Family", "Time Sheet Entry")</dd>
   * <dd><code>typeId</code>: internal appian object id (e.g. 178, 2152)</dd>
   * <dd><code>typeQnameLocalPart</code>: program-friendly TypedValue qualified local part (e.g. Family, ResourceTimeSheetEntry)</dd>
   * <dd><code>typeName</code>: program-friendly TypedValue name (e.g. Object_Family, Object_ResourceTimeSheetEntry)</dd>
   * <dd><code>id</code>: internal appian id (e.g. 323, 204)</dd>
   * <dd><code>uuid</code>: internal appian immutable id (e.g. "3::323", "_a-0006e54d-651b467e")</dd>
   * <dt><code>edges</code></dt>
   * <dd>list of maps representing graph edges where each map contains:</dd>
   * <dd><code>fromUuid</code>: uuid of source vertex (same values for <code>uuid</code> property above)</dd>
   * <dd><code>toUuid</code>: uuid of target vertex (same values for <code>uuid</code> property above)</dd>
   * </dl>
   * 
   * @param g graph
   * @return map of vertices and their edges (both incoming and outgoing)
   */
  public List<Map<String,Object>> toRelationshipsJson(Graph g) {
    Set<Vertex> vertices = g.getVertices();
    Set<TypedValue> tvs = Collections3.transformIntoNewLinkedHashSet(vertices, Vertex.idToTypedValue());
    Map<TypedValue, ApplicationAssociatedObject> appObjects = loader.getApplicationAssociatedObjectsAsMap(tvs);
    List<Map<String, Object>> relationshipList = Lists.newArrayList();

    for (Vertex v : vertices) {
      TypedValue idTv = v.getIdTv();
      ApplicationAssociatedObject appObject = appObjects.get(idTv);
      if (appObject == null)
        continue;
      VertexWithEdges vertexWithEdges = g.getVertexWithEdges(v.getId());
      Set<Edge> outgoing = vertexWithEdges.getOutgoing();
      Set<Edge> incoming = vertexWithEdges.getIncoming();

      List<Map<String, Object>> edgesJson = Lists.newArrayList();
      for (Edge edge : outgoing) {
        edgesJson.add(toJsonWithoutMetadata(edge));
      }
      for (Edge edge : incoming) {
        edgesJson.add(toJsonWithoutMetadata(edge));
      }
      Map<String, Object> m = Maps.newLinkedHashMap();
      Datatype dt = dataTypeProvider.getType((long) appObject.getType());
      
      m.put(PROP_VERTEX, toJson(v, dt, appObject));
      m.put(PROP_EDGES, edgesJson);
      relationshipList.add(m);
    }
    return relationshipList;
  }

  /**
   * Renders the provided graph g in compact JSON format without names and type metadata using the format produced by {@link #toJsonWithoutMetadata(Graph)}.
   * 
   * @param g graph
   * @return json
   */
  public String toJsonStringWithoutMetadata(Graph g) {
    Map<String, Object> m = toJsonWithoutMetadata(g);
    String s = JsonObject.toString(m);
    return s;
  }

  /**
   * Renders the provided graph g as a map data structure without names and type metadata.
   * 
   * <dl>
   * <dt><code>vertices</code></dt>
   * <dd>list of maps representing graph vertices where maps contain:</dd>
   * <dd><code>typeId</code>: internal appian object id (e.g. 178, 2152)</dd>
   * <dd><code>id</code>: internal appian id (e.g. 323, 204)</dd>
   * <dd><code>uuid</code>: internal appian immutable id (e.g. "3::323", "_a-0006e54d-651b467e")</dd>
   * <dt><code>edges</code></dt>
   * <dd>list of maps representing graph edges where each map contains:</dd>
   * <dd><code>fromUuid</code>: uuid of source vertex (same values for <code>uuid</code> property above)</dd>
   * <dd><code>toUuid</code>: uuid of target vertex (same values for <code>uuid</code> property above)</dd>
   * </dl>
   * 
   * @param g graph
   * @return map of vertices and edges
   */
  public Map<String, Object> toJsonWithoutMetadata(Graph g) {
    Set<Vertex> vertices = g.getVertices();
    Set<Edge> edges = g.getEdges();
    List<Map<String, Object>> verticesJson = Lists.newArrayList();
    for (Vertex v : vertices) {
      verticesJson.add(toJsonWithoutMetadata(v));
    }

    List<Map<String, Object>> edgesJson = Lists.newArrayList();
    for (Edge edge : edges) {
      edgesJson.add(toJsonWithoutMetadata(edge));
    }
    Map<String, Object> m = Maps.newLinkedHashMap();
    m.put(PROP_VERTICES, verticesJson);
    m.put(PROP_EDGES, edgesJson);
    return m;
  }

  private Map<String, Object> toJsonWithoutMetadata(Vertex v) {
    Id id = v.getId();
    Map<String, Object> m = Maps.newLinkedHashMap();
    m.put(PROP_TYPE_ID, id.getTypeId());
    m.put(PROP_ID, id.getId());
    m.put(PROP_UUID, id.getUuid());
    return m;
  }

  private Map<String, Object> toJsonWithoutMetadata(Edge e) {
    Vertex from = e.getFrom();
    Vertex to = e.getTo();
    Map<String, Object> m = Maps.newLinkedHashMap();
    m.put(PROP_FROM_UUID, from.getId().getUuid());
    m.put(PROP_TO_UUID, to.getId().getUuid());
    return m;
  }
}
