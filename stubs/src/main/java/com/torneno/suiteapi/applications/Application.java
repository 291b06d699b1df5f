/* Stand-in for the server platform (not part of ix): an application, a content object holding the uuids of its
 * associated objects by type, its navigation items (pages) and its actions (process models). */
package com.torneno.suiteapi.applications;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.ix.xml.adapters.GlobalIdMapAdapter;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType
public class Application extends Content implements Serializable {
  private AssociatedObjects associatedObjects = new AssociatedObjects();
  private ApplicationNavigation applicationNavigation = new ApplicationNavigation();
  private ApplicationActions applicationActions = new ApplicationActions();

  public Application() {
    super(ContentConstants.TYPE_APPLICATION, 0);
  }

  public AssociatedObjects getAssociatedObjects() {
    return associatedObjects;
  }

  public void setAssociatedObjects(AssociatedObjects associatedObjects) {
    this.associatedObjects = associatedObjects;
  }

  public ApplicationNavigation getApplicationNavigation() {
    return applicationNavigation;
  }

  public void setApplicationNavigation(ApplicationNavigation applicationNavigation) {
    this.applicationNavigation = applicationNavigation;
  }

  public ApplicationActions getApplicationActions() {
    return applicationActions;
  }

  public void setApplicationActions(ApplicationActions applicationActions) {
    this.applicationActions = applicationActions;
  }

  @XmlTransient
  public ApplicationNavigationItem[] getNavigationItems() {
    return applicationNavigation.getNavigationItems();
  }

  @XmlTransient
  public ApplicationAction[] getActions() {
    return applicationActions.getActions();
  }

  /** The uuids of the associated objects of the type. */
  public <H extends Haul<I, U>, I, U> Set<U> getObjectsByType(Type<H, I, U> type) {
    return associatedObjects.getGlobalIdMap().get(type);
  }

  /** The associated objects, kept as uuids by type key. */
  @XmlType
  public static class AssociatedObjects implements Serializable {
    private final Map<String, LinkedHashSet<Object>> uuidsByTypeKey = new LinkedHashMap<>();

    @XmlElement
    @XmlJavaTypeAdapter(GlobalIdMapAdapter.class)
    @SuppressWarnings({"unchecked", "rawtypes"})
    public GlobalIdMap getGlobalIdMap() {
      GlobalIdMap map = new GlobalIdMap();
      for (Map.Entry<String, LinkedHashSet<Object>> entry : uuidsByTypeKey.entrySet()) {
        map.get((Type) Type.get(entry.getKey())).addAll(entry.getValue());
      }
      return map;
    }

    public void setGlobalIdMap(GlobalIdMap map) {
      uuidsByTypeKey.clear();
      if (map != null) {
        for (Type<?, ?, ?> type : Type.ALL_TYPES) {
          if (!map.get(type).isEmpty()) {
            uuidsByTypeKey.put(type.getKey(), new LinkedHashSet<>(map.get(type)));
          }
        }
      }
    }
  }

  @XmlType
  public static class ApplicationNavigation implements Serializable {
    private ApplicationNavigationItem[] navigationItems = new ApplicationNavigationItem[0];

    @XmlElement(name = "navigationItem")
    public ApplicationNavigationItem[] getNavigationItems() {
      return navigationItems;
    }

    public void setNavigationItems(ApplicationNavigationItem[] navigationItems) {
      this.navigationItems = navigationItems;
    }
  }

  @XmlType
  public static class ApplicationActions implements Serializable {
    private ApplicationAction[] actions = new ApplicationAction[0];

    @XmlElement(name = "action")
    public ApplicationAction[] getActions() {
      return actions;
    }

    public void setActions(ApplicationAction[] actions) {
      this.actions = actions;
    }
  }

  @Override
  public String toString() {
    return "Application[" + getId() + ", " + getUuid() + ", " + getName() + "]";
  }
}
