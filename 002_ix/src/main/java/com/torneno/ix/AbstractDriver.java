/*
 * Imports data into a target environment and reports on the run. runTransport calls initialize,
 * then transportAll inside the audit log's IMPORT location, then complete. Subclasses choose the
 * Transport for each Type through createInstance, and iteration walks Type.ALL_TYPES in order.
 * Subclasses also keep the remaining, unresolved, resolved, transported and failed bookkeeping.
 * The reporting methods combine the transported and failed maps with the Diagnostics and the
 * HaulDataCache to print summaries, failure logs and traces.
 */
package com.torneno.ix;

import com.torneno.ix.data.HaulDataCache;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.diagnostics.PackageObjectDiagnostic;
import com.torneno.ix.diagnostics.PackageObjectIdentifier;
import com.torneno.ix.diagnostics.TargetObjectDiagnostic;
import com.torneno.ix.diagnostics.TargetObjectIdentifier;
import com.torneno.security.changelog.AuditLogLocationService;
import com.torneno.util.BundleUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Abstract base class for all objects that import data into a target environment.
 */
public abstract class AbstractDriver<T extends Transport<?, ?, ?>> extends TransportDriver<T> implements TypeMap<T> {
  /**
   * Sends the map's creation callback back to the driver's createInstance, so the subclass decides
   * which Transport each Type gets; get() reads through this map.
   */
  private final AbstractTypeMap<T> transportMap = new AbstractTypeMap<T>() {
    protected <H extends Haul<I, U>, I, U> T createInstance(Type<H, I, U> type) {
      return AbstractDriver.this.createInstance(type);
    }   
  };
  
  /**
   * Each driver owns one cache, and getHaulDataCache exposes it; outputSuccessful reads its locked
   * dependent objects to keep them out of the success count and listing.
   */
  private final HaulDataCache haulDataCache = new HaulDataCache();

  protected AbstractDriver() { }
  
  public HaulDataCache getHaulDataCache() {
    return haulDataCache;
  }

  /**
   * Creates an instance of {@link Transport} for a given {@link Type}.
   * 
   * @param type The {@link Type} of the {@link Transport} instance to be created
   * @return A new {@link Transport} instance of the given {@link Type}
   */
  protected abstract <H extends Haul<I, U>, I, U> T createInstance(Type<H, I, U> type);

  /**
   * Hook that runTransport calls before transportAll; an exception here ends the run before
   * transportAll is called.
   */
  protected void initialize() throws Exception { 
  }

  /**
   * Hook that runTransport calls after transportAll returns; it is skipped when transportAll
   * throws, because runTransport has no finally block.
   */
  protected void complete() throws Exception { 
  }
  
  /**
   * runTransport does not call this, so releasing resources is left to whoever holds the driver.
   */
  public void dispose() throws Exception { 
  }
  
