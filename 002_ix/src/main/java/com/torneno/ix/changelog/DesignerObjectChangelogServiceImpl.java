/*
 * Turns transaction metadata from two stores, K and RDBMS, into DesignerObjectChange lists and
 * hands them to registered synchronous listeners. The constructor attaches one inner listener to
 * K's tracked-changes collection from ReturnConversionMap, and one to the primary RDBMS data
 * source manager's change-tracking listener. close removes both, so every instance should be
 * closed to stop receiving callbacks. On each callback, if any synchronous listener is registered,
 * the metadata is filtered to types TypeIxTypeResolver accepts and converted under a temporary
 * admin security context. The result goes to every listener in registration order, and listener
 * exceptions are logged rather than propagated.
 */
package com.torneno.ix.changelog;

import com.appian.dl.core.base.Stopwatch;
import com.appian.dl.core.base.StopwatchImpl;
import com.appian.dl.core.base.ToStringFunction;
import com.appian.dl.txn.TxnOpType;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.kougar.mapper.returns.KTrackedChangesListener;
import com.torneno.kougar.mapper.returns.KTxnMetadata;
import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.KTypedRef;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.hb.DataSourceManagerHbImpl;
import com.torneno.rdbms.hb.track.EntityMod;
import com.torneno.rdbms.hb.track.RdbmsTrackedChangesListener;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadata;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;

public class DesignerObjectChangelogServiceImpl implements DesignerObjectChangelogService {
    private static final Logger LOG = Logger.getLogger(DesignerObjectChangelogServiceImpl.class);
    private final ExtendedDataTypeProvider dtp;
    /**
     * A concurrent queue lets listeners be added or cleared while a callback is iterating, without
     * ConcurrentModificationException.
     */
    private final ConcurrentLinkedQueue<DesignerObjectChangeListener> syncDesignerObjectChangeListeners;
    /**
     * Kept as fields so close removes the exact instances registered; the inner classes do not
     * override equals, so removal matches by identity.
     */
    private final DesignerObjectChangesKListener kListener;
    private final DesignerObjectChangesRdbmsListener rdbmsListener;

    public DesignerObjectChangelogServiceImpl(ExtendedDataTypeProvider dtp) {
        this.dtp = Objects.requireNonNull(dtp);
        this.syncDesignerObjectChangeListeners = new ConcurrentLinkedQueue<>();
        this.kListener = new DesignerObjectChangesKListener();
        this.rdbmsListener = new DesignerObjectChangesRdbmsListener();
        registerKTxnListener();
        registerRdbmsTxnListener();
    }

    @Override
    public void registerSynchronousListener(DesignerObjectChangeListener listener) {
        LOG.info("Adding listener: " + listener);
        // A null listener throws NullPointerException; duplicates are allowed, so a listener added
        // twice is called twice per batch.
        syncDesignerObjectChangeListeners.add(Objects.requireNonNull(listener));
    }

    @Override
    public Collection<DesignerObjectChangeListener> getSynchronousListeners() {
        // A read-only view of the live queue, so it reflects listeners added or cleared later.
        return Collections.unmodifiableCollection(syncDesignerObjectChangeListeners);
    }

    @Override
    public void clearSynchronousListeners() {
        // Transaction listeners stay attached; callbacks still arrive but skip conversion because
        // the queue is empty.
        syncDesignerObjectChangeListeners.clear();
    }

    private void logInfo(String msg) {
        // Prefixes the message with this instance's hash code in hex, so log lines from different
        // instances can be told apart.
        LOG.info("[" + hashCodeHexString(this) + "] " + msg);
    }

    private void registerKTxnListener() {
        logInfo("Registering txn listener for K: " + objectIdentity(kListener));
        Collection<KTrackedChangesListener> listeners = getKListeners();
        listeners.add(kListener);
        logInfo("K txn listeners (" + listeners.size() + "): " + listeners);
    }

    private void registerRdbmsTxnListener() {
        logInfo("Registering txn listener for RDBMS: " + objectIdentity(rdbmsListener));
        Collection<RdbmsTrackedChangesListener> listeners = getRdbmsListeners();
        listeners.add(rdbmsListener);
        logInfo("RDBMS txn listeners (" + listeners.size() + "): " + listeners);
    }

