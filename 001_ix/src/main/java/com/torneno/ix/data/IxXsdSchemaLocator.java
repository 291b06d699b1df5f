package com.torneno.ix.data;

import com.torneno.ix.binding.Binding;
import com.torneno.ix.binding.UnresolvedError;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.config.xsd.DatatypeXsdHelper;
import com.torneno.type.config.xsd.DatatypeXsdRefsHelper;
import com.torneno.type.config.xsd.XmlDatatypeImportDriver;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.util.DatatypeUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDSchemaLocator;

/**
 * A custom implementation of XSDSchemaLocator so that we are able to modify
 * the behavior for resolving referenced Schemas when an *.xsd file is being parsed.
 */
public class IxXsdSchemaLocator implements XSDSchemaLocator {

  private static final Logger LOG = Logger.getLogger(IxXsdSchemaLocator.class);

  private final Binding<QName, Long> importBinding;
  private final TypeService ts;
  private final DatatypeModelRepositoryProvider dtmRepoProvider;
  private final Set<Long> resolvedDatatypeIds;
  private final Set<Long> missingEcoreDatatypeIds;
  private final Set<QName> nulledOutDatatypeReferences;

  public IxXsdSchemaLocator(Binding<QName, Long> importBinding, TypeService ts, DatatypeModelRepositoryProvider dtmRepoProvider) {
    this.importBinding = importBinding;
    this.ts = ts;
    this.dtmRepoProvider = dtmRepoProvider;
    this.resolvedDatatypeIds = new LinkedHashSet<>();
    this.missingEcoreDatatypeIds = new LinkedHashSet<>();
    this.nulledOutDatatypeReferences = new LinkedHashSet<>();
  }

  public void addNulledOutReference(QName datatypeQName) {
    nulledOutDatatypeReferences.add(datatypeQName);
  }

  public void addResolvedDatatypeId(Long datatypeId) {
    resolvedDatatypeIds.add(datatypeId);
  }

  public Set<Long> getResolvedDatatypeIds() {
    return Collections.unmodifiableSet(resolvedDatatypeIds);
  }

  public Set<Long> getmissingEcoreDatatypeIds() {
    return Collections.unmodifiableSet(missingEcoreDatatypeIds);
  }

  public Set<QName> getNulledOutDatatypeReferences() {
    return Collections.unmodifiableSet(nulledOutDatatypeReferences);
  }

  public final boolean isCircularReferencesDetected() {
    // NOTE: Only the nulled out data type references are taken into account here.
    return !nulledOutDatatypeReferences.isEmpty();
  }

  public final boolean isXsdIncomplete() {
    return !missingEcoreDatatypeIds.isEmpty();
  }

  /**
   * Resolves raw schema locations that refer to a datatype reference and records the
   * resolved, nulled out and Ecore-less datatypes in this instance.
   *
   * @return the XSDSchema of the referenced datatype, an empty XSDSchema if it could not be
   *         produced, or null if the location is not a datatype reference
   */
  @Override
  public XSDSchema locateSchema(final XSDSchema xsdSchema, final String namespace, final String rawSchemaLocation,
      final String resolvedSchemaLocation) {
    final QName importReferenceQName = getValidQName(rawSchemaLocation);
    if (importReferenceQName == null) {
      // Ignore any raw references that are not in the datatype reference format.
      return null;
    }

    Long datatypeId;
    try {
      datatypeId = importBinding.bind(importReferenceQName);
    } catch (UnresolvedException e) {
      throw new UnresolvedError(e);
    }

    if (datatypeId == null) {
      // The binding nulled out this reference; record it and return a valid but empty XsdSchema instance.
      addNulledOutReference(importReferenceQName);
      return createEmptyXsdSchema(importReferenceQName.getNamespaceURI());
    }

    addResolvedDatatypeId(datatypeId);

    Datatype datatype = DatatypeUtils.getDatatype(datatypeId, ts);

    final DataConfiguration dc = (DataConfiguration) ConfigurationFactory.getConfiguration(DataConfiguration.class);
    if (!dc.isPrimaryDataSourceConfigured()) {
      // Without a primary data source, no Ecore model is available for the datatype.
      missingEcoreDatatypeIds.add(datatypeId);
    } else if (!DatatypeXsdHelper.isEcoreModelAvailable(datatype)) {
      // Try to create and persist the missing Ecore model.
      Map<Datatype,Long> datatypeToExternalIdMap = XmlDatatypeImportDriver.createAndPersistEcoreModel(Collections.singleton(datatype), ts);
      if (datatypeToExternalIdMap.containsKey(datatype)) {
        // Reload the datatype instance to account for the external id
        datatype = DatatypeUtils.getDatatype(datatypeId, ts);
      } else {
        missingEcoreDatatypeIds.add(datatypeId);
      }
    }

    try {
      DatatypeXsdHelper datatypeXsdHelper = new DatatypeXsdHelper(datatype, ts, dtmRepoProvider);
      return datatypeXsdHelper.getXsdSchema();
    } catch (Exception e) {
      LOG.error("Transformation to XSD for the referenced type [" + datatype.getQualifiedName() + "] failed." +
          " No Ecore model will be created for the importing type", e);
      missingEcoreDatatypeIds.add(datatypeId);
    }

    return createEmptyXsdSchema(importReferenceQName.getNamespaceURI());
  }

  protected XSDSchema createEmptyXsdSchema(String targetNamespaceUri) {
    XSDSchema emptySchema = XSDFactory.eINSTANCE.createXSDSchema();
    emptySchema.setTargetNamespace(targetNamespaceUri);
    return emptySchema;
  }

  protected QName getValidQName(String rawSchemaLocation) {
    try {
      final QName qName = DatatypeXsdRefsHelper.toDatatypeQName(rawSchemaLocation);
      if (StringUtils.isEmpty(qName.getNamespaceURI()) || StringUtils.isEmpty(qName.getLocalPart())) {
        return null;
      }
      return qName;
    } catch (Exception expected) {
      // Not a datatype reference
      return null;
    }
  }

}
