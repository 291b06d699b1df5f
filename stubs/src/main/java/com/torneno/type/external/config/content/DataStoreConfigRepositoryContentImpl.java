/* Stand-in for the server platform (not part of ix): the data store repository over the content service. Each data
 * store is a content object (DataStoreConfigContent); each draft or published configuration is a version of it; its
 * role map is the content's role map; its id is the id of the first version. No database is rebuilt: a configuration
 * always validates. */
package com.torneno.type.external.config.content;

import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.external.ValidationResult;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DataStoreConfigRepositoryContentImpl implements DataStoreConfigRepository {
  private final ContentService contentService;
  private final Provider datatypeModelProvider;

  public DataStoreConfigRepositoryContentImpl(ContentService contentService, Provider datatypeModelProvider) {
    this.contentService = contentService;
    this.datatypeModelProvider = datatypeModelProvider;
  }

  @Override
  public PersistedDataStoreConfig getVersion(Long id, Integer versionNumber) throws AppianException {
    Integer version = PersistedDataStoreConfig.VERSION_NUMBER_LATEST.equals(versionNumber) ? ContentConstants.VERSION_CURRENT
      : versionNumber;
    Content content = contentService.getVersion(id, version);
    PersistedDataStoreConfig dsc = ((DataStoreConfigContent) content).getDataStoreConfig();
    dsc.setId(content.getOriginalContentId());
    dsc.setUuid(content.getUuid());
    return dsc;
  }

  @Override
  public PersistedDataStoreConfig getDraft(Long id) throws AppianException {
    return getVersion(id, PersistedDataStoreConfig.VERSION_NUMBER_LATEST);
  }

  @Override
  public Long createDraft(PersistedDataStoreConfig dsc) throws AppianException {
    dsc.setDraft(true);
    Long id = contentService.create(toContent(dsc), ContentConstants.UNIQUE_NONE);
    dsc.setId(id);
    return id;
  }

  @Override
  public void updateDraft(PersistedDataStoreConfig dsc) throws AppianException {
    dsc.setDraft(true);
    contentService.createVersion(toContent(dsc), ContentConstants.UNIQUE_NONE);
  }

  @Override
  public void createVersion(PersistedDataStoreConfig dsc, boolean updateSchema) throws AppianException {
    dsc.setDraft(false);
    contentService.createVersion(toContent(dsc), ContentConstants.UNIQUE_NONE);
  }

  @Override
  public ValidationResult validate(PersistedDataStoreConfig dsc) {
    return new ValidationResult();
  }

  @Override
  public Set<ContentRole> getRoleSet(Long id) throws AppianException {
    return toRoleSet(contentService.getRoleMap(id, false));
  }

  @Override
  public void setRoleSet(Long id, Set<ContentRole> roleSet) throws AppianException {
    ContentRoleMap roleMap = new ContentRoleMap();
    roleMap.setRoles(roleSet.toArray(new ContentRole[0]));
    contentService.setRoleMap(id, roleMap, true);
  }

  @Override
  public Set<ContentRole> toRoleSet(ContentRoleMap roleMap) {
    return new HashSet<>(Arrays.asList(roleMap.getRoles()));
  }

  private static DataStoreConfigContent toContent(PersistedDataStoreConfig dsc) {
    DataStoreConfigContent content = new DataStoreConfigContent();
    content.setId(dsc.getId());
    content.setUuid(dsc.getUuid());
    content.setName(dsc.getName());
    content.setDataStoreConfig(dsc);
    return content;
  }
}
