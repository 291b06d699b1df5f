/* Stand-in for the server platform (not part of ix): one entry of the import/export activity log, a value of the system
 * CDT IxActivityInfo. */
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;

import java.sql.Timestamp;

import javax.xml.namespace.QName;

public class IxActivityInfo extends CdtValue {
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "IxActivityInfo");

  public IxActivityInfo(ExtendedDataTypeProvider dtp) {
    super(dtp.getTypeByQualifiedName(QNAME), null, dtp);
  }

  public IxActivityInfo(TypedValue tv, ExtendedDataTypeProvider dtp) {
    super(tv, dtp);
  }

  public void setId(String id) {
    set("id", id);
  }

  public void setTimestamp(Timestamp timestamp) {
    set("timestamp", timestamp);
  }

  public void setUsername(String username) {
    set("username", username);
  }

  public void setAction(String action) {
    set("action", action);
  }

  public void setPackageName(String packageName) {
    set("packageName", packageName);
  }

  public void setNumExpected(Long numExpected) {
    set("numExpected", numExpected);
  }

  public void setNumSuccess(Long numSuccess) {
    set("numSuccess", numSuccess);
  }

  public void setLogId(Long logId) {
    set("logId", logId);
  }
}
