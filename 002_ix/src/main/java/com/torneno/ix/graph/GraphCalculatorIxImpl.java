/*
 * Builds a graph of relationships between design objects by running an analysis export over
 * applications, using one administrator service context obtained at construction. getRelationships
 * resolves the given id to a UUID, builds the graph for the applications the application service
 * lists via getFullGraph, and returns the vertex for that object. getFullGraph collects those
 * application ids and hands them to getGraph. getGraph queues the ids on an ExportAnalysisDriver,
 * runs the transport, rejects any requested application that failed, and asks the driver for the
 * graph. The other lookup methods throw UnsupportedOperationException.
 */
package com.torneno.ix.graph;

import com.torneno.ix.ExportAnalysisDriver;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.TransportException;
import com.torneno.ix.Type;
import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.ix.analysis.index.ObjectImpacts;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.services.spring.ServiceContextProviderStaticImpl;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Computes relationships by exporting all applications with an administrator ServiceContext and building the full graph.
 */
@Deprecated
public class GraphCalculatorIxImpl implements GraphCalculator {
  /**
   * Built around the administrator context from the constructor; getRelationships, getFullGraph
   * and getGraph all take their context from this provider.
   */
  private final ServiceContextProvider scProvider;

  public GraphCalculatorIxImpl() {
    ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
    this.scProvider = new ServiceContextProviderStaticImpl(adminSc);
  }

  @Override
  public VertexWithEdges getRelationships(TypedValue id) {
    BinderFacade bf = new BinderFacade(scProvider);
    Object uuid;
    try {
      // A failed resolution is rethrown as IllegalArgumentException, so callers see a bad argument
      // rather than a binding error.
      uuid = bf.getUuidFromId(id);
    } catch (UnresolvedException ure) {
      throw new IllegalArgumentException(ure);
    }

    // The lookup key combines the instance type, the raw value and the resolved uuid.
    Id targetId = Id.id(id.getInstanceType(), id.getValue(), uuid);

    // Get full graph
    Graph g = getFullGraph();
    VertexWithEdges v = g.getVertexWithEdges(targetId);
    // A null vertex means the object was not found in the graph built from the exported
    // applications.
    if (v == null) {
      throw new UnsupportedOperationException("The target item " + id + " must be part of an application.");
    }
    return v;
  }

  @Override
  public VertexWithEdges getRelationshipsByUuid(Long typeId, Object uuid) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Edge> getDirectDependencies(Iterable<TypedValue> targetObjects) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Edge> getDirectDependencies(Iterable<TypedValue> targetObjects, Iterable<Long> dependencyTypesToInclude) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Edge> getDirectImpacts(Iterable<TypedValue> targetObjects) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Edge> getDirectImpacts(Iterable<TypedValue> targetObjects, Iterable<Long> impactTypesToInclude) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Edge> getImpactEdges(Map<TypedUuid, ObjectImpacts> impacts){
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Edge> getDependenciesEdges(Map<TypedUuid, ObjectDependencies> dependencies){
    throw new UnsupportedOperationException();
  }

  @VisibleForTesting
  Graph getFullGraph() {
    ApplicationService as = ServiceLocator.getApplicationService(scProvider.get());
    ResultPage rp = as.getApplicationsPaging(0, -1, Application.COLUMN_NAME, Constants.SORT_ORDER_ASCENDING, true);
    Application[] availableApps = (Application[]) rp.getResults();

    // A linked set drops duplicate ids while keeping the order of the result page, which is sorted
    // by name ascending.
    Set<Long> appIds = Sets.newLinkedHashSet();
    for (Application availableApp : availableApps) {
      appIds.add(availableApp.getId());
    }

    return getGraph(appIds);
  }

  @Override
  public Graph getGraph(Set<Long> appIds) {
    // An empty set passes this check, but a single null id stops the call with
    // IllegalArgumentException before any export starts.
    Preconditions.checkArgument(Iterables.all(appIds, Predicates.notNull()), "all app ids must be non-null");

    // Export the selected apps
    ServiceContext sc = scProvider.get();
    ExportDriver driver = new ExportAnalysisDriver(sc);
    LocalIdMap remaining = driver.getRemaining();
    // The ids must be added to the driver's remaining map before runTransport, since that map is
    // what the export starts from.
    remaining.get(Type.APPLICATION).addAll(appIds);
    runTransport(driver);

    // Manually check for failed applications
    Map<Long, TransportException> failed = driver.getFailed().get(Type.APPLICATION);
    // Only failures for the requested ids abort the call; failures recorded for other applications
    // are ignored.
    Set<Long> failedAppIds = Sets.intersection(failed.keySet(), appIds);
    if (!failedAppIds.isEmpty()) {
      throw new IllegalArgumentException("The following app ids are invalid: " + failedAppIds);
    }

    // Get the graph
    return driver.buildGraph();
  }

  /**
   * Turns any exception from the transport into an unchecked one. Runtime exceptions pass through
   * unchanged, AppianException is wrapped in AppianRuntimeException, and anything else is wrapped
   * in IllegalStateException. RuntimeException is caught first so that the general Exception
   * handler does not wrap it.
   */
  private void runTransport(ExportDriver exportDriver) {
    try {
      exportDriver.runTransport();
    } catch (RuntimeException e) {
      throw e;
    } catch (AppianException e) {
      throw new AppianRuntimeException(e);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

}
