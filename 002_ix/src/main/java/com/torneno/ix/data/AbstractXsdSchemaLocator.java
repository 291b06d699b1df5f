package com.torneno.ix.data;

import com.torneno.ix.binding.UnresolvedError;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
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

public abstract class AbstractXsdSchemaLocator implements XSDSchemaLocator {
	private static final Logger LOG = Logger.getLogger(AbstractXsdSchemaLocator.class);

    private final TypeService ts;
    private final DatatypeModelRepositoryProvider dtmRepoProvider;

	private final Set<Long> resolvedDatatypeIds;
    private final Set<Long> missingEcoreDatatypeIds;
	private final Set<QName> nulledOutDatatypeReferences;

    protected AbstractXsdSchemaLocator(TypeService ts, DatatypeModelRepositoryProvider dtmRepoProvider) {
        this.ts = ts;
        this.dtmRepoProvider = dtmRepoProvider;

        resolvedDatatypeIds = new LinkedHashSet<Long>();
        missingEcoreDatatypeIds = new LinkedHashSet<Long>();
		nulledOutDatatypeReferences = new LinkedHashSet<QName>();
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
		return !nulledOutDatatypeReferences.isEmpty();
	}

    public final boolean isXsdIncomplete() {
        return !missingEcoreDatatypeIds.isEmpty();
	}

	/**
	 * To be implemented by sub-classes. Returns the id of a Datatype based on a
	 * referenced QName.
	 *
	 * @param importReferenceQName
	 */
	protected abstract Long bindReference(QName importReferenceQName) throws UnresolvedException;

	/*
	 * Implementation of {@link XSDSchemaLocator}'s {@link locateSchema} method.
	 * This method is called by the Emfxsd deserialization process when
	 * importing a DTM that contains one or several reference to external schemas
	 * (ie XSD located other than in the current DTM's XSD).
	 *
	 * The IX specific implementation returns the XSD schema of the import
	 * reference (datatype).
	 *
	 * The schema locator takes a QName and attempts to bind a QName
	 * that requires binding to an id and then build the schema for the
	 * referenced datatype id.
	 *
	 * @see
	 * org.eclipse.xsd.util.XSDSchemaLocator#locateSchema(org.eclipse.xsd.XSDSchema
	 * , java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public XSDSchema locateSchema(XSDSchema xsdSchema, String namespace, String rawSchemaLocation, String resolvedSchemaLocation) {
		QName importReferenceQName = getValidQName(rawSchemaLocation);
		if (importReferenceQName == null) {
			return null;
		}
		Long datatypeId;
		try {
			datatypeId = bindReference(importReferenceQName);
		} catch (UnresolvedException e) {
		    /*
		     * UnresolvedException extends Exception therefore it is not
		     * run time exception which means it might break components
		     * that are prepared to handle it. UnresolvedError serves that purpose.
             * If we're binding an undefined type we wouldn't get an exception here,
             * we'd get a null number back.
		     */
		    throw new UnresolvedError(e);
		}
		return getXSDSchema(datatypeId, importReferenceQName);
	}

	private static XSDSchema createEmptyXsdSchema(String targetNamespaceUri) {
		XSDSchema emptySchema = XSDFactory.eINSTANCE.createXSDSchema();

		emptySchema.setTargetNamespace(targetNamespaceUri);

		return emptySchema;
	}

	private static QName getValidQName(String rawSchemaLocation) {
		try {
			QName qName = DatatypeXsdRefsHelper.toDatatypeQName(rawSchemaLocation);
			if (StringUtils.isEmpty(qName.getNamespaceURI()) || StringUtils.isEmpty(qName.getLocalPart())) {
				return null;
			}
			return qName;
		} catch (Exception expected) {
			return null;
		}
	}

	protected DatatypeModelRepositoryProvider getDtmRepoProvider() {
		return dtmRepoProvider;
	}

	protected XSDSchema getXSDSchema(Long datatypeId, QName importReferenceQName) {
		if (datatypeId == null) {
			addNulledOutReference(importReferenceQName);

			return createEmptyXsdSchema(importReferenceQName.getNamespaceURI());
		}

		addResolvedDatatypeId(datatypeId);

		Datatype datatype = ts.getType(datatypeId);

		DataConfiguration dc = (DataConfiguration) ConfigurationFactory.getConfiguration(DataConfiguration.class);

        if (!dc.isPrimaryDataSourceConfigured()) {
            missingEcoreDatatypeIds.add(datatypeId);
        } else if (!DatatypeXsdHelper.isEcoreModelAvailable(datatype)) {
            if (DatatypeUtils.isDeactivated(datatype)){
                QName originalQName = DatatypeUtils.getOriginalQNameForDeactivatedType(datatype);
                throw new AppianRuntimeException(
                        ErrorCode.IX_DEACTIVATED_DATATYPE_REFERENCED_WITHOUT_ECORE_MODEL,
                        originalQName.getLocalPart(), originalQName, datatype.getId()+"");
            }

            Map<Datatype, Long> datatypeToExternalIdMap = XmlDatatypeImportDriver.createAndPersistEcoreModel(Collections.singleton(datatype), ts);

            if (datatypeToExternalIdMap.containsKey(datatype)) {
                datatype = ts.getType(datatypeId);    // refresh the datatype
            } else {
                missingEcoreDatatypeIds.add(datatypeId);
            }
        }

        try {
            DatatypeXsdHelper datatypeXsdHelper = new DatatypeXsdHelper(datatype, ts, dtmRepoProvider);

            return datatypeXsdHelper.getXsdSchema();
        } catch (Exception e) {
            LOG.error("Transformation to XSD for the referenced type [" + datatype.getQualifiedName() + "] failed. "
                    + "No Ecore model will be created for the importing type", e);

            missingEcoreDatatypeIds.add(datatypeId);

            return createEmptyXsdSchema(importReferenceQName.getNamespaceURI());
        }
	}
}
