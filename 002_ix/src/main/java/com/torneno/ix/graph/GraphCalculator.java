package com.torneno.ix.graph;

import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.ix.analysis.index.ObjectImpacts;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Map;
import java.util.Set;

/**
 * Defines query functions over a Dependency Graph. A graph can be a graph
 * describing relationships <em>only</em> between the objects in a single
 * package, or across packages.
 * 
 * The implementation of a graph calculator may cache intermediary and result
 * data.
 * 
 */
public interface GraphCalculator {

	/**
	 * Get the incoming and outgoing edges of a vertex, and the vertex itself.
	 * 
	 * @param vertex
	 *            TypedValue id of the vertex.
	 * @return {@link VertexWithEdges}, or null if the graph does not contain
	 * this vertex.
	 */
	VertexWithEdges getRelationships(TypedValue vertex);

	/**
	 * Get the incoming and outgoing edges of a vertex, and the vertex itself.
	 * 
	 * @param sourceTypeId
	 *            type id of the object
	 * @param uuid
	 *            uuid of object
	 * @return {@link VertexWithEdges}, or null if the graph does not contain
	 * this vertex.
	 */
	VertexWithEdges getRelationshipsByUuid(Long sourceTypeId, Object uuid);

	/**
	 * 
	 * Get first degree (non-transitive) dependencies of vertices.
	 * 
	 * @param vertices
	 *            List of vertices, given as {@code TypedValue}
	 * @return set of dependency edges of the given vertices
	 */
	Set<Edge> getDirectDependencies(Iterable<TypedValue> vertices);

	/**
	 * 
	 * Get first degree (non-transitive) dependencies of vertices.
	 * 
	 * @param vertices
	 *            List of vertices, given as {@code TypedValue}
	 * @param typeIds
	 *            List of typeIds whose objects may count in the dependencies
	 * @return set of dependency edges of the given vertices
	 */
	Set<Edge> getDirectDependencies(Iterable<TypedValue> vertices, Iterable<Long> typeIds);

	/**
	 * Get the parent objects of dependencies whose type and uuid are in the
	 * list
	 * 
	 * @param ids
	 *            TypedValue id's of objects, given as {@code TypedValue}
	 * @return set of direct parent objects that depend on the specified objects
	 */
	Set<Edge> getDirectImpacts(Iterable<TypedValue> ids);

	/**
	 * Get the parent objects of dependencies whose type and uuid are in the
	 * list
	 * 
	 * @param ids
	 *            TypedValue id's of objects, given as {@code TypedValue}
	 * @param typeIds
	 *            List of typeIds whose objects may count in the dependencies
	 * @return set of direct parent objects that depend on the specified objects
	 */
	Set<Edge> getDirectImpacts(Iterable<TypedValue> ids, Iterable<Long> typeIds);

	/**
	 * Returns filtered component model graph of the GraphCalculator, contains
	 * only vertices of object types in {@code vertexTypeIds}, and the edges
	 * with endpoints in the filtered vertices list.
	 * 
	 * @param vertexTypeIds
	 *            only vertices whose type id's are in this set are included.
	 * @return filtered component model graph
	 */
	Graph getGraph(Set<Long> vertexTypeIds);

	/**
	 * Convert a map of object impacts into a set of edges.
	 * 
	 * @param impacts
	 */

	Set<Edge> getImpactEdges(Map<TypedUuid, ObjectImpacts> impacts);

	/**
	 * Convert a map of object dependencies into a set of edges.
	 * 
	 * @param dependencies
	 */

	Set<Edge> getDependenciesEdges(Map<TypedUuid, ObjectDependencies> dependencies);

}
