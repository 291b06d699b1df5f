/* Stand-in for the server platform (not part of ix): the content service in memory, also the extended content service.
 * A content object is kept with all its versions, its role map and its test data; each version has its own id, and the
 * first version's id identifies the object. Documents keep their bytes in files of the host, in the folder
 * "documents" under the system property "ix.host.dir" (default: a new temporary folder), one file per version.
 * The service acts for the administrator (a new object gets the administrator as its administrator). */
package com.torneno.suiteapi.content;

import static com.torneno.suiteapi.content.ContentConstants.*;

import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.content.ContentData;
import com.torneno.content.ContentType;
import com.torneno.content.ExtendedContentService;
import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.object.test.TestData;
import com.torneno.security.SecurityConstants;
import com.torneno.services.HostStore;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeCenter;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class ContentServiceImpl implements ExtendedContentService {
  private static final Set<Long> COLLAB_DATATYPE_IDS = ImmutableSet.of(AppianTypeLong.KNOWLEDGE_CENTER,
      AppianTypeLong.COMMUNITY, AppianTypeLong.FOLDER, AppianTypeLong.DOCUMENT);

  private final HostStore<Item> items = new HostStore<>();
  private final Map<Long, Long> itemIdByVersionId = new HashMap<>();
  private final Set<Long> favorites = new HashSet<>();
  private final File documentFolder = documentFolder();

  /** A content object: its versions (oldest first), role map and test data. */
  private static class Item implements Serializable {
    private final ArrayList<Content> versions = new ArrayList<>();
    private ContentRoleMap roleMap = new ContentRoleMap();
    private ArrayList<TypedValue> testCases;

    Content latest() {
      return versions.get(versions.size() - 1);
    }
  }

  /** "documents" under the system property ix.host.dir, or a new temporary folder of this host. */
  private static File documentFolder() {
    String dir = System.getProperty("ix.host.dir");
    try {
      return dir != null ? new File(dir, "documents") : Files.createTempDirectory("ix-host").toFile();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public ContentServiceImpl() {
    KnowledgeFolder root = new KnowledgeFolder();
    root.setName("Knowledge Root");
    Item it = new Item();
    it.versions.add(newVersion(root, KNOWLEDGE_ROOT, "SYSTEM_KNOWLEDGE_ROOT"));
    items.put(KNOWLEDGE_ROOT, "SYSTEM_KNOWLEDGE_ROOT", it);
    itemIdByVersionId.put(KNOWLEDGE_ROOT, KNOWLEDGE_ROOT);
  }

  @Override
  public synchronized Long create(Content content, Integer unique) throws AppianException {
    checkUnique(content, unique, null);
    String uuid = HostStore.uuidOrNew(content.getUuid());
    if (items.getId(uuid) != null) {
      throw new AppianException("A content object with the uuid " + uuid + " exists already");
    }
    Long id = items.newId();
    Item it = new Item();
    it.versions.add(newVersion(content, id, uuid));
    it.roleMap.addAdministrators(new String[] {SecurityConstants.ADMIN_USERNAME});
    items.put(id, uuid, it);
    itemIdByVersionId.put(id, id);
    if (content instanceof Document) {
      createEmptyFile(file((Document) it.latest()));
    }
    changed(it, false);
    return id;
  }

  @Override
  public synchronized Approval createVersion(Content content, Integer unique) throws AppianException {
    Long itemId = itemId(content.getId());
    Item it = items.get(itemId);
    checkUnique(content, unique, itemId);
    Long id = items.newId();
    it.versions.add(newVersion(content, id, items.getUuid(itemId)));
    itemIdByVersionId.put(id, itemId);
    if (content instanceof Document) {
      createEmptyFile(file((Document) it.latest()));
    }
    put(itemId, it);
    return new Approval(new Long[] {id});
  }

  @Override
  public synchronized Approval createVersionWithRoleMap(Content content, ContentRoleMap roleMap, Integer unique)
      throws AppianException {
    Approval approval = createVersion(content, unique);
    setRoleMap(approval.getId()[0], roleMap, Boolean.TRUE);
    return approval;
  }

  @Override
  public synchronized Content getVersion(Long id, Integer version) throws InvalidContentException {
    Long itemId = itemId(id);
    Item it = items.get(itemId);
    int n = version == VERSION_CURRENT ? it.versions.size() - 1 : version;
    if (n < 0 || n >= it.versions.size()) {
      throw new InvalidContentException("Content object " + id + " has no version " + version);
    }
    return decorate(itemId, it, it.versions.get(n));
  }

  @Override
  public synchronized Long getVersionId(Long id, Integer version) throws InvalidContentException {
    return getVersion(id, version).getId();
  }

  @Override
  public synchronized ResultList getVersionsList(Long[] ids, Integer version, int typeMask)
      throws InvalidContentException {
    List<Content> found = new ArrayList<>();
    for (Long id : ids) {
      Content c = getVersion(id, version);
      if ((type(c) & typeMask) != 0) {
        found.add(c);
      }
    }
    return resultList(found.toArray(new Content[0]));
  }

  /** The stand-in sorts the versions by version id, whatever the sort column. */
  @Override
  public synchronized ResultList getAllVersionsPaging(Long id, int start, int count, Integer sortColumn, int sortOrder)
      throws InvalidContentException {
    Long itemId = itemId(id);
    Item it = items.get(itemId);
    List<Content> versions = new ArrayList<>();
    for (Content v : it.versions) {
      versions.add(decorate(itemId, it, v));
    }
    if (sortOrder != Constants.SORT_ORDER_ASCENDING) {
      Collections.reverse(versions);
    }
    int from = Math.min(start, versions.size());
    int to = count < 0 ? versions.size() : Math.min(versions.size(), from + count);
    return resultList(versions.subList(from, to).toArray(new Content[0]));
  }

  @Override
  public synchronized Long getIdByUuid(String uuid) {
    return items.getId(uuid);
  }

  @Override
  public synchronized void updateFields(Content content, Integer[] columns, Integer unique) throws AppianException {
    Long itemId = itemId(content.getId());
    Item it = items.get(itemId);
    Content latest = it.latest();
    for (Integer column : columns) {
      switch (column) {
        case COLUMN_NAME:
          latest.setName(content.getName());
          checkUnique(latest, unique, itemId);
          break;
        case COLUMN_DESCRIPTION:
          latest.setDescription(content.getDescription());
          break;
        case COLUMN_VISIBILITY:
          latest.setVisibility(content.getVisibility());
          break;
        case COLUMN_FORUM:
          latest.setForum(content.getForum());
          break;
        case COLUMN_EXPIRATION_DAYS:
          ((KnowledgeCenter) latest).setExpirationDays(((KnowledgeCenter) content).getExpirationDays());
          break;
        case COLUMN_ATTRIBUTES:
          latest.setAttributes(content.getAttributes());
          break;
        case COLUMN_SIZE:
          ((Document) latest).setSize(((Document) content).getSize());
          break;
        default:
          throw new IllegalArgumentException("Column " + column + " cannot be updated");
      }
    }
    latest.setUpdatedTimestamp(now());
    put(itemId, it);
  }

  @Override
  public synchronized void move(Long id, Long newParent) throws InvalidContentException {
    Long itemId = itemId(id);
    itemId(newParent);
    Item it = items.get(itemId);
    for (Content v : it.versions) {
      v.setParent(newParent);
    }
    put(itemId, it);
  }

  @Override
  public synchronized void delete(Long id, boolean deleteChildren) throws InvalidContentException, HasChildrenException {
    Long itemId = itemId(id);
    List<Long> children = new ArrayList<>();
    for (Long otherId : items.getIds()) {
      if (itemId.equals(items.get(otherId).latest().getParent())) {
        children.add(otherId);
      }
    }
    if (!children.isEmpty() && !deleteChildren) {
      throw new HasChildrenException("Content object " + id + " has children");
    }
    for (Long child : children) {
      delete(child, true);
    }
    Item it = items.remove(itemId);
    for (Content v : it.versions) {
      itemIdByVersionId.remove(v.getId());
      if (v instanceof Document) {
        file((Document) v).delete();
      }
    }
    favorites.remove(itemId);
    changed(it, true);
  }

  /** The stand-in keeps no inherited roles. */
  @Override
  public synchronized ContentRoleMap getRoleMap(Long id, boolean inherited) throws InvalidContentException {
    return items.get(itemId(id)).roleMap;
  }

  @Override
  public synchronized void setRoleMap(Long id, ContentRoleMap roleMap, Boolean overwrite) throws InvalidContentException {
    Long itemId = itemId(id);
    Item it = items.get(itemId);
    if (Boolean.FALSE.equals(overwrite)) {
      it.roleMap.mergeWith(roleMap);
    } else {
      it.roleMap = roleMap;
    }
    put(itemId, it);
  }

  /** All versions of a content object share its role map. */
  @Override
  public synchronized void setRoleMapForAllVersions(Long id, ContentRoleMap roleMap, Boolean overwrite)
      throws InvalidContentException {
    setRoleMap(id, roleMap, overwrite);
  }

  @Override
  public synchronized void addFavorite(Long id) throws InvalidContentException {
    // This stub keeps one set of favorites shared by every caller, unlike the platform, which adds
    // the favorite for the acting user only.
    favorites.add(itemId(id));
  }

  @Override
  public synchronized String getInternalFilename(Long id) throws InvalidContentException {
    for (Content v : items.get(itemId(id)).versions) {
      if (v.getId().equals(id) && v instanceof Document) {
        return file((Document) v).getPath();
      }
    }
    throw new InvalidContentException("Content object " + id + " is not a document");
  }

  @Override
  public synchronized ContentOutputStream upload(Document document, Integer unique) throws AppianException {
    Long id = create(document, unique);
    try {
      return new ContentOutputStream(getInternalFilename(id), id, this);
    } catch (FileNotFoundException e) {
      throw new AppianException(e);
    }
  }

  @Override
  public synchronized void setSizeOfDocumentVersion(Long id) throws InvalidContentException {
    Long itemId = itemId(id);
    Item it = items.get(itemId);
    for (Content v : it.versions) {
      if (v.getId().equals(id) && v instanceof Document) {
        ((Document) v).setSize((int) file((Document) v).length());
      }
    }
    put(itemId, it);
  }

  @Override
  public synchronized List<ContentData> buildContentData(List<Content> contents) {
    List<ContentData> data = new ArrayList<>();
    for (Content c : contents) {
      Long itemId = itemIdByVersionId.get(c.getId());
      Item it = itemId == null ? null : items.get(itemId);
      ContentRoleMap roleMap = it == null ? null : it.roleMap;
      TestData testData = it == null || it.testCases == null ? null : new TestData(it.testCases);
      data.add(new ContentData(c, roleMap, testData));
    }
    return data;
  }

  @Override
  public synchronized void saveTestData(Content content, List<TypedValue> testCases) throws InvalidContentException {
    Long itemId = itemId(content.getId());
    Item it = items.get(itemId);
    it.testCases = testCases == null ? null : new ArrayList<>(testCases);
    put(itemId, it);
  }

  @Override
  public synchronized Long[] getIdsByUuid(String[] uuids) {
    Long[] ids = new Long[uuids.length];
    for (int i = 0; i < uuids.length; i++) {
      ids[i] = items.getId(uuids[i]);
    }
    return ids;
  }

  @Override
  public synchronized Long[] getDatatypeIdsSafe(Long[] ids) {
    Long[] datatypeIds = new Long[ids.length];
    for (int i = 0; i < ids.length; i++) {
      Long itemId = itemIdByVersionId.get(ids[i]);
      datatypeIds[i] = itemId == null ? null : ContentType.getDatatypeId(items.get(itemId).latest());
    }
    return datatypeIds;
  }

  @Override
  public synchronized ResultPageWithBookmark getTrackedItemsAll(IdBookmark bookmark, int batchSize) {
    return trackedItems(bookmark, batchSize, c -> true);
  }

  @Override
  public synchronized ResultPageWithBookmark getTrackedItemsFilterCollabContent(IdBookmark bookmark, int batchSize) {
    return trackedItems(bookmark, batchSize, c -> !COLLAB_DATATYPE_IDS.contains(ContentType.getDatatypeId(c)));
  }

  @Override
  public synchronized ResultPageWithBookmark getTrackedItemsByRoot(IdBookmark bookmark, int batchSize, long[] roots) {
    Set<Long> rootIds = new HashSet<>();
    for (long root : roots) {
      rootIds.add(root);
    }
    return trackedItems(bookmark, batchSize, c -> isBelow(c, rootIds));
  }

  /** The latest versions of the matching objects whose id is above the bookmark: a page of them, and how many there are. */
  private ResultPageWithBookmark trackedItems(IdBookmark bookmark, int batchSize, Predicate<Content> filter) {
    long after = bookmark == null ? 0L : bookmark.getId();
    List<Long> itemIds = items.getIds();
    Collections.sort(itemIds);
    List<Content> matching = new ArrayList<>();
    for (Long itemId : itemIds) {
      Item it = items.get(itemId);
      if (itemId > after && filter.test(it.latest())) {
        matching.add(decorate(itemId, it, it.latest()));
      }
    }
    List<Content> page = matching.subList(0, Math.min(batchSize, matching.size()));
    ResultPageWithBookmark rp = new ResultPageWithBookmark();
    rp.setResults(page.toArray(new Content[0]));
    rp.setAvailableItems(matching.size());
    rp.setBookmark(new IdBookmark(page.isEmpty() ? after : page.get(page.size() - 1).getOriginalContentId()));
    return rp;
  }

  private boolean isBelow(Content c, Set<Long> rootIds) {
    Set<Long> seen = new HashSet<>();
    Long parent = c.getParent();
    while (parent != null && seen.add(parent)) {
      if (rootIds.contains(parent)) {
        return true;
      }
      Long parentItemId = itemIdByVersionId.get(parent);
      parent = parentItemId == null ? null : items.get(parentItemId).latest().getParent();
    }
    return false;
  }

  /** Throws when the uniqueness mode forbids the content's name (another object than self of the same type has it). */
  private void checkUnique(Content content, Integer unique, Long self) throws AppianException {
    if (unique == UNIQUE_NONE) {
      return;
    }
    for (Long itemId : items.getIds()) {
      Content other = items.get(itemId).latest();
      if (!itemId.equals(self) && type(other) == type(content) && other.getName() != null
          && other.getName().equalsIgnoreCase(content.getName())
          && (unique != UNIQUE_FOR_TYPE || Objects.equals(other.getParent(), content.getParent()))) {
        throw new AppianException("Content object " + itemId + " has the name \"" + content.getName() + "\" already");
      }
    }
  }

  private Long itemId(Long id) throws InvalidContentException {
    Long itemId = id == null ? null : itemIdByVersionId.get(id);
    if (itemId == null) {
      throw new InvalidContentException("No content object has the id " + id);
    }
    return itemId;
  }

  private void put(Long itemId, Item it) {
    items.put(itemId, items.getUuid(itemId), it);
    changed(it, false);
  }

  private static Content newVersion(Content content, Long id, String uuid) {
    Content v = asPlatformClass(HostStore.copy(content));
    v.setId(id);
    v.setUuid(uuid);
    v.setUpdatedTimestamp(now());
    return v;
  }

  /** The platform keeps a document as a plain Document, whatever subclass of it the caller hands in (ix's reports). */
  private static Content asPlatformClass(Content v) {
    if (!(v instanceof Document) || v.getClass() == Document.class) {
      return v;
    }
    Document d = new Document();
    try {
      for (Class<?> c = Document.class; c != Object.class; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          if (!Modifier.isStatic(f.getModifiers())) {
            f.setAccessible(true);
            f.set(d, f.get(v));
          }
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return d;
  }

  /** A new document has a file from the start (empty until it is written). */
  private static void createEmptyFile(File file) {
    try {
      file.createNewFile();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A version as callers see it: with the ids of the first and latest versions and, for a document, its file. */
  private Content decorate(Long itemId, Item it, Content v) {
    v.setOriginalContentId(itemId);
    v.setLatestVersionId(it.latest().getId());
    if (v instanceof Document) {
      ((Document) v).setInternalFilename(file((Document) v).getPath());
    }
    return v;
  }

  private File file(Document version) {
    documentFolder.mkdirs();
    String extension = version.getExtension();
    return new File(documentFolder, version.getId() + (extension == null || extension.isEmpty() ? "" : "." + extension));
  }

  private static int type(Content c) {
    return c.getType() == null ? 0 : c.getType();
  }

  private static Timestamp now() {
    return new Timestamp(System.currentTimeMillis());
  }

  private static ResultList resultList(Content[] results) {
    Integer[] codes = new Integer[results.length];
    Arrays.fill(codes, 0);
    return new ResultList(results, codes);
  }

  /** Reports the change of a content object to the K tracked-changes listeners (the change logs among them). */
  private static void changed(Item it, boolean deleted) {
    ReturnConversionMap.trackChange(deleted ? KTxnOp.KTxnOpType.DELETE : KTxnOp.KTxnOpType.UPSERT,
        ContentType.getDatatypeId(it.latest()), it.latest().getUuid(), null);
  }
}
