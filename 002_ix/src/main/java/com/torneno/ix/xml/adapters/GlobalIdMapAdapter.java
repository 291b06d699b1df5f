/*
 * Writes a GlobalIdMap as a list of entries, one per type, each holding the type key and a list of
 * id strings, and reads that list back into a new GlobalIdMap. marshal walks every type in
 * Type.ALL_TYPES and turns that type's set into strings with toStringList. unmarshal looks each
 * type key up with Type.get and adds the strings to the matching set. The datatype type is the one
 * special case: its members are written with toString and parsed back to QName values through
 * DatatypeUtils.valueOf.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Type;
import com.torneno.type.util.DatatypeUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class GlobalIdMapAdapter extends XmlAdapter<GlobalIdMapAdapter.GlobalIdEntryArray, GlobalIdMap>
{
  private static final Logger LOG = Logger.getLogger(GlobalIdMapAdapter.class);

  @Override
  public GlobalIdEntryArray marshal(GlobalIdMap map) throws Exception
  {
    if (map == null)
    {
      return null;
    }

    List<GlobalIdEntry> mapEntries = new ArrayList<GlobalIdEntry>();

    // An entry is added for every type in this loop, whatever the size of its set.
    for (Type<?, ?, ?> t : Type.ALL_TYPES) {
      List<String> entriesPerType = toStringList(t.getKey(), map.get(t));
      GlobalIdEntry mapWrapper = new GlobalIdEntry(t.getKey(), entriesPerType);
      mapEntries.add(mapWrapper);
    }

    return new GlobalIdEntryArray(mapEntries.toArray(new GlobalIdEntry[mapEntries.size()]));
  }

  private List<String> toStringList(String typeKey, Set objectSet) {
    if ("datatype".equals(typeKey)) {
      List<String> r = new ArrayList<String>();
      for (Object object : objectSet) {
        r.add(object.toString());
      }
      return r;
    } else {
      // Other types are copied as they stand, with the raw Set taken to hold Strings already.
      return new ArrayList<String>(objectSet);
    }
  }

  @Override
  public GlobalIdMap unmarshal(GlobalIdMapAdapter.GlobalIdEntryArray setEntries) throws Exception
  {
    if (setEntries == null)
    {
      return null;
    }

    GlobalIdMap globalIdMap = new GlobalIdMap();
    for (GlobalIdEntry aSetWrapperEntry : setEntries.items) {
      List<String> uuids = aSetWrapperEntry.uuids;
      // A missing uuids wrapper element leaves the list null, and that entry is skipped without a
      // warning.
      if (uuids != null) {
        String typeKey = aSetWrapperEntry.getType();
        Type<?, ?, ?> entryType = Type.get(typeKey);
        // A type key that Type.get does not know is logged and skipped rather than failing the
        // whole read.
        if (entryType == null) {
          LOG.warn("Skipping " + typeKey + " in adaptation of GlobalIdMap");
        } else {
          Set<Object> mapSetEntry = globalIdMap.get((Type) entryType);
          if ("datatype".equals(typeKey)) {
            // A LinkedHashSet keeps the order of the uuid strings and drops repeats before they
            // are added to the map's set.
            Set<QName> datatypeQNames = new LinkedHashSet<QName>();
            for (String uuid : uuids) {
              datatypeQNames.add(DatatypeUtils.valueOf(uuid));
            }
            mapSetEntry.addAll(datatypeQNames);
          } else {
            mapSetEntry.addAll(uuids);
          }
        }
      }
    }

    return globalIdMap;
  }

  @XmlType(propOrder = {"items"})
  public static final class GlobalIdEntryArray
  {

    private GlobalIdEntry[] items;

    GlobalIdEntryArray() { }

    public GlobalIdEntryArray(GlobalIdEntry[] items) {
      this.items = items;
    }

    @XmlElement(name = "item", nillable = true)
    public GlobalIdEntry[] getItems() {
      return items;
    }

    public void setItems(GlobalIdEntry[] items) {
      this.items = items;
    }

  }

  @XmlType(propOrder = {"type", "uuids"})
  public static class GlobalIdEntry
  {

    private String type;
    private List<String> uuids;

    public GlobalIdEntry() { }

    public GlobalIdEntry(String type, List<String> uuids)
    {
      this.type = type;
      this.uuids = uuids;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    @XmlElementWrapper(name = "uuids")
    @XmlElement(name = "uuid")
    public List<String> getUuids() {
      return uuids;
    }

    public void setUuids(List<String> uuids) {
      this.uuids = uuids;
    }

  }
}
