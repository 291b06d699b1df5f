/* Stand-in for the server platform (not part of ix): the task report type. */
package com.torneno.uicontainer;

import javax.xml.namespace.QName;

public final class TaskReport {
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "TaskReport");

  private TaskReport() {
  }
}
