/* Stand-in for the server platform (not part of ix): the in-memory datatype service. It is created with the system
 * datatypes (primitives, object-id types, the IaType and ix CDTs ...), each with its list type; custom datatypes are
 * created by XsdImporter with ids in sequence. Changes of custom datatypes are told to the K tracked-change listeners.
 * Datatype editing (DTE) for datatypes is off unless the system property ix.host.dte.datatypes is true. With DTE, an
 * import locks the existing types of the package's names and the types that depend on them: a locked type is hidden
 * from look-ups by name and counts as the last deactivated version of its name. A new version of a locked type's name
 * deactivates it; completing the import releases it; unlocking (a failed or inspected import) deletes the types that
 * are still importing and reactivates the versions they replaced. */
package com.torneno.type;

import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.record.domain.RecordType;
import com.torneno.services.HostStore;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.cdt.IxActivityInfo;
import com.torneno.type.cdt.RuleInputTestConfig;
import com.torneno.type.cdt.RuleTestAssertions;
import com.torneno.type.cdt.RuleTestConfig;
import com.torneno.type.cdt.RuleTestExpectedOutput;
import com.torneno.type.util.DatatypeUtils;
import com.torneno.uicontainer.UiContainer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import static com.torneno.type.AppianTypeLong.*;

public class ExtendedTypeServiceImpl implements ExtendedTypeService {
  public static final String NS = "http://www.appian.com/ae/types/2009";
  private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
  private static final String WILDCARD_NS = "!WILDCARD!";
  private static final Long[] KINDS = {STRING, INTEGER, DOUBLE, BOOLEAN, DATE, TIME, TIMESTAMP, INTEGER_KEY, STRING_KEY,
    DATATYPE, VARIANT, RECORD, LIST, DICTIONARY};

  private final HostStore<Datatype> types = new HostStore<>();
  private final Set<Long> locked = new HashSet<>();
  /** New version (still importing) -> the locked version that it deactivated. */
  private final Map<Long, Long> replaced = new HashMap<>();
  private final boolean dteEnabledForDataTypes = Boolean.getBoolean("ix.host.dte.datatypes");
  private long nextCdtId = 1000;

