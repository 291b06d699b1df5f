/*
 * Converts a GlobalIdMap to an array of per-type wrappers for XML and back. marshal walks
 * Type.ALL_TYPES and writes one wrapper per type, keyed by the type key, holding that type's ids
 * as strings under a uuids element. unmarshal builds a fresh map by adding each wrapper's ids to
 * the set the map returns for that type. Datatype ids are handled apart: they are written with
 * toString and read back with DatatypeUtils.valueOf as QNames, while every other id travels as a
 * plain string.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Type;
import com.torneno.type.util.DatatypeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.namespace.QName;

public class GlobalIdMapAdapter extends XmlAdapter<GlobalIdMapAdapter.GlobalIdSetWrapper[], GlobalIdMap> {

    @Override
    public GlobalIdSetWrapper[] marshal(GlobalIdMap map) throws Exception {
        if (map == null) {
            return null;
        }
        List<GlobalIdSetWrapper> mapEntries = new ArrayList<GlobalIdSetWrapper>();

        // A wrapper is produced for every known type, even one whose set is empty, so the output
        // lists every type key.
        for (Type<?, ?, ?> t : Type.ALL_TYPES) {
            final List<String> entriesPerType = toStringList(t.getKey(), map.get(t));
            GlobalIdSetWrapper mapWrapper = new GlobalIdSetWrapper(t.getKey(), entriesPerType);
            mapEntries.add(mapWrapper);
        }

        return mapEntries.toArray(new GlobalIdSetWrapper[mapEntries.size()]);
    }

    /**
     * Return the string values that will be written out to the package, for each type being processed.
     * 
     * @param typeKey
     *            Type key name
     * @param objectSet
     *            Set of object in package.
     */
    @SuppressWarnings("rawtypes")
    private List<String> toStringList(String typeKey, Set objectSet) {
        /*
         * Datatype ids are QNames and are written out using their string form; all other ids are taken as they are.
         */
        if ("datatype".equals(typeKey)) {
            List<String> r = new ArrayList<String>();
            for (Object object: objectSet) {
                r.add(object.toString());
            }
            return r;
        }
        // For keys other than datatype the set is copied unchanged into a string list, so those
        // ids must already be strings.
        return new ArrayList<String>(objectSet);
    }

    @Override
    public GlobalIdMap unmarshal(GlobalIdSetWrapper[] setEntries) throws Exception {
        if (setEntries == null) {
            return null;
        }

        final GlobalIdMap globalIdMap = new GlobalIdMap();

        for (GlobalIdSetWrapper aSetWrapperEntry : setEntries) {
            List<String> uuids = aSetWrapperEntry.uuids;
            // A wrapper with no uuids list, such as one whose uuids element was absent, adds
            // nothing to the map.
            if (uuids != null) {
                final String typeKey = aSetWrapperEntry.getType();
                // Ids are added straight into the set returned by get, so the result depends on
                // that set being the map's own set for the type.
                final Set<Object> mapSetEntry = globalIdMap.get(Type.get(typeKey));

                /*
                 * For datatype the string values are converted back to QNames when re-creating the GlobalIdMap.
                 */
                if ("datatype".equals(typeKey)) {
                    // Each string written by toString in marshal is turned back into a QName here,
                    // so on import the set holds the same kind of id as on export.
                    final Set<QName> datatypeQNames = new HashSet<QName>();
                    for (String uuid: uuids) {
                        datatypeQNames.add(DatatypeUtils.valueOf(uuid));
                    }
                    mapSetEntry.addAll(datatypeQNames);
                } else {
                    mapSetEntry.addAll(uuids);
                }
            }
        }

        return globalIdMap;
    }

    public static class GlobalIdSetWrapper {

        private String type;
        private List<String> uuids;

        /**
         * JAXB needs this no-argument constructor; it then fills type and uuids through the
         * setters.
         */
        public GlobalIdSetWrapper() {
            super();
        }

        public GlobalIdSetWrapper(String type, List<String> uuids) {
            this.type = type;
            this.uuids = uuids;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * The ids are nested as uuid elements inside a uuids wrapper element.
         */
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
