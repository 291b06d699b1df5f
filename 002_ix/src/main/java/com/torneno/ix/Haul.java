package com.torneno.ix;

import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.BeanBinder;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.xml.sax.ContentHandler;

/**
 * A class whose state can be transported between Appian systems. A
 * subclass may hold references to instances of other haul classes.
 *
 * @param <I> Local identifier for this Haul class.
 * @param <U> UUID for this Haul class.
 */
@XmlType(propOrder = {})
public abstract class Haul<I, U> {
  private ParameterizedImportProperties importProperties;

  protected Haul() {}

  /**
   * @return The name of this Haul.
   */
  @XmlTransient
  public abstract LocaleString getName();

  @SuppressWarnings("unchecked")
  /**
   * @param id     Local identifier for this typed Haul.
   * @param uuid   UUID for this typed Haul.
   * @return Typed identifier of this Haul, combining its type, local
   *       identifier and uuid.
   */
  public <H extends Haul<I, U>> TypedId<H, I, U> getTypedId(I id, U uuid) {
    return new TypedId<H, I, U>((Type<H, I, U>) Type.get(this), id, uuid);
  }

  /**
   * Populates this Haul with the state to export.
   *
   * @param manager  Interface to platform objects and services.
   * @param sc       Service context.
   * @param id       Local identifier for this Haul.
   * @param uuid     UUID for this Haul.
   * @param driver   Driver for the Haul export.
   * @throws AppianException If the state cannot be read.
   */
  protected abstract void populate(ServiceManager manager, ServiceContext sc, I id, U uuid, ExportDriver driver) throws AppianException;

  /**
   * Replaces the local identifiers referenced by this Haul with their
   * UUIDs, as happens during an export. See {@link BeanBinder} for details.
   *
   * @param sc          Service context.
   * @param id       Local identifier for this Haul.
   * @param uuid     UUID for this Haul.
   * @param bindings    Object that stores relationships between Hauls.
   * @param diagnostics Collects the diagnostics of the binding.
   * @throws AppianException If the binding fails.
   */
  protected void bindIds(ServiceContext sc, I id, U uuid, ExportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    TypedId<?, I, U> thisId = getTypedId(id, uuid);
    ReferenceContext ctx = ReferenceContext.refCtxBuilder(thisId).build();
    Type type = Type.get(this);
    List<Diagnostic> diagnosticsForBinder = getDiagnosticsListForBinder(diagnostics, type, id, uuid);
    BeanBinder.bindLocalIdsToUuids(this, ctx, bindings, sc, diagnosticsForBinder);
  }

  /**
   * Collects the references to the objects this Haul depends on.
   *
   * @param sc          Service context.
   * @param id       Local identifier for this Haul.
   * @param uuid     UUID for this Haul.
   * @param references Receives the found references.
   * @param diagnostics Collects the diagnostics of the extraction.
   * @throws AppianException If the extraction fails.
   */
  protected void extractReferences(ServiceContext sc, I id, U uuid, List<ObjectReference> references, Diagnostics diagnostics)
      throws AppianException {
    TypedId<?, I, U> thisId = getTypedId(id, uuid);
    ReferenceContext md = ReferenceContext.refCtxBuilder(thisId).build();
    Type type = Type.get(this);
    List<Diagnostic> diagnosticsForBinder = getDiagnosticsListForBinder(diagnostics, type, id, uuid);
    ExtractReferencesContext ctx = new ExtractReferencesContext(sc, references, diagnosticsForBinder);
    BeanBinder.extractReferences(this, md, ctx);
  }

  /**
   * Hook to allow sub hauls to export resources along side of a haul.
   * @param manager the <code>serviceManager</code> if needed
   * @param sc the <code>serviceContext</code> if needed
   * @param id of the haul
   * @param uuid of the haul
   * @param driver of the haul
   * @throws AppianException things that came up while writing resources
   */
  public void writeResources(ServiceManager manager, ServiceContext sc, I id, U uuid, ExportDriver driver) throws AppianException {}

  /**
   * Utility method used to get {@link ParameterizedExportProperties}
   * for this object.
   *
   * @return The export properties, or empty if there are none.
   */
  public Optional<ParameterizedExportProperties> getParameterizedExportProperties() {
    return Optional.empty();
  }

  /**
   * Sets the properties specific to the import of this object.
   */
  public final void setParameterizedImportProperties(ParameterizedImportProperties importProperties) {
    this.importProperties = importProperties;
  }

