/*
 * Carries a page and its role map between export and import. On export, populate loads the page
 * and its role map by id and adds the ids of every portlet on the page to the driver's remaining
 * PORTLET set, so those portlets get exported as well. On import, the page and roleMap fields
 * (filled by the setters) drive either create, which makes a new page, or update, which overwrites
 * an existing one. Both then rebuild the portlet layout through addPortlets, publish the draft and
 * apply the role map.
 */
package com.torneno.ix.data;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.ix.xml.adapters.RoleMapAdapter;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.portal.Page;
import com.torneno.suiteapi.portal.PageRoleMap;
import com.torneno.suiteapi.portal.PageService;
import com.torneno.suiteapi.portal.Portlet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
@XmlType (propOrder={"page", "roleMap"})
public class PageHaul extends Haul<Long, String> {

	// Read by create, update and addPortlets, so it must be set before any of them run; create and
	// update also write the uuid (and update the id) into this object.
	private Page page;
	private PageRoleMap roleMap;
	
	@XmlTransient
	@Override
	public LocaleString getName() {
		// Returns null until a page has been set, for example before populate or unmarshalling.
		return page == null ? null :
	         new LocaleString(page.getName());
	}
	
	@XmlElement
	@HasForeignKeys(breadcrumb=BreadcrumbText.page)
	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	@XmlElement
	@XmlJavaTypeAdapter(RoleMapAdapter.class)
	@HasForeignKeys(breadcrumb=BreadcrumbText.roleMap)
	public RoleMap getRoleMap() {
		return roleMap;
	}
	
	// Any RoleMap is copied into a PageRoleMap so the field keeps the type PageService expects;
	// null stays null, and create and update treat null specially.
	public void setRoleMap(RoleMap roleMap) {
		if (roleMap == null) {
			this.roleMap = null;
		} else {
			this.roleMap = new PageRoleMap(roleMap);
		}
	}	
	
	@Override
	protected void populate(ServiceManager manager, ServiceContext context, Long id, String uuid, ExportDriver driver) throws AppianException {
		PageService ps = ServiceLocator.getPageService(context);
		page = ps.getPage(id);
		roleMap = page.getRoleMap();
		
		// A set drops duplicate portlet ids, so a portlet placed in several zones is queued only
		// once.
		Set<Long> portletIds = new HashSet<Long>();
		Portlet[][] portletsToExport = page.getPortlets();
		for (Portlet[] portlets : portletsToExport) {
		  for (Portlet portlet : portlets) {
		    portletIds.add(portlet.getId());
		  }
		}
		// The driver must already hold a collection under Type.PORTLET, or this call fails with a
		// NullPointerException.
		driver.getRemaining().get(Type.PORTLET).addAll(portletIds);
	}
	
	@Override
	protected Long create(ServiceManager manager, ServiceContext context, String uuid, ImportDriver driver) throws AppianException {
		PageService ps = ServiceLocator.getPageService(context);
		
		// The imported uuid is stamped on the page before createPage, so the new page carries it.
		page.setUuid(uuid);
		Long id = ps.createPage(page);
		
		// Pages of type 1 get no portlets here; every other type gets the imported portlet grid.
		if (page.getType() != 1) {
		  addPortlets(id, ps);
		}
		
		// Publishing happens after the portlets are added and before the role map is set.
		ps.publishDraft(id);
	    if (roleMap != null) {
	      ps.setRoleMapForPage(id, roleMap);
	    } else {
	      // Without an imported role map, the page keeps the role map the service assigned at
	      // creation, minus the importing user as an administrator.
	      PageRoleMap createdPRM = ps.getRoleMapForPage(id);
	      String currentUser = context.getIdentity().getIdentity();
	      createdPRM.removeAdministrators(new String[] { currentUser });
	      ps.setRoleMapForPage(id, createdPRM);
	    }		
		return id;
	}

	@Override
	protected Long update(ServiceManager manager, ServiceContext context, String uuid, Long id, ImportDriver driver) throws AppianException {
		PageService ps = ServiceLocator.getPageService(context);

		// takeDraft supplies the existing page, whose category, state and portlets are used below.
		Page existingPage = ps.takeDraft(id);

		page.setUuid(uuid);
		page.setId(id);
		// The category comes from the existing page, not the imported one.
		page.setCategoryId(existingPage.getCategoryId());
		ps.updatePage(page);
		
		// A type 1 page only has its URL set, and it is published unless the existing page's state
		// is 2.
		if (page.getType() == 1) {
		  ps.setPageUrl(id, page.getUrl());
		  if (existingPage.getState() != 2) {
	        ps.publishDraft(id);
	      }
		} else {
		  // Every existing portlet is removed first: shareable ones are deactivated and the rest
		  // deleted.
		  Portlet[][] existingPortlets = existingPage.getPortlets();
		  for (Portlet[] zonePortlets : existingPortlets) {
		    for (Portlet portlet : zonePortlets) {
		      int action = portlet.isShareable() ? PageService.DEACTIVATE_PORTLET : PageService.DELETE_PORTLET;
		      ps.removePortlet(id, portlet.getId(), action);
		    }
		  }
		  // The template and zone count change before addPortlets, so the imported zone numbers
		  // refer to the new layout.
		  ps.changePageTemplate(id, page.getTemplate(), page.getZoneCount());
		  addPortlets(id, ps);
		  ps.publishDraft(id);
		}

		// A null role map becomes an empty PageRoleMap, so the page's existing roles are replaced
		// rather than kept.
		ps.setRoleMapForPage(id, (roleMap == null) ? new PageRoleMap() : roleMap);
		return id;
	}
	
	// Flattens the page's portlet grid into three parallel arrays of id, zone and position. For
	// example, zones [[a,b],[c]] give ids [a,b,c], zones [0,0,1] and indices [0,1,0]. A null grid
	// adds nothing.
	private void addPortlets(Long pageId, PageService ps) throws AppianException {
	  	Portlet[][] portlets = page.getPortlets();
	    if (portlets == null) {
	      return;
	    }
	    List<Long> portletList = new ArrayList<Long>();
	    List<Integer> zoneList = new ArrayList<Integer>();
	    List<Integer> indexList = new ArrayList<Integer>();
	    for (int zone = 0; zone < portlets.length; zone++) {
	      Portlet[] zonePortlets = portlets[zone];
	      for (int index = 0; index < zonePortlets.length; index++) {
	        portletList.add(zonePortlets[index].getId());
	        zoneList.add(zone);
	        indexList.add(index);
	      }
	    }
	    Long[] portletArr = portletList.toArray(new Long[] {});
	    Integer[] zoneArr = zoneList.toArray(new Integer[] {});
	    // ArrayUtils.toPrimitive turns the Integer[] into the int[] that addPortlets takes for
	    // positions.
	    int[] indexArr = ArrayUtils.toPrimitive(indexList.toArray(new Integer[] {}));
	    ps.addPortlets(pageId, portletArr, zoneArr, indexArr);
	}
	
	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		tsb.append("page", page);
		tsb.append("roleMap", roleMap);
		return tsb.toString();
	}

}
