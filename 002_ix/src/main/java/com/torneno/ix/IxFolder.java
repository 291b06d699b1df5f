/*
 * Looks up the folder by a fixed UUID once, in the constructor, and creates it under the knowledge
 * root when it is absent; getId then returns the cached id.
 */
package com.torneno.ix;

import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;

import org.apache.log4j.Logger;

/**
 * This class centralizes the ix folder id, creating the system ix folder
 * if it does not exist yet.
 *
 */
public class IxFolder {
  private final static Logger LOG = Logger.getLogger(IxFolder.class);

  private final Long ixFolderId; 

  public IxFolder(ContentService contentService) {

    Long ixFolderId = contentService.getIdByUuid("SYSTEM_FOLDER_IX");
    // Creation failures are logged rather than thrown, so the id stays null and getId returns
    // null.
    if (ixFolderId == null) {
      try {
        ixFolderId = createIxFolder(contentService);
      } catch (Exception e) {
        LOG.error("Error creating system ix folder", e);
      }
    }

    this.ixFolderId = ixFolderId;
  }

  public Long getId() {
    return ixFolderId;
  }

  private Long createIxFolder(ContentService contentService) throws Exception {

    Folder ixFolder = new KnowledgeFolder();
    ixFolder.setName("###SYSTEM_IX_FOLDER");
    ixFolder.setParent(ContentConstants.KNOWLEDGE_ROOT);
    ixFolder.setSecurity(32);
    ixFolder.removeSecurity(14);
    // Same UUID as the lookup in the constructor, so later instances find this folder instead of
    // creating another.
    ixFolder.setUuid("SYSTEM_FOLDER_IX");

    return contentService.create(ixFolder, ContentConstants.UNIQUE_NONE);
  }
}
