/*
 * Binds process event references, which are held internally as an event uuid and carried in
 * exported form as the event uuid and the owning process model uuid joined by "@". Export looks up
 * the model id for the event, binds it to a uuid through the binding map and joins the two. Import
 * splits the pair, binds the model uuid back to an id and checks that the event exists, unless a
 * dry run already has the model in the package. Extraction records only the owning process model.
 * Lookup failures during binding are raised as UnresolvedEventReferenceException.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.ImportDriver;
import com.torneno.ix.Operation;
import com.torneno.ix.Type;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidEventException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.DatatypeUtils;

import org.apache.log4j.Logger;

class EventBinder extends DataTypeValueBinder {

  private static final Logger LOG = Logger.getLogger(EventBinder.class);
  final static String SEPARATOR = "@";

  @Override
  Object bindInternal(Object value, Datatype datatype, ReferenceContext mdContext, SimpleCustomBinder.BindingMap bindingMap, ServiceContext sc)
      throws UnresolvedException {
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    Datatype pmDt = DatatypeUtils.getDatatype(AppianTypeLong.PROCESS_MODEL, sc);

    // exporting
    if (Operation.EXPORT == bindingMap.getOperation()) {
      String eventUuid = (String) value;
      Long pmId;
      try {
        pmId = pds.getPmIdForEvent(eventUuid);
      } catch (InvalidEventException e) {
        throw new UnresolvedEventReferenceException(eventUuid, e);
      }
      String pmUuidForEvent;
      try {
        pmUuidForEvent = (String) bindingMap.bindRef(pmId, pmDt, mdContext, sc);
      } catch (UnresolvedException e) {
        throw new UnresolvedEventReferenceException(eventUuid, pmId, e);
      }
      // if the process model binds to no uuid, just return null
      return (pmUuidForEvent == null) ? null : eventUuid + SEPARATOR + pmUuidForEvent;

    // importing
    } else {
      String eventUuidAndModelUuid = (String) value;
      int splitAt = eventUuidAndModelUuid.indexOf(SEPARATOR);
      // A value with no separator, such as "e1", is returned unchanged, with no model binding and
      // no existence check.
      if (splitAt == -1) {
        return eventUuidAndModelUuid;
      }
      // Splitting "e1@pm9" gives "e1" and "pm9"; only the first two pieces are used.
      String[] uuids = eventUuidAndModelUuid.split(SEPARATOR);
      String internalEventUuid = uuids[0];
      String pmUuid = uuids[1];
      Long pmId;
      try {
        pmId = (Long) bindingMap.bindRef(pmUuid, pmDt, mdContext, sc);
      } catch (UnresolvedException e) {
        throw new UnresolvedEventReferenceException(internalEventUuid, pmUuid, e);
      }
      // A model that binds to no id yields null, matching the export case.
      if (pmId == null) {
        return null;
      }

      ImportBindingMap bindings = bindingMap.getImportBindingMap();
      if (bindings instanceof ImportDriver) {
        ImportDriver importDriver = (ImportDriver) bindings;
        // The model counts as in the package if its uuid is still waiting to be imported or has
        // already been transported.
        boolean isPmInPackage = importDriver.getRemaining().get(Type.PROCESS_MODEL).contains(pmUuid) ||
            importDriver.getTransported().get(Type.PROCESS_MODEL).containsKey(pmUuid);
        
        // on a dry run with the process model in the package, skip validation of the event
        if(importDriver.isDryRun() && isPmInPackage){
          return internalEventUuid;
        }
      }
    
      ResultList r = pds.getEventsByPersistentId(new String[] { internalEventUuid });
      // A result code of -1 for the single requested event means it was not found.
      if (-1 == r.getResultCodes()[0]) {
        throw new UnresolvedEventReferenceException(internalEventUuid, pmUuid, pmId, null);
      }
      return internalEventUuid;
    }
  }

  @Override
  void extractReferencesInternal(Object value, Datatype datatype, ReferenceContext mdContext, ExtractReferencesContext ctx) {
    // Looks up the event's process model id and records a reference to it; an invalid event is
    // only logged at debug level, so extraction carries on.
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(ctx.getSc());
    String eventUuid = (String) value;
    Long pmId;
    try {
      pmId = pds.getPmIdForEvent(eventUuid);
      Datatype pmDt = DatatypeUtils.getDatatype(AppianTypeLong.PROCESS_MODEL, ctx.getSc());
      SimpleCustomBinder.extractRefId(pmId, pmDt, mdContext, ctx);
    } catch (InvalidEventException e) {
      LOG.debug("Invalid event uuid: " + eventUuid, e);
    }
  }
}
