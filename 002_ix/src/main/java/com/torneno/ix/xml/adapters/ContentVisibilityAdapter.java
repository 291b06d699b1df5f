/*
 * Exposes an int visibility bitmask to XML as seven boolean properties, one per bit. marshal wraps
 * the int in a ContentVisibility; each isX getter tests one single-bit mask through Utilities, and
 * each setX writes that bit back into the same int. On reading, JAXB starts from the no-arg
 * constructor, where the mask is 0, and calls the setters for the elements present. unmarshal then
 * returns the combined int.
 */
package com.torneno.ix.xml.adapters;

import com.torneno.suiteapi.common.Utilities;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ContentVisibilityAdapter extends XmlAdapter<ContentVisibilityAdapter.ContentVisibility, Integer>
{

  @Override
  public ContentVisibility marshal(Integer visibility) throws Exception
  {
    return new ContentVisibility(visibility);
  }

  @Override
  public Integer unmarshal(ContentVisibility contentVisibility) throws Exception
  {
    return contentVisibility.getVisibility();
  }

  @XmlType(propOrder = { "advertise", "hierarchy", "indexable", "quota", "searchable", "system", "unlogged" })
  public static class ContentVisibility {
    private int visibility;

    public ContentVisibility()
    {
    }

    public ContentVisibility(int visibility)
    {
      this.visibility = visibility;
    }

    // Kept out of the XML so the raw number is not written alongside the flags; only the seven
    // booleans carry the value.
    @XmlTransient
    public int getVisibility()
    {
      return visibility;
    }

    // The masks used by the properties below are 1, 2, 4, 8, 16, 32 and 64, so only the low seven
    // bits have an XML form; a bit such as 128 has no property and is not written.
    public boolean isHierarchy()
    {
      return Utilities.isBitFlagSet(this.visibility, 1);
    }

    public void setHierarchy(boolean hierarchy)
    {
      this.visibility = Utilities.setBitFlag(this.visibility, hierarchy, 1);
    }

    public boolean isSearchable()
    {
      return Utilities.isBitFlagSet(this.visibility, 2);
    }

    public void setSearchable(boolean searchable)
    {
      this.visibility = Utilities.setBitFlag(this.visibility, searchable, 2);
    }

    public boolean isSystem()
    {
      return Utilities.isBitFlagSet(this.visibility, 4);
    }

    public void setSystem(boolean system)
    {
      this.visibility = Utilities.setBitFlag(this.visibility, system, 4);
    }

    public boolean isQuota()
    {
      return Utilities.isBitFlagSet(this.visibility, 8);
    }

    public void setQuota(boolean quota)
    {
      this.visibility = Utilities.setBitFlag(this.visibility, quota, 8);
    }

    public boolean isUnlogged()
    {
      return Utilities.isBitFlagSet(this.visibility, 16);
    }

    public void setUnlogged(boolean unlogged)
    {
      this.visibility = Utilities.setBitFlag(this.visibility, unlogged, 16);
    }

    public boolean isIndexable()
    {
      return Utilities.isBitFlagSet(this.visibility, 32);
    }

    public void setIndexable(boolean indexable)
    {
      this.visibility = Utilities.setBitFlag(this.visibility, indexable, 32);
    }

    public boolean isAdvertise()
    {
      return Utilities.isBitFlagSet(this.visibility, 64);
    }

    public void setAdvertise(boolean advertise)
    {
      this.visibility = Utilities.setBitFlag(this.visibility, advertise, 64);
    }
  }
}
