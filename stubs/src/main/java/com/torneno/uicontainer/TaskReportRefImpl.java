/* Stand-in for the server platform (not part of ix): a reference to a task report by uuid (and id, once known). */
package com.torneno.uicontainer;

import com.torneno.type.refs.MutableRef;

import java.io.Serializable;

public class TaskReportRefImpl implements MutableRef<Long, String>, Serializable {
  private Long id;
  private String uuid;

  public TaskReportRefImpl() {
  }

  public TaskReportRefImpl(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public TaskReportRefImpl build(Long id, String uuid) {
    TaskReportRefImpl ref = new TaskReportRefImpl(uuid);
    ref.id = id;
    return ref;
  }

  @Override
  public String toString() {
    return "TaskReportRefImpl[id=" + id + ", uuid=" + uuid + "]";
  }
}
