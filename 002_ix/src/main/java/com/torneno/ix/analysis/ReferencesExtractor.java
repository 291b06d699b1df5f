/*
 * Wraps an ExtractReferencesDriver that finds references among a fixed set of target objects and
 * exposes its results as a graph, as failures and as diagnostics. Callers collect targets and the
 * self-reference flag in a Builder, build once, call execute to run the driver's transport, and
 * only then read getGraph. getFailed, getFailedLogString and getDiagnostics all read that same
 * driver's state.
 */
package com.torneno.ix.analysis;

import com.torneno.ix.AbstractLocalIdMapTypeMap;
import com.torneno.ix.ExtractReferencesDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.TransportException;
import com.torneno.ix.Type;
import com.torneno.ix.binding.AbstractBinder;
import com.torneno.ix.data.ObjectData;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.graph.Graph;
import com.torneno.services.ServiceContextFactory;

import java.util.ArrayList;
import java.util.List;

public final class ReferencesExtractor {
  private final ExtractReferencesDriver driver;
  private final boolean includeSelfReferences;

  private ReferencesExtractor(Builder b) {
    // The driver always runs under the administrator service context, with the VALID_ONLY cache
    // configuration and Type.ALL_TYPES; only the targets and the self-reference flag come from the
    // builder.
    driver = new ExtractReferencesDriver(ServiceContextFactory.getAdministratorServiceContext(),
        AbstractBinder.CacheConfig.VALID_ONLY, Type.ALL_TYPES);
    driver.addTargetObjects(b.targetObjects);
    // The tracking level is set to WARN before any run, and getDiagnostics returns this same
    // Diagnostics object.
    driver.getDiagnostics().setTrackingLevel(Diagnostic.Level.WARN);
    includeSelfReferences = b.includeSelfReferences;
  }

  /**
   * Run analysis.
   */
  public void execute() {
    try {
      driver.runTransport();
    } catch (Exception e) {
      // Any checked or runtime exception from the transport is rethrown unchecked, with the
      // driver's string form in the message and the original exception kept as the cause.
      throw new IllegalStateException("Error running IX analysis: driver=" + driver, e);
    }
  }

  public String getFailedLogString(boolean includeStackTraces) {
    return driver.getFailedLogString(includeStackTraces);
  }

  public AbstractLocalIdMapTypeMap<TransportException> getFailed() {
    return driver.getFailed();
  }

  public Diagnostics getDiagnostics() {
    return driver.getDiagnostics();
  }

  /**
   * Call only AFTER {@link #execute()}
   */
  public Graph getGraph() {
    // The graph is built from the driver's state after execute; the self-reference flag copied
    // from the builder is passed through unchanged and defaults to false.
    return driver.buildGraphWithValidReferencesOnlyWithStringUuids(includeSelfReferences);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unused")
  public static final class Builder {
    private final List<ObjectData<Haul<Object, Object>, Object, Object, Object, Object>> targetObjects = new ArrayList<>();
    private boolean includeSelfReferences;

    private Builder() {
    }

    @SuppressWarnings("unchecked")
    public <H extends Haul<I, U>, I, U> Builder add(Type<H, I, U> type, I id, U uuid,  Long objectTypeId, Object object, Object roleMap) {
      return add(new ObjectData<H, I, U, Object, Object>(type, id, uuid, objectTypeId, object, roleMap));
    }

    @SuppressWarnings("unchecked")
    public <H extends Haul<I, U>, I, U> Builder add(ObjectData<H, I, U, Object, Object> data) {
      @SuppressWarnings("rawtypes")
      ObjectData<Haul<Object, Object>, Object, Object, Object, Object> objectData = (ObjectData) data;
      targetObjects.add(objectData);
      return this;
    }

    /**
     * Whether or not to include references from an object to itself. Defaults to false.
     */
    public Builder includeSelfReferences(boolean includeSelfReferences) {
      this.includeSelfReferences = includeSelfReferences;
      return this;
    }

    public ReferencesExtractor build() {
      return new ReferencesExtractor(this);
    }
  }
}
