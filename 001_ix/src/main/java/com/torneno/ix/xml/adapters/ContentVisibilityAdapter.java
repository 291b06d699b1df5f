/*
 * Converts an integer visibility value to and from a bean of named boolean properties for XML, so
 * the XML shows individual flags rather than the raw number. Each property pair passes its own
 * power of two, from 1 up to 64, to the Utilities flag helpers, which act on the single visibility
 * field.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.common.Utilities;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ContentVisibilityAdapter extends XmlAdapter<ContentVisibilityAdapter.ContentVisibility, Integer> {

    @Override
    public ContentVisibility marshal(Integer v) throws Exception {
        return new ContentVisibility(v.intValue());
    }

    @Override
    public Integer unmarshal(ContentVisibility v) throws Exception {
        return v.getVisibility();
    }

    public static class ContentVisibility {

        private int visibility;

        /**
         * JAXB uses this constructor on unmarshal. visibility starts at 0, and each setter called
         * for a property in the XML updates the field with that property's own flag value.
         */
        public ContentVisibility() {
        }

        public ContentVisibility(int visibility) {
            this.visibility = visibility;
        }

        /**
         * Marked transient so the raw number is not written next to the flags; unmarshal reads it
         * here after the setters have rebuilt it.
         */
        @XmlTransient
        public int getVisibility() {
            return visibility;
        }

        public boolean isHierarchy() {
            // Flag values are distinct powers of two; for example, a visibility of 5 is 1 + 4, the
            // hierarchy and system flag values.
            return Utilities.isBitFlagSet(visibility, 1);
        }

        public void setHierarchy(boolean hierarchy) {
            visibility = Utilities.setBitFlag(visibility, hierarchy, 1);
        }

        public boolean isSearchable() {
            return Utilities.isBitFlagSet(visibility, 2);
        }

        public void setSearchable(boolean searchable) {
            visibility = Utilities.setBitFlag(visibility, searchable, 2);
        }

        public boolean isSystem() {
            return Utilities.isBitFlagSet(visibility, 4);
        }

        public void setSystem(boolean system) {
            visibility = Utilities.setBitFlag(visibility, system, 4);
        }

        public boolean isQuota() {
            return Utilities.isBitFlagSet(visibility, 8);
        }

        public void setQuota(boolean quota) {
            visibility = Utilities.setBitFlag(visibility, quota, 8);
        }

        public boolean isUnlogged() {
            return Utilities.isBitFlagSet(visibility, 16);
        }

        public void setUnlogged(boolean unlogged) {
            visibility = Utilities.setBitFlag(visibility, unlogged, 16);
        }

        public boolean isIndexable() {
            return Utilities.isBitFlagSet(visibility, 32);
        }

        public void setIndexable(boolean indexable) {
            visibility = Utilities.setBitFlag(visibility, indexable, 32);
        }

        public boolean isAdvertise() {
            return Utilities.isBitFlagSet(visibility, 64);
        }

        public void setAdvertise(boolean advertise) {
            visibility = Utilities.setBitFlag(visibility, advertise, 64);
        }

    }

}