  public ExtendedTypeServiceImpl() {
    system(INTEGER, XS, "int", null);
    system(DOUBLE, XS, "double", null);
    system(STRING, XS, "string", null);
    system(BOOLEAN, XS, "boolean", null);
    system(DATE, XS, "date", null);
    system(TIME, XS, "time", null);
    system(TIMESTAMP, XS, "dateTime", null);
    system(INTEGER_KEY, NS, "IntegerKey", INTEGER);
    system(STRING_KEY, NS, "StringKey", STRING);
    system(USERNAME, NS, "User", STRING_KEY);
    system(ADMINISTERED_PROPERTY, NS, "AdministeredProperty", STRING_KEY);
    Object[][] keyTypes = {{GROUP, "Group"}, {GROUP_TYPE, "GroupType"}, {DOCUMENT, "CollaborationDocument"},
      {FOLDER, "CollaborationFolder"}, {KNOWLEDGE_CENTER, "CollaborationKnowledgeCenter"}, {COMMUNITY, "CollaborationCommunity"},
      {CONTENT_ITEM, "ContentItem"}, {RULE_FOLDER, "RuleFolder", CONTENT_FOLDER}, {CONTENT_CONSTANT, "Constant"},
      {CONTENT_FREEFORM_RULE, "ContentFreeformRule"}, {CONTENT_RULE, "ContentRule", CONTENT_ITEM}, {QUERY_RULE, "QueryRule"},
      {DATA_STORE, "DataStore"}, {APPLICATION, "Application"}, {FORUM, "Forum"}, {PAGE, "Page"}, {PORTLET, "Portlet"},
      {PROCESS_MODEL, "ProcessModel"}, {PROCESS_MODEL_FOLDER, "ProcessModelFolder"}, {TEMPO_FEED, "TempoFeed"},
      {TEMPO_REPORT, "TempoReport"}, {TASK_REPORT, "TaskReport"}, {WEB_API, "WebApiEndpointDesignObject"},
      {SITE, "SiteDesignObject"}, {RECORD_TYPE_ID, "RecordType"}, {EXTERNAL_SYSTEM_ID, "ExternalSystem"},
      {DATA_SOURCE, "DataSource"}, {CONTENT_CUSTOM, "ContentCustom"}, {CONTENT_COMMUNITY, "ContentCommunity"},
      {CONTENT_KNOWLEDGE_CENTER, "ContentKnowledgeCenter"}, {CONTENT_FOLDER, "ContentFolder"},
      {CONTENT_DOCUMENT, "ContentDocument"}};
    for (Object[] kt : keyTypes) {
      system((Long) kt[0], NS, (String) kt[1], kt.length > 2 ? (Long) kt[2] : INTEGER_KEY);
    }
    // rule folders and rules are content folders and content items: their ix type is found up the base chain
    for (Long[] sub : new Long[][] {{RULE_FOLDER, CONTENT_FOLDER}, {CONTENT_RULE, CONTENT_ITEM}}) {
      Datatype dt = types.get(sub[0]);
      dt.setBase(sub[1]);
      put(dt);
    }
    system(DATATYPE, NS, "Datatype", INTEGER);
    system(EMAIL_ADDRESS, NS, "EmailAddress", STRING);
    system(EXPRESSION, NS, "Expression", STRING);
    Object[][] others = {{EMAIL_RECIPIENT, "EmailRecipient"}, {USER_OR_GROUP, "UserOrGroup"},
      {DOCUMENT_OR_FOLDER, "DocumentOrFolder"}, {EVENT, "Event"}, {DATA_STORE_ENTITY, "DataStoreEntity"},
      {ID_REFERENCE, "IdReference"}, {VARIANT, "Variant"}, {RECORD, "Record"}, {BEAN, "Bean"}};
    for (Object[] o : others) {
      system((Long) o[0], NS, (String) o[1], null);
    }
    for (Object[] o : new Object[][] {{LIST, "List"}, {DICTIONARY, "Dictionary"}, {DEFERRED, "Deferred"}}) {
      put(newType((Long) o[0], new QName(NS, (String) o[1]), null, Datatype.FLAG_SYSTEM));
    }
    ensureSystem(RecordType.QNAME, INTEGER_KEY);
    ensureSystem(UiContainer.QNAME, INTEGER_KEY);

    Long relationshipList = -12L;
    cdt(-11L, relationshipList, new QName(NS, "Relationship"), "type", STRING, "uuid", STRING, "id", INTEGER,
      "breadcrumbs", LIST_OF_STRING, "breadcrumbTypes", LIST_OF_STRING);
    cdt(-10L, null, new QName(NS, "ObjectDependencies"), "uuid", STRING, "type", STRING, "version", INTEGER,
      "relationships", relationshipList);
    cdt(nextCdtId++, nextCdtId++, IxActivityInfo.QNAME, "id", STRING, "timestamp", TIMESTAMP, "username", USERNAME,
      "action", STRING, "packageName", STRING, "numExpected", INTEGER, "numSuccess", INTEGER, "logId", INTEGER);
    Long inputConfig = cdt(nextCdtId++, nextCdtId++, RuleInputTestConfig.QNAME, "nameRef", STRING, "value", VARIANT);
    Long expectedOutput = cdt(nextCdtId++, nextCdtId++, RuleTestExpectedOutput.QNAME, "value", VARIANT, "type", DATATYPE,
      "runtimeType", DATATYPE);
    Long assertions = cdt(nextCdtId++, nextCdtId++, RuleTestAssertions.QNAME, "expectedOutput", expectedOutput,
      "resultAssertions", EXPRESSION + 100);
    cdt(nextCdtId++, nextCdtId++, RuleTestConfig.QNAME, "name", STRING, "ruleInputTestConfigs", types.get(inputConfig).getList(),
      "assertions", assertions);
  }

  /** The kind of a datatype: the first of the primitive/structural types met on its base chain (a list type: LIST). */
  public static Long kindOf(Long id, ExtendedDataTypeProvider dtp) {
    Datatype dt = dtp.getType(id);
    if (dt.isListType()) {
      return LIST;
    }
    for (Long t = id; t != null; t = dtp.getType(t).getBase()) {
      if (Arrays.asList(KINDS).contains(t)) {
        return t;
      }
    }
    return dt.getInstanceProperties().length > 0 ? RECORD : id;
  }

