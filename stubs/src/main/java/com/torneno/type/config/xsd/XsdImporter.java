/* Stand-in for the server platform (not part of ix): creates datatypes from an XSD, as read by the Eclipse XSD library
 * (org.eclipse.xsd); an XSD that the library finds invalid (e.g. naming a type that it neither defines nor includes or
 * imports) is refused. Each top-level named complex type (or element with an anonymous complex type: "<name>?element")
 * becomes a record datatype, marked "importing" until the import completes, with a field per element of its content (a
 * list field for maxOccurs > 1). Field types are found by qualified name (XML Schema built-ins map to the primitive
 * datatypes; a deactivated version, "<name>^<n>", gives way to the current version of its name when there is one);
 * anonymous types become Variant. Named simple types become datatypes based on their primitive type.
 * A type whose name is held by a type locked for a DTE import is either that locked type, released, when its structure
 * (base and fields) is the same, or else a new version of it (the locked one is deactivated). */
package com.torneno.type.config.xsd;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.ImportException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.ExtendedTypeServiceImpl;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.eclipse.xsd.XSDComplexTypeContent;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDDiagnostic;
import org.eclipse.xsd.XSDDiagnosticSeverity;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;

public class XsdImporter {
  private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
  private static final Map<String, Long> XS_TYPES = ImmutableMap.<String, Long>builder()
    .put("int", AppianTypeLong.INTEGER).put("integer", AppianTypeLong.INTEGER).put("long", AppianTypeLong.INTEGER)
    .put("short", AppianTypeLong.INTEGER).put("byte", AppianTypeLong.INTEGER).put("double", AppianTypeLong.DOUBLE)
    .put("float", AppianTypeLong.DOUBLE).put("decimal", AppianTypeLong.DOUBLE).put("boolean", AppianTypeLong.BOOLEAN)
    .put("date", AppianTypeLong.DATE).put("time", AppianTypeLong.TIME).put("dateTime", AppianTypeLong.TIMESTAMP)
    .put("anyType", AppianTypeLong.VARIANT).build();

  private final ExtendedTypeServiceImpl ts;

  /** The host's type engine, which the importer works on whatever client of it the caller holds. */
  private static ExtendedTypeServiceImpl host() {
    return ApplicationContextHolder.getBean(ExtendedTypeServiceImpl.class);
  }

  public XsdImporter(ExtendedTypeService ts, ServiceContext sc) {
    this.ts = host();
  }

  /** Creates the datatypes of the XSD that do not exist yet. */
  public InternalImportResult importTypesIx(XSDSchema schema, Set<Long> referencedTypeIds, Set<Long> missingModelTypeIds,
    Map<QName, Long> lockedTargets, Map<QName, Long> lockedDependents) throws ImportException {
    return importTypes(schema, false);
  }

  /** Updates the fields of the existing datatypes of the XSD and creates the others. */
  public InternalImportResult updateTypesIx(Long id, XSDSchema schema, Set<Long> referencedTypeIds,
    Set<Long> missingModelTypeIds, Map<QName, Long> lockedTargets, Map<QName, Long> lockedDependents) throws ImportException {
    ts.getType(id);
    return importTypes(schema, true);
  }

  public static Long[] lockTargetTypesIx(QName[] qualifiedNames, ExtendedTypeService ets) {
    List<Long> ids = new ArrayList<>();
    for (Datatype dt : ets.getTypeByQualifiedNames(qualifiedNames)) {
      ids.add(dt.getId());
    }
    Long[] result = ids.toArray(new Long[0]);
    host().lockTypes(result);
    return result;
  }

  public static Datatype[] lockDependentTypesIx(Long[] targetIds, ExtendedTypeService ets) {
    Map<Long, Datatype> dependents = new LinkedHashMap<>();
    for (Long id : targetIds) {
      for (Long dependent : ets.getReferencingTypeIds(id, 0)) {
        if (!Arrays.asList(targetIds).contains(dependent) && !DatatypeUtils.isDeactivated(ets.getType(dependent))) {
          dependents.put(dependent, ets.getType(dependent));
        }
      }
    }
    host().lockTypes(dependents.keySet().toArray(new Long[0]));
    return dependents.values().toArray(new Datatype[0]);
  }

