/* Stand-in for the server platform (not part of ix): the content service's extensions for the ix program: content with
 * its role map and test data, uuid and datatype look-ups, and the tracked items, paged by id bookmark. */
package com.torneno.content;

import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Approval;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public interface ExtendedContentService extends ContentService {
  /** Each content object with its role map and test data. */
  List<ContentData> buildContentData(List<Content> contents);

  Approval createVersionWithRoleMap(Content content, ContentRoleMap roleMap, Integer unique) throws AppianException;

  void saveTestData(Content content, List<TypedValue> testCases) throws InvalidContentException;

  /** The id of the content object of each uuid (null where there is none). */
  Long[] getIdsByUuid(String[] uuids);

  /** The datatype id of each content object (null where there is none). */
  Long[] getDatatypeIdsSafe(Long[] ids);

  /** The latest versions of all content objects, after the bookmark. */
  ResultPageWithBookmark getTrackedItemsAll(IdBookmark bookmark, int batchSize);

  /** The latest versions of the content objects that are not collaboration content (knowledge centers, communities,
   * folders, documents), after the bookmark. */
  ResultPageWithBookmark getTrackedItemsFilterCollabContent(IdBookmark bookmark, int batchSize);

  /** The latest versions of the content objects below the given roots, after the bookmark. */
  ResultPageWithBookmark getTrackedItemsByRoot(IdBookmark bookmark, int batchSize, long[] roots);
}
