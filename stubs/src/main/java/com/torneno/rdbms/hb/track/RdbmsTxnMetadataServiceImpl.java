/* Stand-in for the server platform (not part of ix): reads the txn metadata log of the primary data source (see
 * ChangeTrackingListener) as data-layer transactions: each entity mod becomes a typed ref whose type is the id of the datatype
 * named by the mod's entity type QName. Appended transactions (re-index requests) are logged under new ids without telling the
 * tracked-changes listeners. */
package com.torneno.rdbms.hb.track;

import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedDataTypeProvider;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.appian.dl.txn.TxnMetadata;
import com.appian.dl.txn.TxnOpType;
import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;

public class RdbmsTxnMetadataServiceImpl implements RdbmsTxnMetadataService {
  private final ExtendedDataTypeProvider dtp;

  public RdbmsTxnMetadataServiceImpl(ExtendedDataTypeProvider dtp) {
    this.dtp = dtp;
  }

  @Override
  public long getMaxTxnId() {
    return log().getMaxTxnId();
  }

  @Override
  public int getMaxStoredTxns() {
    return ChangeTrackingListener.MAX_STORED_TXNS;
  }

  @Override
  public List<TxnMetadata<Object, Object>> getTxns(long afterTxnId, int numTxns) throws TxnIdOutOfTrackedRangeException {
    List<TxnMetadata<Object, Object>> txns = new ArrayList<>();
    for (RdbmsTxnMetadata txn : log().getTxns(afterTxnId, numTxns)) {
      txns.add(asTxnMetadata().apply(txn));
    }
    return txns;
  }

  @Override
  public boolean supportsAppend() {
    return true;
  }

  @Override
  public void appendTxns(List<TxnMetadata<Object, Object>> txns) {
    for (TxnMetadata<Object, Object> txn : txns) {
      List<EntityMod> mods = new ArrayList<>();
      addMods(mods, txn.getUpserts(), TxnOpType.UPSERT);
      addMods(mods, txn.getDeletes(), TxnOpType.DELETE);
      log().append(mods);
    }
  }

  @Override
  public Function<RdbmsTxnMetadata, TxnMetadata<Object, Object>> asTxnMetadata() {
    return txn -> {
      List<TypedRef<Object, Object>> upserts = new ArrayList<>();
      List<TypedRef<Object, Object>> deletes = new ArrayList<>();
      for (EntityMod mod : txn.getEntityMods()) {
        Datatype dt = dtp.getTypeByQualifiedName(mod.getEntityTypeQName());
        if (dt != null) {
          TypedRef<Object, Object> ref = new TypedRefImpl<>(dt.getId(), mod.getValueId(), mod.getValueUuid());
          (mod.getOp() == TxnOpType.DELETE ? deletes : upserts).add(ref);
        }
      }
      return new TxnMetadata<>(txn.getId(), txn.getTs(), upserts, deletes);
    };
  }

  private void addMods(List<EntityMod> mods, List<TypedRef<Object, Object>> refs, TxnOpType op) {
    for (TypedRef<Object, Object> ref : refs) {
      Datatype dt = dtp.getType((Long) ref.getType());
      mods.add(new EntityMod(dt.getQualifiedName(), op, (Long) ref.getId(), ref.getUuid()));
    }
  }

  private static ChangeTrackingListener log() {
    return ConfigurationFactory.getConfiguration(DataConfiguration.class).getPrimaryDataSourceManager().getChangeTrackingListener();
  }
}