  /**
   * Imports data into the target environment.
   * @throws Exception if the transport couldn't complete.
   */
  public final void runTransport() throws Exception {
    initialize();
    // Runs transportAll inside the IMPORT audit location, so audit entries made during the
    // transport carry that location.
    AuditLogLocationService.runWithLocation(AuditLogLocationService.Location.IMPORT, () -> transportAll());
    complete();
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public <H extends Haul<I, U>, I, U> T get(Type<H, I, U> type) {
    // Returns whatever transportMap yields for the type, which comes from this driver's
    // createInstance.
    return transportMap.get(type);
  }
  
  @Override
  public Iterator<T> iterator() {
    return new Iterator<T>() {
      // Each next() passes the next Type to get(), so iteration gives one Transport per entry of
      // Type.ALL_TYPES, in that order.
      private final Iterator<Type<?, ?, ?>> typeIterator = Type.ALL_TYPES.iterator(); 
      
      @Override
      public boolean hasNext() {
        return typeIterator.hasNext();
      }

      @Override
      public T next() {
        return get(typeIterator.next());
      }

      @Override
      public void remove() {
        // Removal is refused because the sequence is fixed by Type.ALL_TYPES, not by a collection
        // held here.
        throw new UnsupportedOperationException();
      }
    };
  }  

  /**
   * Returns tracking information about the Haul instances not yet requested.
   * 
   * @return A {@link TypeMap} of {@link Set} instances where each {@link Set} provides tracking
   * information for the instances for the corresponding {@link Type} not yet requested. 
   */
  protected abstract AbstractCollectionTypeMap<? extends Set<?>> getRemaining();

  /**
   * Returns tracking information about unresolved instances of unique identifiers.
   * 
   * @return A {@link TypeMap} of {@link Set} instances where each {@link Set} provides tracking
   * information for the instances for the corresponding {@link Type} not yet resolved.
   */
  protected abstract AbstractCollectionTypeMap<? extends Set<?>> getUnresolved();

  /**
   * Returns resolution information for all resolved (retrieved) instances.
   * 
   * @return A {@link TypeMap} of {@link Map} instances where each {@link Map} provides resolution
   * information for resolved instances of unique identifiers of the instances for the 
   * corresponding {@link Type}
   */
  protected abstract AbstractMapTypeMap<? extends Map<?, ?>> getResolved();
  
  /**
   * Returns receipts for all instances transported to the target environment.
   * 
   * @return A {@link TypeMap} of {@link Map} instances where each {@link Map} is a
   * receipt of transported instances for the corresponding {@link Type} in the {@link TypeMap}
   */
  protected abstract AbstractMapTypeMap<? extends Map<?, ?>> getTransported();

  /**
   * Returns receipts for all instances not transported to the target environment due to error.
   * 
   * @return A {@link TypeMap} of {@link Map} instances where each {@link Map} is a
   * receipt of instances failed transport for the corresponding {@link Type} in the {@link TypeMap}
   */
  public abstract AbstractMapTypeMap<? extends Map<?, ? extends TransportException>> getFailed();
  
  public String getFailedLogString(boolean includeStackTraces) {
    // Returns an empty string when the failed map reports itself empty, so callers can test the
    // result before logging it.
    if (getFailed().isEmpty()) {
      return "";
    }
    
    StringBuilder sb = new StringBuilder();
    // Writes one line per failure, grouped by Type.ALL_TYPES order. For a key K this is "K: " plus
    // either the exception's toString or its full stack trace, then a newline.
    for (Type<?, ?, ?> type: Type.ALL_TYPES) {
      for (Map.Entry<?, ? extends TransportException> e: getFailed().get(type).entrySet()) {
        sb.append(e.getKey()).append(": ");
        if (includeStackTraces) {
          sb.append(Throwables.getStackTraceAsString(e.getValue()));
        }
        else {
          sb.append(e.getValue());
        }

        sb.append("\n");
      }
    }

    return sb.toString();
  }
  
  /**
   * Outputs a result of the transport to the given {@link PrintStream}.
   * @param targetLocale The {@link Locale} used to get diagnostics messages from {@link Diagnostic}s and schema 
   * updates.
   * @param out The {@link PrintStream} where the summary is printed.
   */
  public void outputTransportSummary(Locale targetLocale, PrintStream out) {
    // Prints four sections in this order: errors, warnings, schema updates, successful objects.
    // Each section appears only when its count is above zero and ends with a blank line.
    Diagnostics diagnostics = getDiagnostics();
    outputErrors(diagnostics, targetLocale, out);
    outputWarnings(diagnostics, targetLocale, out);
    outputSchemaUpdates(diagnostics, targetLocale, out);
    outputSuccessful(targetLocale, out);
  }
  
  
  private void outputErrors(Diagnostics diagnostics, Locale targetLocale, PrintStream out) {
    Diagnostics.Errors errors = diagnostics.getErrors();
    List<PackageObjectDiagnostic> primaryPackageErrors = errors.getPrimary();
    List<TargetObjectDiagnostic> targetErrors= errors.getNotInPackage();
    List<Diagnostic> noObjectAssociatedErrors = errors.getNoObjectAssociated();
    
    // The primary title counts three lists together: package errors, target objects not in the
    // package, and errors with no object.
    int totalPrimarySize = primaryPackageErrors.size() + targetErrors.size() + noObjectAssociatedErrors.size();
    if (totalPrimarySize > 0) {
      String title = getPrimaryErrorsTitleInTransportSummary(targetLocale, totalPrimarySize);
      out.println(title);

      outputPackageDiagnostics(primaryPackageErrors, targetLocale, out);
      outputTargetDiagnostics(targetErrors, targetLocale, out);
      outputNoObjectAssociatedDiagnostics(noObjectAssociatedErrors, targetLocale, out);
      out.println();
    }
    
    // Secondary errors get their own title and list, and only package objects are reported here.
    List<PackageObjectDiagnostic> secondaryPackageErrors = errors.getSecondary();
    if (secondaryPackageErrors.size() > 0) {
      String title = getSecondaryErrorsTitleInTransportSummary(targetLocale, secondaryPackageErrors.size());
      out.println(title);

      outputPackageDiagnostics(secondaryPackageErrors, targetLocale, out);
      out.println();
    }
  }  
  
  private void outputWarnings(Diagnostics diagnostics, Locale targetLocale, PrintStream out) {
    // Warnings use the same three-list layout as primary errors, filtered to level WARN.
    List<PackageObjectDiagnostic> packageWarnings = diagnostics.getPackageItemsWithLevel(Diagnostic.Level.WARN);
    List<TargetObjectDiagnostic> targetWarnings = diagnostics.getTargetItemsWithLevel(Diagnostic.Level.WARN);
    List<Diagnostic> noObjectAssociatedWarnings = diagnostics.getNoObjectAssociatedItemsWithLevel(Diagnostic.Level.WARN);
    
    int totalWarningsSize = packageWarnings.size() + targetWarnings.size() +  noObjectAssociatedWarnings.size();
    if (totalWarningsSize > 0) {
      String title = getWarningsTitleInTransportSummary(targetLocale, totalWarningsSize);
      out.println(title);
      outputPackageDiagnostics(packageWarnings, targetLocale, out);
      outputTargetDiagnostics(targetWarnings, targetLocale, out);
      outputNoObjectAssociatedDiagnostics(noObjectAssociatedWarnings, targetLocale, out);
      out.println();
    }
  }
  
  private void outputSuccessful(Locale targetLocale, PrintStream out) {
    AbstractMapTypeMap<? extends Map<?, ?>> transported = getTransported();
    // Transported datatypes that are also locked dependents are left out of the count. For
    // example, 10 transported objects, 4 of them datatypes and 1 of those a locked dependent,
    // gives 3 target types, 1 dependent and numSuccess 10 - 1 = 9. Only DATATYPE dependents are
    // subtracted here.
    Set<?> transportedDatatypeQNames = transported.get(Type.DATATYPE).keySet();
    Set<QName> dependentQNames = getHaulDataCache().getLockedDependentObjects(Type.DATATYPE).keySet(); 
    int numTransportedTargetTypes = Sets.difference(transportedDatatypeQNames, dependentQNames).size();
    int numTransportedDependentType = transportedDatatypeQNames.size() - numTransportedTargetTypes;
                                     
    int numSuccess = transported.size() - numTransportedDependentType;
    if (numSuccess > 0) {
      String title = getSuccessfulTitleInTransportSummary(targetLocale, numSuccess);
      out.println(title);
      for (Type<?, ?, ?> type: Type.ALL_TYPES) {
        for (Map.Entry<?, ?> entry: transported.get(type).entrySet()) {
          // In the listing, locked dependent objects are skipped for every type, not only for
          // datatypes.
          if (!getHaulDataCache().getLockedDependentObjects(type).containsKey(entry.getKey())) {
            Object srcId = entry.getKey();
            Object dstId = entry.getValue();
            out.println(getObjectInfoPrefix(type, srcId, dstId, targetLocale));
          }
        }
      }
      out.println();
    }
  }
  
  private void outputSchemaUpdates(Diagnostics diagnostics, Locale targetLocale, PrintStream out) {
    List<PackageObjectIdentifier> packageSchemaUpdates = diagnostics.getPackageSchemaUpdates();
    List<TargetObjectIdentifier> targetSchemaUpdates = diagnostics.getTargetSchemaUpdates();
    int totalSchemaUpdatesSize = packageSchemaUpdates.size() + targetSchemaUpdates.size();
    if (totalSchemaUpdatesSize > 0) {
      String title = getSchemaUpdatesTitleInTransportSummary(targetLocale, totalSchemaUpdatesSize);
      out.println(title);
      // Schema updates are printed as DATA_STORE objects, package entries first and then target
      // entries.
      packageSchemaUpdates.stream().forEach(oi -> outputPackageSchemaUpdate(oi, targetLocale, out));
      targetSchemaUpdates.stream().forEach(oi -> outputTargetSchemaUpdate(oi, targetLocale, out));
      out.println();
    }
  }

  protected String getPrimaryErrorsTitleInTransportSummary(Locale targetLocale, int numErrors) {
    return getText(targetLocale, "transportSummary.primaryErrors", numErrors);
  }

  protected String getSecondaryErrorsTitleInTransportSummary(Locale targetLocale, int numErrors) {
    return getText(targetLocale, "transportSummary.secondaryErrors", numErrors);
  }

  protected String getWarningsTitleInTransportSummary(Locale targetLocale, int numWarnings) {
    return getText(targetLocale, "transportSummary.warnings", numWarnings);
  }

  protected String getSuccessfulTitleInTransportSummary(Locale targetLocale, int numObjects) {
    return getText(targetLocale, "transportSummary.successful", numObjects);
  }

  protected String getSchemaUpdatesTitleInTransportSummary(Locale targetLocale, int numObjects) {
    return getText(targetLocale, "transportSummary.schemaUpdates", numObjects);
  }
  
  /**
   * Resolves the message key through BundleUtils, anchored on AbstractDriver.class; the titles
   * pass their count as the only message argument.
   */
  private String getText(Locale locale, String messageKey, Object... params) {
    return BundleUtils.getText(AbstractDriver.class, locale, messageKey, params);
  }

  private void outputPackageDiagnostics(List<PackageObjectDiagnostic> diagnostics, Locale targetLocale, PrintStream out) {
    for (PackageObjectDiagnostic d: diagnostics) {
      outputPackageDiagnostic(d, targetLocale, out);
    }
  }

  private void outputTargetDiagnostics(List<TargetObjectDiagnostic> diagnostics, Locale targetLocale, PrintStream out) {
    for (TargetObjectDiagnostic d: diagnostics) {
      outputTargetDiagnostic(d, targetLocale, out);
    }
  }
  
  private void outputNoObjectAssociatedDiagnostics(List<Diagnostic> diagnostics, Locale targetLocale, PrintStream out) {
    for (Diagnostic d: diagnostics) {
      outputNoObjectAssociatedDiagnostic(d, targetLocale, out);
    }
  }


  private void outputPackageDiagnostic(PackageObjectDiagnostic d, Locale targetLocale, PrintStream out) {
    Type<?, ?, ?> type = d.getObject().getType();
    Object srcId = d.getObject().getSrcId();
    Object dstId = d.getObject().getDstId();
    // A code such as E42 adds " (E42)" to the line; a null code adds nothing.
    String codeSuffix = (d.getCode() == null) ? "" : " (" + d.getCode() + ")";
    out.println(getObjectInfoPrefix(type, srcId, dstId, targetLocale) + ": " + d.getLocalizedMessage(targetLocale) + codeSuffix);
  }
  
  private void outputTargetDiagnostic(TargetObjectDiagnostic d, Locale targetLocale, PrintStream out) {
    Type<?, ?, ?> type = d.getObject().getType();
    Object uuid = d.getObject().getUuid();
    Object id = d.getObject().getId();
    String codeSuffix = (d.getCode() == null) ? "" : " (" + d.getCode() + ")";
    // A target object has no src/dst pair, so its uuid fills the srcId slot and its id fills the
    // dstId slot of the prefix.
    out.println(getObjectInfoPrefix(type, uuid, id, targetLocale) + ": " + d.getLocalizedMessage(targetLocale) + codeSuffix);
  }

  private void outputPackageSchemaUpdate(PackageObjectIdentifier oi, Locale targetLocale, PrintStream out) {
    Object srcId = oi.getSrcId();
    Object dstId = oi.getDstId();
    out.println(getObjectInfoPrefix(Type.DATA_STORE, srcId, dstId, targetLocale));
  }
  
  private void outputTargetSchemaUpdate(TargetObjectIdentifier oi, Locale targetLocale, PrintStream out) {
    Object uuid = oi.getUuid();
    Object id = oi.getId();    
    // Appends the localized "not in package" text after the prefix, passing no message arguments.
    out.println(getObjectInfoPrefix(Type.DATA_STORE, uuid, id, targetLocale) + " " + BundleUtils.getText(AbstractDriver.class, targetLocale, "transportSummary.notInPackage"));
  }
  
  private void outputNoObjectAssociatedDiagnostic(Diagnostic d, Locale targetLocale, PrintStream out) {
    String codeSuffix = (d.getCode() == null) ? "" : " (" + d.getCode() + ")";
    out.println(d.getLocalizedMessage(targetLocale) + codeSuffix);
  }

  private String getObjectInfoPrefix(Type<?, ?, ?> type, Object srcId, Object dstId, Locale targetLocale) {
    // The display name is looked up by type and srcId alone, so target objects are looked up by
    // their uuid.
    String name = getDiagnostics().getObjectName(type, srcId, targetLocale);
    StringBuilder stringBuilder = new StringBuilder()
        .append(type)
        .append(" ")
        .append(srcId);
    // Appends dstId only when it is non-null and differs from srcId. With name N, source a and
    // destination b give the type's text, then a b "N"; when the destination equals a, the line
    // shows only a "N".
    if (dstId != null && !dstId.equals(srcId)) {
      stringBuilder.append(" ")
        .append(dstId);
    }
    if (name != null) {
      stringBuilder.append(String.format(" \"%s\"", name));
    }
    return stringBuilder.toString();
  }
  
  public void outputTransportTrace(final Locale targetLocale, final boolean outputExceptionStackTraces, final PrintStream out) {
    // Uses the diagnostics' own tracking level as the level filter.
    outputTransportTrace(targetLocale, getDiagnostics().getTrackingLevel(), outputExceptionStackTraces, out);
  }
  
  public void outputTransportTrace(final Locale targetLocale, final Diagnostic.Level targetLevel, final boolean outputExceptionStackTraces, final PrintStream out) {
    // Copies the ordered diagnostics into an immutable list; when it is empty, nothing is printed,
    // not even the "Trace:" header.
    final List<Diagnostic> allDiagnostics = ImmutableList.<Diagnostic>builder().addAll(getDiagnostics().getAllOrdered(targetLevel)).build();

    if (allDiagnostics.isEmpty()) {
      return;
    }

    out.println("Trace:");
    for (Diagnostic d : allDiagnostics) {
      out.println(d.getTimestamp() + " " + d.getLevel() + " " + d.getLogMessage(targetLocale));
      // A stack trace follows a line only when stack traces were requested and that diagnostic
      // carries an exception.
      if (outputExceptionStackTraces && d.getException() != null) {
        d.getException().printStackTrace(out);
      }
    }
  }
  
  public String getTransportTrace(final Locale targetLocale, final Diagnostic.Level targetLevel, final boolean outputExceptionStackTraces) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Collects the trace in an in-memory buffer so it can be returned as a String instead of
    // printed.
    PrintStream ps = new PrintStream(os); 
    outputTransportTrace(targetLocale, targetLevel, outputExceptionStackTraces, ps);
    try {
      return os.toString(Charsets.UTF_8.name());
    }
    catch (UnsupportedEncodingException e) {
      // Every Java platform supports UTF-8, so this is not expected to happen; it is rethrown
      // unchecked to keep the method's signature free of checked exceptions.
      throw new IllegalStateException(e);
    }   
  }
}