    private Collection<KTrackedChangesListener> getKListeners() {
        return ReturnConversionMap.getTrackedChangesListeners();
    }

    private Collection<RdbmsTrackedChangesListener> getRdbmsListeners() {
        DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
        // Assumes the primary data source manager is a DataSourceManagerHbImpl; any other kind
        // throws ClassCastException.
        DataSourceManagerHbImpl dsm = (DataSourceManagerHbImpl) dc.getPrimaryDataSourceManager();
        // The returned collection is modified directly by the register and remove methods.
        return dsm.getChangeTrackingListener().getTrackedChangesListeners();
    }

    @Override
    public void close() throws Exception {
        removeKTxnListener();
        removeRdbmsTxnListener();
    }

    private void removeKTxnListener() {
        Collection<KTrackedChangesListener> listeners = getKListeners();
        logInfo("K txn listeners (" + listeners.size() + "): " + listeners);
        listeners.remove(kListener);
        logInfo("K txn listeners after remove (" + listeners.size() + "): " + listeners);
    }

    private void removeRdbmsTxnListener() {
        Collection<RdbmsTrackedChangesListener> listeners = getRdbmsListeners();
        logInfo("RDBMS txn listeners (" + listeners.size() + "): " + listeners);
        listeners.remove(rdbmsListener);
        logInfo("RDBMS txn listeners after remove (" + listeners.size() + "): " + listeners);
    }

    private class DesignerObjectChangesKListener implements KTrackedChangesListener {
        @Override
        public void onTrackedChange(KTxnMetadata[] kTxnMds, Object returnValue) {
            // Skips conversion entirely when no one listens, avoiding the security context switch
            // and type lookups.
            if (!syncDesignerObjectChangeListeners.isEmpty()) {
                List<DesignerObjectChange> changes = filterAndTransformFromK(Arrays.asList(kTxnMds));
                notifySynchronousListeners(changes);
            }
        }
    }

    private class DesignerObjectChangesRdbmsListener implements RdbmsTrackedChangesListener {
        @Override
        public void onTrackedChange(RdbmsTxnMetadata rdbmsTxnMd) {
            if (!syncDesignerObjectChangeListeners.isEmpty()) {
                // Each RDBMS callback carries one metadata object, wrapped as a single-element
                // iterable.
                List<DesignerObjectChange> changes = filterAndTransformFromRdbms(dtp, Collections.singleton(rdbmsTxnMd));
                notifySynchronousListeners(changes);
            }
        }
    }