  // ---- lookups

  @Override
  public Datatype getType(Long id) {
    Datatype dt = types.get(id);
    if (dt == null) {
      throw new InvalidTypeException("No datatype has the id " + id);
    }
    return dt;
  }

  @Override
  public Datatype[] getTypes(Long[] ids) {
    Datatype[] result = new Datatype[ids.length];
    for (int i = 0; i < ids.length; i++) {
      result[i] = getType(ids[i]);
    }
    return result;
  }

  @Override
  public Datatype getTypeByQualifiedName(QName qualifiedName) {
    if (qualifiedName == null) {
      return null;
    }
    if (WILDCARD_NS.equals(qualifiedName.getNamespaceURI())) {
      Datatype found = null;
      for (Datatype dt : all()) {
        if (!dt.isSystemType() && !DatatypeUtils.isDeactivated(dt) && dt.getName().equals(qualifiedName.getLocalPart())) {
          if (found != null) {
            throw new IllegalStateException("More than one datatype is named " + qualifiedName.getLocalPart());
          }
          found = dt;
        }
      }
      return found;
    }
    Long id = types.getId(qualifiedName.toString());
    return locked.contains(id) ? null : types.get(id);
  }

  /** The locked type that holds the qualified name (the version a DTE import replaces), or null. */
  public synchronized Datatype getLockedType(QName qualifiedName) {
    Long id = types.getId(qualifiedName.toString());
    return locked.contains(id) ? types.get(id) : null;
  }

  @Override
  public Datatype[] getTypeByQualifiedNames(QName[] qualifiedNames) {
    List<Datatype> result = new ArrayList<>();
    for (QName qn : qualifiedNames) {
      Datatype dt = getTypeByQualifiedName(qn);
      if (dt != null) {
        result.add(dt);
      }
    }
    return result.toArray(new Datatype[0]);
  }

  // ---- deactivated versions

  @Override
  public Long[] getDeactivatedVersions(Long id) {
    List<Long> result = new ArrayList<>();
    for (Datatype dt : deactivatedVersions(getType(id).getQualifiedName())) {
      result.add(dt.getId());
    }
    return result.toArray(new Long[0]);
  }

  @Override
  public Datatype getLastVersionOfDeactivatedTypeByQualifiedName(QName qualifiedName) {
    Datatype lockedType = getLockedType(qualifiedName);
    if (lockedType != null) {
      return lockedType;
    }
    List<Datatype> versions = deactivatedVersions(qualifiedName);
    return versions.isEmpty() ? null : versions.get(versions.size() - 1);
  }

  @Override
  public synchronized void deactivateTypes(Long[] ids) {
    for (Long id : ids) {
      Datatype dt = getType(id);
      if (dt.isSystemType() || dt.isListType() || DatatypeUtils.isDeactivated(dt)) {
        continue;
      }
      QName qn = dt.getQualifiedName();
      rename(dt, new QName(qn.getNamespaceURI(), qn.getLocalPart() + "^" + (deactivatedVersions(qn).size() + 1)));
    }
  }

  /** Renames a type and its list type. */
  private void rename(Datatype dt, QName qualifiedName) {
    dt.setQualifiedName(qualifiedName);
    put(dt);
    if (dt.getList() != null) {
      Datatype list = getType(dt.getList());
      list.setQualifiedName(new QName(qualifiedName.getNamespaceURI(), qualifiedName.getLocalPart() + "?list"));
      put(list);
    }
    track(dt);
  }

  private List<Datatype> deactivatedVersions(QName qualifiedName) {
    List<Datatype> result = new ArrayList<>();
    for (Datatype dt : all()) {
      if (!dt.isListType() && DatatypeUtils.isDeactivated(dt)
        && DatatypeUtils.getOriginalQNameForDeactivatedType(dt).equals(qualifiedName)) {
        result.add(dt);
      }
    }
    result.sort((a, b) -> Integer.compare(version(a), version(b)));
    return result;
  }

  private static int version(Datatype dt) {
    String name = dt.getName();
    return Integer.parseInt(name.substring(name.indexOf('^') + 1));
  }

