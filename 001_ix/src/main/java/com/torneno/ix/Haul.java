package com.torneno.ix;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.BeanBinder;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Haul<I, U> {
  protected Haul() {
  }

  public abstract LocaleString getName();

  /**
   * Initializes this instance with data from the local server. Implementations should replace all
   * embedded references by local ID with globally unique identifiers when creating instances of
   * the target servers. For example, exporting a group should store the UUID of the creator, not
   * the local ID, as each server will have its own local ID for that user but the UUID will be
   * common. UUID information is used to validate the haul against the target server.
   * 
   * @param manager The Appian service manager for the current server.
   * @param sc The service context to use for server API calls.
   * @param id The ID of the local object to initialize this instance from.
   * @param uuid The globally unique identifier corresponding to the given local ID in this export.
   * @param bindings The (partial) mapping from local IDs to global IDs that has been built up so
   *        far during the export operation. Call {@link ExportBindingMap#bind}() to retrieve
   *        that mapping.
   * @throws AppianException If anything goes wrong reading the requested object.
   */
  protected abstract void populate(ServiceManager manager, ServiceContext sc, I id, U uuid, ExportDriver bindings)
      throws AppianException;

  /**
   * Replaces the local IDs referenced by this haul with their globally unique identifiers,
   * recording any binder diagnostics against this object.
   */
  protected void bindIds(ServiceContext sc, I id, U uuid, ExportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    List<Diagnostic> diagnosticsForBinder = getDiagnosticsListForBinder(diagnostics, Type.get(this), id, uuid);
    BeanBinder.bindLocalIdsToUuids(this, bindings, sc, diagnosticsForBinder);
  }

  public void writeResources(ServiceManager manager, ServiceContext sc, I id, U uuid, ExportDriver driver) throws AppianException {
    // Default is to export nothing
  }

  /**
   * Conduct any validation necessary to ensure that this Haul should be created in the import
   * destination.
   *
   * @throws AppianException If this Haul should not be created in the import source.
   */
  protected void validateForCreate(ServiceManager manager, ServiceContext sc, U uuid, Diagnostics diagnostics) throws AppianException {
    // Default is no validation
  }

  /**
   * Conduct any validation necessary to ensure that this Haul should be be used to update an
   * existing object in the import destination.
   *
   * @throws AppianException If this Haul should not be created in the import destination.
   */
  protected void validateForUpdate(ServiceManager manager, ServiceContext sc, U uuid, I id, Diagnostics diagnostics) throws AppianException {
    // Default is no validation
  }

  /**
   * Stores the data for this object on an import destination.
   *
   * @param sc The service context to use for server API calls.
   * @param uuid The globally unique identifier corresponding to this local object.
   * @param driver The (partial) mapping from global IDs to local IDs that has been built up
   *        so far during the import operation. Call {@link ImportBindingMap#find} () to retrieve
   *        that mapping.
   * @return The ID of the object created.
   * @throws AppianException If anything goes wrong during creation. Note that if the import
   *         references objects that do not yet exist, it may be required to not throw exceptions
   *         for missing data during this process and instead update those objects during
   *         completion when the object dependencies exist.
   */
  protected abstract I create(ServiceManager manager, ServiceContext sc, U uuid, ImportDriver driver) throws AppianException;

  /**
   * Replace the state of the underlying object on an import destinaton with the state of this Haul.
   *
   * @param sc The service context to use for server API calls.
   * @param id The ID of the object on the import destination to update.
   * @param uuid The globally unique identifier corresponding to this local object.
   * @param driver The (partial) mapping from global IDs to local IDs that has been built up
   *        so far during the import operation. Call {@link ImportBindingMap#find} () to retrieve
   *        that mapping.
   * @return The updated identifier. Typically this is the same as the initial id but occasionally, the entity
   *         must be re-created and the id from the update is different.
   * @throws AppianException If anything goes wrong during update. Note that if the import
   *         references objects that do not yet exist, it may be required to not throw exceptions
   *         for missing data during this process and instead update those objects during
   *         completion when the object dependencies exist.
   */
  protected abstract I update(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) throws AppianException;

  /**
   * Update an object that was imported using {@link #create(ServiceManager, ServiceContext, Object, ImportDriver)}, but some
   * information in the request was discarded because it could not be seen by the server at the time, or was unknown.
   * <em>This information is ammended automatically from referenced instances after the entire set of objects have
   * been imported.</em>
   * 
   * @param sc The service context to use for server API calls.
   * @param id The ID of the object on the import destination to update.
   * @param uuid The globally unique identifier corresponding to this local object.
   * @param driver The (partial) mapping from global IDs to local IDs that has been built up
   *        so far during the import operation. Call {@link ImportBindingMap#find} () to retrieve
   *        that mapping.
   * @throws AppianException If anything goes wrong while completing the object.
   */
  protected void updateIncomplete(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) throws AppianException {
    update(manager, sc, uuid, id, driver);
  }

  /**
   * Resolves any remaining issues with an object that was imported using
   * {@link #create(ServiceManager, ServiceContext, Object, ImportDriver)} but could not be completed during creation because some information in the request was
   * discarded because it could not be seen by the server at the time, or was unknown.
   * <em>This information is ammended automatically from referenced instances after the entire set of objects have
   * been imported.</em>
   * 
   * @param sc The service context to use for server API calls.
   * @param id The ID of the object on the import destination to update.
   * @param uuid The globally unique identifier corresponding to this local object.
   * @param driver The (partial) mapping from global IDs to local IDs that has been built up
   *        so far during the import operation. Call {@link ImportBindingMap#find} () to retrieve
   *        that mapping.
   * @throws AppianException If anything goes wrong while completing the object.
   */
  protected void complete(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) throws AppianException {
  }

  protected void findIds(ServiceContext sc, U uuid, I id, ImportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    List<Diagnostic> diagnosticsForBinder = getDiagnosticsListForBinder(diagnostics, Type.get(this), uuid, id);
    BeanBinder.bindUuidsToLocalIds(this, bindings, sc, diagnosticsForBinder);
  }

  protected final List<Diagnostic> getDiagnosticsListForBinder(final Diagnostics diagnostics, final Type<?,?,?> type, final Object sourceId, final Object destinationId) {
    return new ArrayList<Diagnostic>() {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean add(Diagnostic e) {
        save(e);
        return super.add(e);
      }

      @Override
      public boolean addAll(Collection<? extends Diagnostic> c) {
        for (Diagnostic e : c) {
          save(e);
        }
        return super.addAll(c);
      }

      @Override
      public void add(int index, Diagnostic element) {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean addAll(int index, Collection<? extends Diagnostic> c) {
        throw new UnsupportedOperationException();
      }

      private void save(Diagnostic d) {
        diagnostics.add(type, sourceId, destinationId, d);
      }
    };
  }

  protected I createTemporary(ServiceManager manager, ServiceContext sc, U uuid, ImportDriver bindings) throws AppianException {
    return null;
  }

  protected void updateIncompleteTemporary(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) throws AppianException {
  }

  protected void cleanupTemporary(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) throws AppianException {
  }
}
