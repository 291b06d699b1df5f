/*
 * Flattens a page's two-dimensional portlet array, indexed by zone and then position, into a flat
 * array of references carrying zone, index and uuid, and rebuilds the grid from them. marshal
 * walks zones in order and skips null zones; unmarshal grows zone and slot lists on demand, so
 * references may arrive in any order. The rebuilt portlets hold only their uuid, and a zone with
 * no references between used zones comes back as an empty array, while trailing empty or null
 * zones are lost.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.portal.Portlet;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * XML adapter for Page.portlets array.
 */
public class PagePortletsAdapter extends XmlAdapter<PagePortletsAdapter.PortletReference[], Portlet[][]> {

    @Override
    public PortletReference[] marshal(Portlet[][] portlets) throws Exception {
        if (portlets == null) {
            return null;
        } else {
            List<PortletReference> portletRefs = new ArrayList<PortletReference>();
            for (int zone = 0; zone < portlets.length; zone++) {
                Portlet[] zonePortlets = portlets[zone];
                if (zonePortlets != null) {
                    for (int index = 0; index < zonePortlets.length; index++) {
                        // Each portlet in a non-null zone must itself be non-null, since its uuid
                        // is read directly.
                        Portlet portlet = zonePortlets[index];
                        PortletReference pw = new PortletReference(zone, index, portlet.getUuid());
                        portletRefs.add(pw);
                    }
                }
            }
            return portletRefs.toArray(new PortletReference[0]);
        }
    }

    @Override
    public Portlet[][] unmarshal(PortletReference[] portletRefs) throws Exception {
        if (portletRefs == null) {
            return null;
        } else {
            List<List<Portlet>> portletLists = new ArrayList<List<Portlet>>();
            for (PortletReference portletRef : portletRefs) {
                int zone = portletRef.getZone();
                int index = portletRef.getIndex();

                // Grow our portlet container list, if necessary.
                if (portletLists.size() <= zone) {
                    // add at position i equal to the current size appends, so this fills every
                    // zone from the current count up to and including the requested one.
                    for (int i = portletLists.size(); i <= zone; i++) {
                        portletLists.add(i, new ArrayList<Portlet>());
                    }
                }

                // Only the uuid is restored; every other portlet field stays at the Portlet
                // default.
                Portlet portlet = new Portlet();
                portlet.setUuid(portletRef.getUuid());
                
                // Grow the portlet list for our given zone, if necessary.
                List<Portlet> zonePortlets = portletLists.get(zone);
                if (zonePortlets.size() <= index) {
                    for (int i = zonePortlets.size(); i <= index; i++) {
                        // Padding with null lets the set below address the index; slots no
                        // reference fills stay null in the result.
                        zonePortlets.add(i, null);
                    }
                }
                
                // If two references share a zone and index, the later one replaces the earlier.
                portletLists.get(zone).set(index, portlet);
            }
            
            List<Portlet[]> portletsList = new ArrayList<Portlet[]>();
            for (List<Portlet> portletList : portletLists) {
                portletsList.add(portletList.toArray(new Portlet[0]));
            }
            return portletsList.toArray(new Portlet[0][0]);
        }
    }

    /**
     * JAXB bean for one portlet position: zone and index are written as attributes marked required
     * and the uuid as element text. JAXB uses the no-argument constructor and the setters when
     * reading.
     */
    public static class PortletReference {
        private int zone;
        private int index;
        private String uuid;

        public PortletReference() {}
        
        public PortletReference(int zone, int index, String uuid) {
            this.zone = zone;
            this.index = index;
            this.uuid = uuid;
        }

        @XmlAttribute(name="zone", required=true)
        public int getZone() {
            return zone;
        }

        public void setZone(int zone) {
            this.zone = zone;
        }

        @XmlAttribute(name="index", required=true)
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

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            PortletReference rhs = (PortletReference) obj;
            return new EqualsBuilder()
                            .append(this.zone, rhs.zone)
                            .append(this.index, rhs.index)
                            .append(this.uuid, rhs.uuid)
                            .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                            .append(zone)
                            .append(index)
                            .append(uuid)
                            .toHashCode();
        }
    }

}
