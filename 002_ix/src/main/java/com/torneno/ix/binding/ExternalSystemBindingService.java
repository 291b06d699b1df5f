/*
 * Maps third-party credential ids to UUIDs and back through ExternalSystemService, reading and
 * writing only the "thirdPartyCredentials" key of the per-type map. Both directions keep input
 * order, so position i of the result answers position i of the input, with null where the service
 * has no match.
 */
package com.torneno.ix.binding;

import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.services.ServiceContext;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class ExternalSystemBindingService implements BindingService{

  public final ExternalSystemService service;
  
  public ExternalSystemBindingService(ExternalSystemService service) {
    this.service = service;
  }
  
  /**
   * The context is ignored; every call goes through the service given to the constructor.
   */
  public void setServiceContext(ServiceContext sc) {}

  @SuppressWarnings("unchecked")
  @Override
  public <I, U> Map<String, U[]> bind(Map<String, I[]> idPerType) {
    // Any other keys in the input map are ignored, and the cast requires the ids for this key to
    // be Long.
    Long[] ids = (Long[]) idPerType.get("thirdPartyCredentials");
    if (ids == null || ids.length == 0) {
      // Absent or empty input still yields the key with an empty array, so the result always holds
      // the key.
      return Collections.singletonMap("thirdPartyCredentials", (U[]) new String[0]);
    }

    // Do validation before bulk call
    if (Iterables.any(Arrays.asList(ids), Predicates.isNull())) {
      throw new NullPointerException("Binding of [null] local id is not allowed");
    }
    // Get UUIDs and map them to input; ids without a UUID map to null
    Map<Long, String> idsToUuids = service.getUuidsFromIds(ids);
    // Example: ids [5, 7] where only 5 has a UUID give [uuid-of-5, null].
    String[] uuids = Arrays.stream(ids)
    						.map(idsToUuids::get)
    						.toArray(String[]::new);
    return ImmutableMap.<String, U[]> builder()
                       .put("thirdPartyCredentials", (U[]) uuids).build();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <I, U> Map<String, I[]> find(Map<String, U[]> uuidsPerType) {
    String[] uuids = (String[]) uuidsPerType.get("thirdPartyCredentials");
    if (uuids == null || uuids.length == 0) {
      return Collections.singletonMap("thirdPartyCredentials", (I[]) new Long[0]);
    }

    // Get IDs and map them to input
    Map<String, Long> uuidsToIds = service.getIdsFromUuids(uuids);
    // Each UUID takes the id the service mapped it to, or null when it has none, in input order.
    Long[] ids = Arrays.stream(uuids).map(uuidsToIds::get).toArray(Long[]::new);
    return ImmutableMap.<String, I[]> builder()
                       .put("thirdPartyCredentials", (I[]) ids).build();
  }
  
}