    private void notifySynchronousListeners(List<DesignerObjectChange> changes) {
        // Listeners run one after another on the callback thread. A list with every change
        // filtered out is still delivered, as an empty list.
        for (DesignerObjectChangeListener listener : syncDesignerObjectChangeListeners) {
            Stopwatch sw = StopwatchImpl.createStarted();
            try {
                listener.onChanges(changes);
            } catch (Exception e) {
                StringBuilder msg = new StringBuilder("Error from listener ").append(listener).append(" for changes: ");
                ToStringFunction.append(msg, changes, 10);
                LOG.error(msg.toString(), e);
            } finally {
                // Stops the timer even when the listener throws, so the debug timing line is
                // written in every case.
                sw.stop();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Executed " + listener.getClass().getSimpleName() + " in " + sw.elapsedMs()
                            + " ms. listener=" + listener);
                }
            }
        }
    }

    @VisibleForTesting
    public static List<DesignerObjectChange> filterAndTransformFromK(Iterable<KTxnMetadata> kTxnMds) {
        // The caller's security context is saved so the finally block restores it even if
        // conversion throws. The whole conversion, including type checks, runs under the admin
        // context.
        SecurityContext origSpringSecCtx = SpringSecurityContextHelper.getSpringSecurityContext();
        try {
            SpringSecurityContextHelper.setAdminSpringSecurityContextLazy();

            if (LOG.isDebugEnabled()) {
                LOG.debug("Transforming K txn metadata: " + kTxnMds);
            }

            List<DesignerObjectChange> changes = new ArrayList<>();
            for (KTxnMetadata md : kTxnMds) {
                for (KTxnOp op : md.getOps()) {
                    // The change type is computed per op, before any type filtering, so an unknown
                    // op type throws IllegalStateException and aborts the batch even if every ref
                    // would be skipped.
                    ChangeType changeType = toChangeType(op.getOp());
                    for (KTypedRef ref : op.getRefs()) {
                        Long typeId = ref.getType();

                        // E.g. an UPSERT op over two refs, one of an IX type and one not, yields a
                        // single change.
                        if (!isDesignerObject(typeId)) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Ignoring change to non-designer object: " + ref);
                            }
                            continue;
                        }

                        // K refs carry no numeric id, so objectId is null; a null or empty ref
                        // uuid makes the constructor throw and aborts the batch.
                        DesignerObjectChange change = new DesignerObjectChange(
                                md.getId(),
                                md.getTs(),
                                typeId,
                                null,
                                ref.getUuid(),
                                changeType
                        );
                        changes.add(change);
                    }
                }
            }

            return changes;
        } finally {
            SpringSecurityContextHelper.setSpringSecurityContext(origSpringSecCtx);
        }
    }

    @VisibleForTesting
    public static List<DesignerObjectChange> filterAndTransformFromRdbms(ExtendedDataTypeProvider dtp, Iterable<RdbmsTxnMetadata> rdbmsTxnMds) {
        SecurityContext origSpringSecCtx = SpringSecurityContextHelper.getSpringSecurityContext();
        try {
            SpringSecurityContextHelper.setAdminSpringSecurityContextLazy();

            if (LOG.isDebugEnabled()) {
                LOG.debug("Transforming RDBMS txn metadata: " + rdbmsTxnMds);
            }

            List<DesignerObjectChange> changes = new ArrayList<>();
            for (RdbmsTxnMetadata rdbmsTxnMd : rdbmsTxnMds) {
                for (EntityMod mod : rdbmsTxnMd.getEntityMods()) {
                    // The entity's QName is resolved to a type id through dtp; a null QName or an
                    // unknown type gives null, and the mod is skipped.
                    Long typeId = toTypeIdOrNull(mod.getEntityTypeQName(), dtp);
                    if (typeId == null || !isDesignerObject(typeId)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Ignoring change to non-designer object: " + mod);
                        }
                        continue;
                    }

                    // The change type is computed only after filtering, so an unknown op on a
                    // non-designer entity is ignored instead of failing.
                    ChangeType changeType = toChangeType(mod.getOp());
                    DesignerObjectChange change = new DesignerObjectChange(
                            rdbmsTxnMd.getId(),
                            rdbmsTxnMd.getTs(),
                            typeId,
                            mod.getValueId(),
                            mod.getValueUuid(),
                            changeType
                    );
                    changes.add(change);
                }
            }

            return changes;
        } finally {
            SpringSecurityContextHelper.setSpringSecurityContext(origSpringSecCtx);
        }
    }

    private static Long toTypeIdOrNull(QName typeQName, ExtendedDataTypeProvider dtp) {
        if (typeQName == null) {
            return null;
        }
        Datatype dt = dtp.getTypeByQualifiedName(typeQName);
        return dt == null ? null : dt.getId();
    }

    private static boolean isDesignerObject(Long typeId) {
        return TypeIxTypeResolver.isIxType(typeId);
    }

    /**
     * K and RDBMS use different op enums, so there are two overloads. Only DELETE and UPSERT map;
     * any other value throws IllegalStateException.
     */
    private static ChangeType toChangeType(KTxnOp.KTxnOpType opType) {
        switch (opType) {
            case DELETE: return ChangeType.delete;
            case UPSERT: return ChangeType.upsert;
            default: throw new IllegalStateException("Unknown " + KTxnOp.KTxnOpType.class.getSimpleName() + ": " + opType);
        }
    }

    private static ChangeType toChangeType(TxnOpType opType) {
        switch (opType) {
            case DELETE: return ChangeType.delete;
            case UPSERT: return ChangeType.upsert;
            default: throw new IllegalStateException("Unknown " + TxnOpType.class.getSimpleName() + ": " + opType);
        }
    }

    private static String objectIdentity(Object o) {
        // Renders null as "null", otherwise as simple class name, "@" and the hex hash code, e.g.
        // "DesignerObjectChangesKListener@1b6d3586".
        return o == null ? "null" : o.getClass().getSimpleName() + "@" + hashCodeHexString(o);
    }

    private static String hashCodeHexString(Object o) {
        return Integer.toHexString(o.hashCode());
    }
}
