/* Stand-in for the server platform (not part of ix): the applications. As on the server, an application is a content
 * object: the content service keeps it (ids, uuids, versions, role maps, change tracking). */
package com.torneno.suiteapi.applications;

import com.torneno.content.ExtendedContentService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ApplicationServiceImpl implements ApplicationService {
  private final ExtendedContentService contentService;

  public ApplicationServiceImpl(ExtendedContentService contentService) {
    this.contentService = contentService;
  }

  @Override
  public Application getApplication(Long id) throws AppianException {
    Content content = contentService.getVersion(id, ContentConstants.VERSION_CURRENT);
    if (!(content instanceof Application)) {
      throw new AppianException("Content object " + id + " is not an application");
    }
    return (Application) content;
  }

  @Override
  public Long create(Application application) throws AppianException {
    return contentService.create(application, ContentConstants.UNIQUE_NONE);
  }

  @Override
  public void save(Application application) throws AppianException {
    Long id = application.getId();
    getApplication(id);
    contentService.createVersionWithRoleMap(application, contentService.getRoleMap(id, false), ContentConstants.UNIQUE_NONE);
  }

  @Override
  public ApplicationRoleMap getRoleMap(Long id) throws AppianException {
    getApplication(id);
    return new ApplicationRoleMap(contentService.getRoleMap(id, false));
  }

  @Override
  public void setRoleMap(Long id, ApplicationRoleMap roleMap) throws AppianException {
    getApplication(id);
    contentService.setRoleMap(id, roleMap.getContentRoleMap(), Boolean.TRUE);
  }

  @Override
  public ResultPage getApplicationsPaging(int start, int count, Integer sortColumn, Integer sortOrder, boolean includeDetails) {
    List<Application> applications = new ArrayList<>();
    for (Object content : contentService.getTrackedItemsAll(null, Integer.MAX_VALUE).getResults()) {
      if (content instanceof Application) {
        applications.add((Application) content);
      }
    }
    Comparator<Application> order = Objects.equals(sortColumn, ContentConstants.COLUMN_NAME)
        ? Comparator.comparing(Application::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
        : Comparator.comparing(Application::getOriginalContentId);
    applications.sort(Objects.equals(sortOrder, Constants.SORT_ORDER_ASCENDING) ? order : order.reversed());
    int from = Math.min(start, applications.size());
    int to = count < 0 ? applications.size() : Math.min(from + count, applications.size());
    return new ResultPage(applications.subList(from, to).toArray(new Application[0]));
  }

  /** The id of the application with the uuid, or null. */
  public Long getId(String uuid) {
    Long id = contentService.getIdsByUuid(new String[] {uuid})[0];
    return id != null && getUuid(id) != null ? id : null;
  }

  /** The uuid of the application with the id (of any of its versions), or null. */
  public String getUuid(Long id) {
    try {
      return getApplication(id).getUuid();
    } catch (AppianException e) {
      return null;
    }
  }
}
