package com.torneno.ix.xml.adapters;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * The wrappers through which the map adapters ({@link SimpleMapAdapter}) marshal a map value that is a list or an
 * array: JAXB cannot write a bare collection as the value of a map entry.
 */
public final class MapAdapter {
  private MapAdapter() {
  }

  /** A list value of a map entry. */
  public static class ListWrapper {
    private List<Object> list;

    public ListWrapper() {
    }

    public ListWrapper(List<Object> list) {
      this.list = list;
    }

    @XmlElement(name = "item")
    public List<Object> getList() {
      return list;
    }

    public void setList(List<Object> list) {
      this.list = list;
    }
  }

  /** An array value of a map entry. */
  public static class ArrayWrapper {
    private Object[] arr;

    public ArrayWrapper() {
    }

    public ArrayWrapper(Object[] arr) {
      this.arr = arr;
    }

    @XmlElement(name = "item")
    public Object[] getArr() {
      return arr;
    }

    public void setArr(Object[] arr) {
      this.arr = arr;
    }
  }
}