  /**
   * Utility method to retrieve import properties for this object.
   *
   * @return The import properties as set during import.
   */
  protected final Optional<ParameterizedImportProperties> getParameterizedImportProperties() {
    return Optional.ofNullable(importProperties);
  }

  /**
   * Called before {@link #create(ServiceManager, ServiceContext, Object, ImportDriver)} in the first pass of an import.
   *
   * @see ImportConsumer
   */
  protected void validateForCreate(ServiceManager manager, ServiceContext sc, U uuid, Diagnostics diagnostics)
      throws AppianException {}

  /**
   * Allows template methods to decide to skip invoking {@link #update(ServiceManager, ServiceContext, Object, Object, ImportDriver)}
   * 
   * @return true if the update method should be given a chance to run otherwise
   *         false.
   */
  protected boolean requiresUpdate(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) {
    return true;
  }

  /**
   * Called before {@link #update(ServiceManager, ServiceContext, Object, Object, ImportDriver)} in the first pass
   * of an import.
   *
   * @see ImportConsumer
   */
  protected void validateForUpdate(ServiceManager manager, ServiceContext sc, U uuid, I id, Diagnostics diagnostics)
      throws AppianException {}

  /**
   * Perform the create step of an import.
   *
   * @return The local id of the created resource.
   */
  protected abstract I create(ServiceManager manager, ServiceContext sc, U uuid, ImportDriver driver) throws AppianException;

  /**
   * Perform the update step of an import.
   *
   * @return  The id given when the resource was updated.
   */
  protected abstract I update(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) throws AppianException;

  /**
   * Updates an object that was imported with some references nulled-out, in the final pass of an import.
   * 
   * @see ImportConsumer
   */
  protected void updateIncomplete(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) throws AppianException {
    update(manager, sc, uuid, id, driver);
  }

  /**
   * Finishes the import of this object after all objects have been imported.
   * 
   * @see ImportConsumer
   */
  protected void complete(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) throws AppianException {}

  /**
   * Callback mechanism for finding local identifier bindings for UUID identifiers that may exist in a system. See
   * {@link BeanBinder} for details.
   * 
   * @param id The id of this Haul, if any, local to the target environment.
   */
  protected void findIds(ServiceContext sc, U uuid, I id, ImportBindingMap bindings, Diagnostics diagnostics) throws AppianException {
    TypedId<?, I, U> thisId = getTypedId(id, uuid);
    ReferenceContext ctx = ReferenceContext.refCtxBuilder(thisId).build();
    Type type = Type.get(this);
    List<Diagnostic> diagnosticsForBinder = getDiagnosticsListForBinder(diagnostics, type, uuid, id);
    BeanBinder.bindUuidsToLocalIds(this, ctx, bindings, sc, diagnosticsForBinder);
  }

  /**
   * Returns a list that also saves every diagnostic added with add or addAll into the given Diagnostics, with
   * the associated sourceId and destinationId.
   *
   * @return The list as described.
   */
  protected final List<Diagnostic> getDiagnosticsListForBinder(Diagnostics diagnostics, final Type<?, ?, ?> type,
      final Object sourceId, final Object destinationId) {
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
        diagnostics.addPackageDiagnostic(type, sourceId, destinationId, d);
      }
    };
  }

  /**
   * Creates a temporary resource for this Haul.
   * 
   * @return the new id, if any to be used in the next transport method.
   */
  protected I createTemporary(ServiceManager manager, ServiceContext sc, U uuid, ImportDriver driver) throws AppianException {
    return null;
  }

  /**
   * @see #createTemporary(ServiceManager, ServiceContext, Object, ImportDriver)
   */
  protected I updateTemporary(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) throws AppianException {
    return id;
  }

  /**
   * @see #createTemporary(ServiceManager, ServiceContext, Object, ImportDriver)
   * 
   * @see ImportConsumer
   */
  protected void updateIncompleteTemporary(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) throws AppianException {}

  /**
   * Indicates to the haul that the temporary resource should be cleaned up.
   * 
   * @see #createTemporary(ServiceManager, ServiceContext, Object, ImportDriver)
   * 
   * @see ImportConsumer
   */
  protected void cleanupTemporary(ServiceManager manager, ServiceContext sc, U uuid, I id, ImportDriver driver) throws AppianException {}

  public ContentHandler createCustomContentHandler(OutputStream os) throws IOException {
    return null;
  }

  public void destroyCustomContentHandler(ContentHandler handler) throws IOException {}
}
