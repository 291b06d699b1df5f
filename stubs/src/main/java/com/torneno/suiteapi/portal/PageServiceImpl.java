/* Stand-in for the server platform (not part of ix): the portal pages, in memory (the K engine is not rebuilt); each change
 * is reported to the K tracked-changes listeners. A page keeps its layout as portlet ids per zone; the portlets themselves
 * are the portlet service's. The creator of a page is its administrator until the role map is set. */
package com.torneno.suiteapi.portal;

import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.services.HostStore;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.InvalidPageException;
import com.torneno.type.AppianTypeLong;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageServiceImpl implements PageService {
  private static class PageRecord implements Serializable {
    Page page;
    final List<ArrayList<Long>> zones = new ArrayList<>();
  }

  private final HostStore<PageRecord> store = new HostStore<>();
  private final PortletService portletService;
  private final ServiceContextProvider serviceContextProvider;

  public PageServiceImpl(PortletService portletService, ServiceContextProvider serviceContextProvider) {
    this.portletService = portletService;
    this.serviceContextProvider = serviceContextProvider;
  }

  private PageRecord record(Long id) throws InvalidPageException {
    PageRecord record = store.get(id);
    if (record == null) {
      throw new InvalidPageException("No page with id " + id);
    }
    return record;
  }

  private void save(PageRecord record) {
    store.put(record.page.getId(), record.page.getUuid(), record);
    ReturnConversionMap.trackChange(KTxnOp.KTxnOpType.UPSERT, AppianTypeLong.PAGE, record.page.getUuid(), null);
  }

  @Override
  public Page getPage(Long id) throws InvalidPageException {
    PageRecord record = record(id);
    Page page = record.page;
    Portlet[][] portlets = new Portlet[record.zones.size()][];
    for (int zone = 0; zone < portlets.length; zone++) {
      List<Portlet> zonePortlets = new ArrayList<>();
      for (Long portletId : record.zones.get(zone)) {
        try {
          zonePortlets.add(portletService.getPortlet(portletId));
        } catch (AppianException e) {
          // a portlet deleted since it was placed is not shown
        }
      }
      portlets[zone] = zonePortlets.toArray(new Portlet[0]);
    }
    page.setPortlets(portlets);
    return page;
  }

  @Override
  public synchronized Long createPage(Page given) {
    Page page = HostStore.copy(given);
    Long id = store.newId();
    page.setId(id);
    page.setUuid(HostStore.uuidOrNew(page.getUuid()));
    page.setState(Page.STATE_DRAFT);
    PageRoleMap roleMap = new PageRoleMap();
    roleMap.setAdministrators(new String[] {serviceContextProvider.get().getIdentity().getIdentity()});
    page.setRoleMap(roleMap);
    PageRecord record = new PageRecord();
    record.page = page;
    resize(record, page.getZoneCount());
    save(record);
    return id;
  }

  private static void resize(PageRecord record, int zoneCount) {
    record.page.setZoneCount(zoneCount);
    record.page.setPortlets(null);
    while (record.zones.size() < zoneCount) {
      record.zones.add(new ArrayList<>());
    }
    while (record.zones.size() > Math.max(zoneCount, 1)) {
      record.zones.get(record.zones.size() - 2).addAll(record.zones.remove(record.zones.size() - 1));
    }
  }

  @Override
  public synchronized void publishDraft(Long id) throws InvalidPageException {
    PageRecord record = record(id);
    record.page.setState(Page.STATE_PUBLISHED);
    save(record);
  }

  @Override
  public Page takeDraft(Long id) throws InvalidPageException {
    return getPage(id);
  }

  @Override
  public synchronized void updatePage(Page page) throws InvalidPageException {
    PageRecord record = record(page.getId());
    record.page.setName(page.getName());
    record.page.setDescription(page.getDescription());
    record.page.setType(page.getType());
    record.page.setUrl(page.getUrl());
    record.page.setCategoryId(page.getCategoryId());
    save(record);
  }

  @Override
  public synchronized void setPageUrl(Long id, String url) throws InvalidPageException {
    PageRecord record = record(id);
    record.page.setUrl(url);
    save(record);
  }

  @Override
  public synchronized void removePortlet(Long pageId, Long portletId, int action) throws InvalidPageException {
    PageRecord record = record(pageId);
    for (List<Long> zone : record.zones) {
      zone.remove(portletId);
    }
    save(record);
  }

  @Override
  public synchronized void changePageTemplate(Long pageId, String template, int zoneCount) throws InvalidPageException {
    PageRecord record = record(pageId);
    record.page.setTemplate(template);
    resize(record, zoneCount);
    save(record);
  }

  @Override
  public synchronized void addPortlets(Long pageId, Long[] portletIds, Integer[] zones, int[] indexes) throws AppianException {
    PageRecord record = record(pageId);
    for (int i = 0; i < portletIds.length; i++) {
      portletService.getPortlet(portletIds[i]);
      while (record.zones.size() <= zones[i]) {
        record.zones.add(new ArrayList<>());
      }
      List<Long> zone = record.zones.get(zones[i]);
      zone.add(Math.min(indexes[i], zone.size()), portletIds[i]);
    }
    record.page.setZoneCount(Math.max(record.page.getZoneCount(), record.zones.size()));
    save(record);
  }

  @Override
  public PageRoleMap getRoleMapForPage(Long id) throws InvalidPageException {
    return record(id).page.getRoleMap();
  }

  @Override
  public synchronized void setRoleMapForPage(Long id, PageRoleMap roleMap) throws InvalidPageException {
    PageRecord record = record(id);
    record.page.setRoleMap(roleMap);
    save(record);
  }

  public Long getId(String uuid) {
    return store.getId(uuid);
  }

  public String getUuid(Long id) {
    return store.getUuid(id);
  }
}