  private InternalImportResult importTypes(XSDSchema schema, boolean updateExisting)
    throws ImportException {
    Map<Datatype, XSDTypeDefinition> toFill = new LinkedHashMap<>();
    List<Datatype> top = new ArrayList<>();
    List<Datatype> created = new ArrayList<>();
    Map<QName, XSDTypeDefinition> components = new LinkedHashMap<>();
    for (XSDTypeDefinition td : schema.getTypeDefinitions()) {
      if (td.getContainer() == schema) {
        components.put(new QName(td.getTargetNamespace(), td.getName()), td);
      }
    }
    for (XSDElementDeclaration ed : schema.getElementDeclarations()) {
      if (ed.getContainer() == schema && ed.getAnonymousTypeDefinition() != null) {
        components.put(new QName(ed.getTargetNamespace(), ed.getName() + "?element"), ed.getAnonymousTypeDefinition());
      }
    }
    if (components.isEmpty()) {
      throw new ImportException("The XSD defines no datatype");
    }
    validate(schema);
    for (Map.Entry<QName, XSDTypeDefinition> c : components.entrySet()) {
      Datatype dt = ts.getTypeByQualifiedName(c.getKey());
      if (dt == null) {
        Datatype locked = ts.getLockedType(c.getKey());
        if (locked != null && Objects.equals(locked.getBase(), baseOf(c.getValue()))
          && Arrays.asList(locked.getInstanceProperties()).equals(fieldsOf(c.getValue()))) {
          ts.unlockTypes(new Long[] {locked.getId()});
          dt = locked;
        } else {
          dt = ts.create(c.getKey(), baseOf(c.getValue()), Datatype.FLAG_IMPORTING);
          created.add(dt);
          toFill.put(dt, c.getValue());
        }
      } else if (updateExisting) {
        toFill.put(dt, c.getValue());
      }
      top.add(dt);
    }
    for (Map.Entry<Datatype, XSDTypeDefinition> e : toFill.entrySet()) {
      if (e.getValue() instanceof XSDComplexTypeDefinition) {
        Datatype dt = ts.getType(e.getKey().getId());
        dt.setInstanceProperties(fieldsOf(e.getValue()).toArray(new NamedTypedValue[0]));
        ts.update(dt);
      }
    }
    return new InternalImportResult(refresh(top), refresh(created));
  }

  /** Refuses an XSD in which the Eclipse XSD library finds errors. */
  private static void validate(XSDSchema schema) throws ImportException {
    schema.validate();
    List<String> errors = new ArrayList<>();
    for (XSDDiagnostic d : schema.getAllDiagnostics()) {
      if (d.getSeverity() == XSDDiagnosticSeverity.ERROR_LITERAL || d.getSeverity() == XSDDiagnosticSeverity.FATAL_LITERAL) {
        errors.add(d.getMessage());
      }
    }
    if (!errors.isEmpty()) {
      throw new ImportException("The XSD is not valid: " + errors);
    }
  }

  private List<NamedTypedValue> fieldsOf(XSDTypeDefinition td) {
    if (!(td instanceof XSDComplexTypeDefinition)) {
      return Collections.emptyList();
    }
    List<NamedTypedValue> fields = new ArrayList<>();
    addFields(((XSDComplexTypeDefinition) td).getContentType(), fields);
    return fields;
  }

  private Datatype[] refresh(List<Datatype> types) {
    return types.stream().map(dt -> ts.getType(dt.getId())).toArray(Datatype[]::new);
  }

  private void addFields(XSDComplexTypeContent content, List<NamedTypedValue> fields) {
    if (!(content instanceof XSDParticle) || !(((XSDParticle) content).getContent() instanceof XSDModelGroup)) {
      return;
    }
    for (XSDParticle p : ((XSDModelGroup) ((XSDParticle) content).getContent()).getContents()) {
      if (p.getContent() instanceof XSDModelGroup) {
        addFields(p, fields);
      } else if (p.getContent() instanceof XSDElementDeclaration) {
        XSDElementDeclaration ed = ((XSDElementDeclaration) p.getContent()).getResolvedElementDeclaration();
        Long type = typeOf(ed.getTypeDefinition());
        if (p.getMaxOccurs() == XSDParticle.UNBOUNDED || p.getMaxOccurs() > 1) {
          Long list = ts.getType(type).getList();
          type = list == null ? AppianTypeLong.LIST_OF_VARIANT : list;
        }
        fields.add(new NamedTypedValue(ed.getName(), type));
      }
    }
  }

  private Long typeOf(XSDTypeDefinition td) {
    for (XSDTypeDefinition t = td; t != null && t.getName() != null; t = t.getBaseType() == t ? null : t.getBaseType()) {
      if (XS.equals(t.getTargetNamespace())) {
        return XS_TYPES.getOrDefault(t.getName(), AppianTypeLong.STRING);
      }
      Datatype dt = ts.getTypeByQualifiedName(new QName(t.getTargetNamespace(), t.getName()));
      if (dt != null && DatatypeUtils.isDeactivated(dt)) {
        Datatype current = DatatypeUtils.getActiveTypeForDeactivatedType(dt, ts);
        dt = current == null ? dt : current;
      }
      if (dt != null) {
        return dt.getId();
      }
      if (!(t instanceof XSDSimpleTypeDefinition)) {
        break;
      }
    }
    return AppianTypeLong.VARIANT;
  }

  private Long baseOf(XSDTypeDefinition td) {
    return td instanceof XSDSimpleTypeDefinition ? typeOf(td.getBaseType()) : AppianTypeLong.RECORD;
  }
}