  // ---- references between types

  @Override
  public Long[] getReferencedTypeIds(Long id, int flags) {
    return walk(id, flags, true);
  }

  @Override
  public Long[] getReferencingTypeIds(Long id, int flags) {
    return walk(id, flags, false);
  }

  private Long[] walk(Long id, int flags, boolean referenced) {
    Set<Long> seen = new LinkedHashSet<>();
    Deque<Long> todo = new ArrayDeque<>();
    todo.add(id);
    List<Datatype> all = all();
    while (!todo.isEmpty()) {
      Long next = todo.poll();
      if (!seen.add(next)) {
        continue;
      }
      if (referenced) {
        todo.addAll(directReferences(getType(next)));
      } else {
        for (Datatype dt : all) {
          if (!dt.isListType() && directReferences(dt).contains(next)) {
            todo.add(dt.getId());
          }
        }
      }
    }
    List<Long> result = new ArrayList<>();
    for (Long t : seen) {
      Datatype dt = getType(t);
      if (!dt.isSystemType() && dt.hasFlag(flags)) {
        result.add(t);
      }
    }
    return result.toArray(new Long[0]);
  }

  /** The scalar types that the fields of a type are of. */
  public Set<Long> directReferences(Datatype dt) {
    Set<Long> result = new LinkedHashSet<>();
    for (NamedTypedValue field : dt.getInstanceProperties()) {
      result.add(getType(field.getInstanceType()).getTypeof());
    }
    return result;
  }

  // ---- importing state and locks

  @Override
  public synchronized void deleteIncompleteTypes(Long[] ids) {
    for (Long id : ids) {
      Datatype dt = types.get(id);
      if (dt != null && dt.hasFlag(Datatype.FLAG_IMPORTING)) {
        if (dt.getList() != null) {
          types.remove(dt.getList());
        }
        types.remove(id);
        locked.remove(id);
        ReturnConversionMap.trackChange(KTxnOp.KTxnOpType.DELETE, DATATYPE, dt.getQualifiedName().toString(), null);
      }
    }
  }

  @Override
  public synchronized void markTypeImportsComplete(Long[] ids) {
    for (Long id : ids) {
      Datatype dt = getType(id);
      if (dt.hasFlag(Datatype.FLAG_IMPORTING)) {
        dt.setFlags(dt.getFlags() & ~Datatype.FLAG_IMPORTING);
        put(dt);
        if (dt.getList() != null) {
          Datatype list = getType(dt.getList());
          list.setFlags(dt.getFlags());
          put(list);
        }
        track(dt);
      }
      Long old = replaced.remove(id);
      if (old != null) {
        locked.remove(old);
      }
    }
  }

  public synchronized void lockTypes(Long[] ids) {
    locked.addAll(Arrays.asList(ids));
  }

  /** Deletes the given types that are still importing, then reactivates and releases the given locked types and
   * the versions that the deleted ones replaced. */
  @Override
  public synchronized void unlockTypes(Long[] ids) {
    List<Long> release = new ArrayList<>(Arrays.asList(ids));
    for (Long id : ids) {
      Datatype dt = types.get(id);
      if (dt != null && dt.hasFlag(Datatype.FLAG_IMPORTING)) {
        if (replaced.containsKey(id)) {
          release.add(replaced.remove(id));
        }
        deleteIncompleteTypes(new Long[] {id});
      }
    }
    for (Long id : release) {
      Datatype dt = types.get(id);
      if (locked.remove(id) && dt != null && DatatypeUtils.isDeactivated(dt)) {
        rename(dt, DatatypeUtils.getOriginalQNameForDeactivatedType(dt));
      }
    }
  }

  // ---- paging

  @Override
  public ResultPageWithBookmark getTrackedDatatypes(IdBookmark bookmark, int batchSize) {
    long after = bookmark == null ? Long.MIN_VALUE : bookmark.getId();
    List<Datatype> remaining = new ArrayList<>();
    for (Datatype dt : all()) {
      if (!dt.isSystemType() && !dt.isListType() && dt.getId() > after) {
        remaining.add(dt);
      }
    }
    remaining.sort((a, b) -> a.getId().compareTo(b.getId()));
    List<Datatype> page = remaining.subList(0, Math.min(batchSize, remaining.size()));
    ResultPageWithBookmark result = new ResultPageWithBookmark();
    result.setResults(page.toArray(new Datatype[0]));
    result.setAvailableItems(remaining.size());
    result.setBookmark(page.isEmpty() ? bookmark : new IdBookmark(page.get(page.size() - 1).getId()));
    return result;
  }

