/* Stand-in for the server platform (not part of ix): one change of one row in an RDBMS transaction. */
package com.torneno.rdbms.hb.track;

import com.appian.dl.txn.TxnOpType;

import javax.xml.namespace.QName;

public class EntityMod {
  private final QName entityTypeQName;
  private final TxnOpType op;
  private final Long valueId;
  private final String valueUuid;

  public EntityMod(QName entityTypeQName, TxnOpType op, Long valueId, String valueUuid) {
    this.entityTypeQName = entityTypeQName;
    this.op = op;
    this.valueId = valueId;
    this.valueUuid = valueUuid;
  }

  public QName getEntityTypeQName() {
    return entityTypeQName;
  }

  public TxnOpType getOp() {
    return op;
  }

  public Long getValueId() {
    return valueId;
  }

  public String getValueUuid() {
    return valueUuid;
  }

  @Override
  public String toString() {
    return op + " " + entityTypeQName + " [id=" + valueId + ", uuid=" + valueUuid + "]";
  }
}
