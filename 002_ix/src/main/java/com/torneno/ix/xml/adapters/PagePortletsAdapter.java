/*
 * Turns a zone-by-position grid of portlets into a flat list of references, each with zone number,
 * position in the zone and uuid, and rebuilds the grid on read. Only the uuid survives the round
 * trip: unmarshal makes new Portlet objects with just the uuid set. PortletReferenceArray and
 * PortletReference are the JAXB-bound carriers. Each reference is written as an item element with
 * zone and index attributes and the uuid as its text.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.portal.Portlet;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Adapter to translate between a double array of type "Portlet" to Portlet UUID
 * references as XML.
 * 
 */
public class PagePortletsAdapter extends XmlAdapter<PagePortletsAdapter.PortletReferenceArray, Portlet[][]> {

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
     */
    @Override
    public PortletReferenceArray marshal(Portlet[][] portlets) throws Exception {
        if (portlets == null) {
            return null;
        }
        List<PortletReference> portletRefs = new ArrayList<PortletReference>();
        // Null zones are skipped and produce no references. For {{A,B}, null, {C}} the output is
        // (0,0,A), (0,1,B), (2,0,C). Reading that back gives zone 1 as an empty array. A trailing
        // null zone, as in {{A}, null}, is dropped entirely.
        for (int zone = 0; zone < portlets.length; zone++) {
            Portlet[] zonePortlets = portlets[zone];
            if (zonePortlets == null)
                continue;
            for (int index = 0; index < zonePortlets.length; index++) {
                Portlet portlet = zonePortlets[index];
                PortletReference pw = new PortletReference(zone, index, portlet.getUuid());
                portletRefs.add(pw);
            }
        }
        return new PortletReferenceArray(portletRefs.toArray(new PortletReference[0]));
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
     */
    @Override
    public Portlet[][] unmarshal(PortletReferenceArray portletRefs) throws Exception {
        if (portletRefs == null) {
            return null;
        }
        List<List<Portlet>> portletLists = new ArrayList<List<Portlet>>();
        for (PortletReference portletRef : portletRefs.getItems()) {
            // Initialize any zone item not represented

            int zone = portletRef.getZone();
            int index = portletRef.getIndex();
            // Grows the outer list with empty zones up to this zone, so references may arrive in
            // any order. A first reference with zone 2 adds lists 0, 1 and 2. A negative zone
            // makes get throw IndexOutOfBoundsException.
            if (portletLists.size() <= zone) {
                for (int i = portletLists.size(); i <= zone; i++) {
                    portletLists.add(i, new ArrayList<Portlet>());
                }
            }
            Portlet portlet = new Portlet();
            portlet.setUuid(portletRef.getUuid());
            // Initialize the zone item not represented
            List<Portlet> zonePortlets = portletLists.get(zone);
            // Fills positions not yet seen with null. A lone reference at index 2 yields [null,
            // null, P]. A duplicate zone and index pair keeps the later portlet because set
            // overwrites.
            if (zonePortlets.size() <= index) {
                for (int i = zonePortlets.size(); i <= index; i++) {
                    zonePortlets.add(i, null);
                }
            }
            portletLists.get(zone).set(index, portlet);
        }
        List<Portlet[]> portletsList = new ArrayList<Portlet[]>();
        for (List<Portlet> portletList : portletLists) {
            portletsList.add(portletList.toArray(new Portlet[0]));
        }
        return portletsList.toArray(new Portlet[0][0]);
    }

    @XmlType(propOrder = "items")
    public static final class PortletReferenceArray {

        /**
         * Starts empty, so getItems on a default instance returns an empty array rather than null.
         */
        private PortletReference[] items = new PortletReference[0];

        /**
         * No-arg constructor for JAXB to instantiate while reading.
         */
        PortletReferenceArray() {
        }

        /**
         * @param items
         */
        public PortletReferenceArray(PortletReference[] items) {
            this.items = items;
        }

        /**
         * @return items
         */
        //@formatter:off
        @XmlElement(name="item", nillable=true)
        //@formatter:on
        public PortletReference[] getItems() {
            // Each entry is written as an item element; nillable lets a null entry appear as a nil
            // item.
            return items;
        }

        /**
         * @param items items
         */
        public void setItems(PortletReference[] items) {
            this.items = items;
        }

    }

    // @formatter:off
    @XmlType(propOrder = { "index", "zone" })
    // @formatter:on
    public static class PortletReference {

        // zone and index are required attributes; uuid is the element text.
        private int zone;
        private int index;
        private String uuid;

        public PortletReference() {
        }

        public PortletReference(int zone, int index, String uuid) {
            this.zone = zone;
            this.index = index;
            this.uuid = uuid;
        }

        @XmlAttribute(name = "zone", required = true)
        public int getZone() {
            return zone;
        }

        public void setZone(int zone) {
            this.zone = zone;
        }

        @XmlAttribute(name = "index", required = true)
        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        @XmlValue
        public String getUuid() {
            return uuid;
        }

        // The parameter named type holds the uuid.
        public void setUuid(String type) {
            this.uuid = type;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (obj == this)
                return true;
            if (obj.getClass() != getClass())
                return false;
            PortletReference rhs = (PortletReference) obj;
            // Compares zone, index and uuid; hashCode uses the same three fields, so equal
            // references hash alike.
            return new EqualsBuilder().append(zone, rhs.zone).append(index, rhs.index).append(uuid, rhs.uuid).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(zone).append(index).append(uuid).toHashCode();
        }

    }

}
