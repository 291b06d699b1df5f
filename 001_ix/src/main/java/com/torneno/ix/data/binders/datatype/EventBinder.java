/*
 * Converts event references between a bare event uuid and a combined string of the form event
 * uuid, "@", process model uuid. On export, the event's process model id comes from the process
 * design service and is bound through the map as a process model datatype value. On import, the
 * combined string is split and the model uuid is bound back to an id. The event is then checked to
 * exist before its uuid is returned. Lookup and binding failures are rethrown as
 * UnresolvedEventReferenceException carrying whichever ids are known at that point.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.ImportDriver;
import com.torneno.ix.Operation;
import com.torneno.ix.Type;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.refs.UnresolvedEventReferenceException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidEventException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.DatatypeUtils;

class EventBinder extends DataTypeValueBinder {

  final static String SEPARATOR = "@";
  @Override
  Object bindInternal(Object obj, Datatype dt, SimpleCustomBinder.BindingMap bm, ServiceContext sc) throws UnresolvedException {
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    Datatype pmDt = DatatypeUtils.getDatatype(AppianTypeLong.PROCESS_MODEL, sc);
    if (Operation.EXPORT == bm.getOperation()) {
      String eventUuid = (String) obj;
      Long pmId;
      try{
        pmId = pds.getPmIdForEvent(eventUuid);
      }catch(InvalidEventException e){
        throw new UnresolvedEventReferenceException(eventUuid, e);
      }
      String pmUuidForEvent;
      try{
        pmUuidForEvent = (String) bm.bind(pmId, pmDt, sc);
      }catch(UnresolvedException e){
        throw new UnresolvedEventReferenceException(eventUuid, pmId, e);
      }
      // A model that binds to null makes the whole value null rather than a partial string.
      if (pmUuidForEvent == null) {
        return null;
      } else {
        // For example, event uuid E1 in model M1 exports as E1@M1.
        return eventUuid + SEPARATOR + pmUuidForEvent;
      }
    } else {
      String eventUuidAndModelUuid = (String) obj;

      // Since it is possible to have events without model ids
      int splitAt = eventUuidAndModelUuid.indexOf(SEPARATOR);
      if (splitAt == -1) {
        // A value without the separator is returned unchanged, with no model binding and no
        // existence check.
        return eventUuidAndModelUuid;
      }

      // Only the first two pieces are used, so E1@M1@X imports as event E1 in model M1.
      String[] uuids = eventUuidAndModelUuid.split(SEPARATOR);
      String internalEventUuid = uuids[0];
      String pmUuid = uuids[1];
      Long pmId;
      try{
        pmId = (Long)bm.bind(pmUuid, pmDt, sc);
      } catch(UnresolvedException e){
        throw new UnresolvedEventReferenceException(internalEventUuid, pmUuid, e);
      }

      // A model that binds to null makes the imported value null as well.
      if(pmId == null){
        return null;
      }

      ImportBindingMap bindings = bm.getImportBindingMap();
      if (bindings instanceof ImportDriver) {
        ImportDriver importDriver = (ImportDriver) bindings;
        boolean isPmInPackage = importDriver.getRemaining().get(Type.PROCESS_MODEL).contains(pmUuid) ||
            importDriver.getTransported().get(Type.PROCESS_MODEL).containsKey(pmUuid);
        // During a dry run, an event whose model is still pending or already transported in this
        // import skips the existence check below.
        if (importDriver.isDryRun() && isPmInPackage) {
          return internalEventUuid;
        }
      }
      ResultList r = pds.getEventsByPersistentId(new String[] { internalEventUuid });
      // A result code of -1 for the one requested id is treated as an unresolved event.
      if (-1 == r.getResultCodes()[0].intValue()) {
        throw new UnresolvedEventReferenceException(internalEventUuid, pmUuid, pmId, null);
      }
      return internalEventUuid;
    }
  }
}
