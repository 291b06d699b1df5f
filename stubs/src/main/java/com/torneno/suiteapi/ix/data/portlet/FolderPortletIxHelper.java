/* Stand-in for the server platform (not part of ix): the ix helper of the "folder" portlet type (a document directory).
 * Its parameter "folderId" names a content folder, bound by uuid in a package. The type keeps extra data beside the
 * parameters; its entry "resources" names (comma-separated) the files it keeps for the portlet, which travel as
 * resources of the portlet. */
package com.torneno.suiteapi.ix.data.portlet;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.portal.PortletServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FolderPortletIxHelper extends PortletIxHelper {
  public static final String FOLDER_ID = "folderId";
  public static final String RESOURCES = "resources";

  private static PortletServiceImpl portlets() {
    return ApplicationContextHolder.getBean(PortletServiceImpl.class);
  }

  @Override
  public Map<String, String> exportExtraData(Long portletId, ServiceContext sc) throws AppianException {
    Map<String, String> data = portlets().getExtraData(portletId);
    return data.isEmpty() ? null : data;
  }

  @Override
  public void exportResources(Long portletId, ServiceContext sc, ResourceExporter exporter) throws AppianException {
    PortletServiceImpl portlets = portlets();
    for (String name : StringUtils.split(StringUtils.defaultString(portlets.getExtraData(portletId).get(RESOURCES)), ',')) {
      try {
        exporter.exportResource(name, new ByteArrayInputStream(portlets.getResource(portletId, name)));
      } catch (Exception e) {
        throw new AppianException(e);
      }
    }
  }

  @Override
  public void importExtraDataAndResources(Long portletId, Map<String, String> extraData, ServiceContext sc,
      ResourceImporter importer) throws AppianException {
    PortletServiceImpl portlets = portlets();
    portlets.setExtraData(portletId, extraData);
    String names = extraData == null ? null : extraData.get(RESOURCES);
    for (String name : StringUtils.split(StringUtils.defaultString(names), ',')) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
        importer.importResource(name, bytes);
      } catch (Exception e) {
        throw new AppianException(e);
      }
      portlets.setResource(portletId, name, bytes.toByteArray());
    }
  }

  @Override
  public void replaceIdsWithUuids(Map<String, Object> parameters, ExportBinder binder) throws AppianException {
    Object folderId = parameters.get(FOLDER_ID);
    if (folderId != null) {
      parameters.put(FOLDER_ID, binder.bind(Type.CONTENT, ((Number) folderId).longValue()));
    }
  }

  @Override
  public void replaceUuidsWithIds(Map<String, Object> parameters, ImportBinder binder) throws AppianException {
    Object folderUuid = parameters.get(FOLDER_ID);
    if (folderUuid != null) {
      parameters.put(FOLDER_ID, binder.bind(Type.CONTENT, (String) folderUuid));
    }
  }
}
