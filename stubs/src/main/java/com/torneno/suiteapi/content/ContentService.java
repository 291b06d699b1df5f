/* Stand-in for the server platform (not part of ix): the content service (documents, folders, knowledge centers,
 * communities, rules, data stores, applications). Every version of a content object has its own id; the id of the first
 * version identifies the object. */
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

public interface ContentService {
  /** Creates a content object; unique is a ContentConstants.UNIQUE_* mode. Answers its id. */
  Long create(Content content, Integer unique) throws AppianException;

  /** Adds a version to the content object that content.getId() names. */
  Approval createVersion(Content content, Integer unique) throws AppianException;

  /** The version (ContentConstants.VERSION_* or a version number) of the content object that has the id. */
  Content getVersion(Long id, Integer version) throws InvalidContentException;

  Long getVersionId(Long id, Integer version) throws InvalidContentException;

  /** The given version of each content object whose type is in the type mask. */
  ResultList getVersionsList(Long[] ids, Integer version, int typeMask) throws InvalidContentException;

  /** The versions of a content object, sorted by version id. count -1 means all. */
  ResultList getAllVersionsPaging(Long id, int start, int count, Integer sortColumn, int sortOrder)
      throws InvalidContentException;

  /** The id of the content object with the uuid, or null. */
  Long getIdByUuid(String uuid);

  /** Copies the given columns (ContentConstants.COLUMN_*) of content into the latest version. */
  void updateFields(Content content, Integer[] columns, Integer unique) throws AppianException;

  /** Moves every version of the content object into another folder. */
  void move(Long id, Long newParent) throws InvalidContentException;

  /** Deletes a content object (and its children when deleteChildren). */
  void delete(Long id, boolean deleteChildren) throws InvalidContentException, HasChildrenException;

  ContentRoleMap getRoleMap(Long id, boolean inherited) throws InvalidContentException;

  /** Sets the role map; with overwrite false it is merged into the current one. */
  void setRoleMap(Long id, ContentRoleMap roleMap, Boolean overwrite) throws InvalidContentException;

  void setRoleMapForAllVersions(Long id, ContentRoleMap roleMap, Boolean overwrite) throws InvalidContentException;

  /** Adds the content object to the favorites of the acting user. */
  void addFavorite(Long id) throws InvalidContentException;

  /** The path of the file that holds a document version. */
  String getInternalFilename(Long id) throws InvalidContentException;

  /** Creates a document and answers a stream that writes its file. */
  ContentOutputStream upload(Document document, Integer unique) throws AppianException;

  /** Records the size of the file of a document version. */
  void setSizeOfDocumentVersion(Long id) throws InvalidContentException;
}