  // ---- datatype editing (DTE): off on this server, but for datatypes when set

  @Override
  public boolean isDTEEnabledForDataStores() {
    return false;
  }

  @Override
  public boolean isDTEEnabledForDataTypes() {
    return dteEnabledForDataTypes;
  }


  @Override
  public boolean isDTEEnabledForProcessModels() {
    return false;
  }

  @Override
  public boolean isDTEEnabledForRules() {
    return false;
  }

  // ---- creation (XsdImporter)

  /** Creates a custom datatype (with the given qualified name, base and flags) and its list type; returns it. A locked
   * type of that name is deactivated: the new type is its new version. */
  public synchronized Datatype create(QName qualifiedName, Long base, int flags) {
    Datatype old = getLockedType(qualifiedName);
    if (old != null) {
      deactivateTypes(new Long[] {old.getId()});
    }
    Datatype dt = newType(types.newId(), qualifiedName, base, flags);
    if (old != null) {
      replaced.put(dt.getId(), old.getId());
    }
    dt.setList(types.newId());
    put(dt);
    put(newList(dt));
    track(dt);
    return dt;
  }

  /** Stores the changed fields and flags of a datatype. */
  public synchronized void update(Datatype dt) {
    put(dt);
    track(dt);
  }

  public List<Datatype> all() {
    List<Datatype> result = new ArrayList<>();
    for (Long id : types.getIds()) {
      result.add(types.get(id));
    }
    return result;
  }

  private static void track(Datatype dt) {
    ReturnConversionMap.trackChange(KTxnOp.KTxnOpType.UPSERT, DATATYPE, dt.getQualifiedName().toString(), null);
  }

  private void put(Datatype dt) {
    types.put(dt.getId(), dt.getQualifiedName().toString(), dt);
  }

  private void system(Long id, String ns, String name, Long base) {
    Datatype dt = newType(id, new QName(ns, name), base, Datatype.FLAG_SYSTEM);
    dt.setList(id + 100);
    put(dt);
    put(newList(dt));
  }

  private void ensureSystem(QName qualifiedName, Long base) {
    if (getTypeByQualifiedName(qualifiedName) == null) {
      Datatype dt = newType(nextCdtId++, qualifiedName, base, Datatype.FLAG_SYSTEM);
      dt.setList(nextCdtId++);
      put(dt);
      put(newList(dt));
    }
  }

  private Long cdt(Long id, Long listId, QName qualifiedName, Object... fields) {
    Datatype dt = newType(id, qualifiedName, RECORD, Datatype.FLAG_SYSTEM);
    NamedTypedValue[] props = new NamedTypedValue[fields.length / 2];
    for (int i = 0; i < props.length; i++) {
      props[i] = new NamedTypedValue((String) fields[2 * i], (Long) fields[2 * i + 1]);
    }
    dt.setInstanceProperties(props);
    dt.setList(listId);
    put(dt);
    if (listId != null) {
      put(newList(dt));
    }
    return id;
  }

  private static Datatype newType(Long id, QName qualifiedName, Long base, int flags) {
    Datatype dt = new Datatype();
    dt.setId(id);
    dt.setQualifiedName(qualifiedName);
    dt.setBase(base);
    dt.setFlags(flags);
    return dt;
  }

  private Datatype newList(Datatype scalar) {
    QName qn = scalar.getQualifiedName();
    boolean keyItems = INTEGER_KEY.equals(scalar.getBase()) || INTEGER_KEY.equals(scalar.getId());
    Datatype list = newType(scalar.getList(), new QName(qn.getNamespaceURI(), qn.getLocalPart() + "?list"),
      keyItems && !INTEGER_KEY.equals(scalar.getId()) ? LIST_OF_INTEGER_KEY : LIST, scalar.getFlags());
    list.setListType(true);
    list.setTypeof(scalar.getId());
    return list;
  }
}
