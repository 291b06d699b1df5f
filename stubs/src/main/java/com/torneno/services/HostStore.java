/* Stand-in for the server platform (not part of ix): the in-memory store behind the stand-in services.
 * Objects by id and by uuid, ids issued in sequence, a uuid given on import kept. Values are copied on the way
 * in and out, as if they crossed the wire, so a caller's changes reach the store only through the service. */
package com.torneno.services;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.SerializationUtils;

public class HostStore<T extends Serializable> {
  private final Map<Long, T> byId = new LinkedHashMap<>();
  private final Map<Long, String> uuidById = new HashMap<>();
  private final Map<String, Long> idByUuid = new HashMap<>();
  private long lastId;

  /** The next id in sequence. */
  public synchronized Long newId() {
    return ++lastId;
  }

  /** The given uuid, or a new random one when none is given. */
  public static String uuidOrNew(String uuid) {
    return uuid == null || uuid.isEmpty() ? UUID.randomUUID().toString() : uuid;
  }

  /** Stores a copy of the value under its id and uuid, replacing what was there. */
  public synchronized void put(Long id, String uuid, T value) {
    String old = uuidById.put(id, uuid);
    if (old != null && !old.equals(uuid)) {
      idByUuid.remove(old);
    }
    idByUuid.put(uuid, id);
    byId.put(id, copy(value));
    lastId = Math.max(lastId, id);
  }

  /** A copy of the value stored under the id, or null. */
  public synchronized T get(Long id) {
    return id == null ? null : copy(byId.get(id));
  }

  public synchronized boolean contains(Long id) {
    return id != null && byId.containsKey(id);
  }

  public synchronized Long getId(String uuid) {
    return uuid == null ? null : idByUuid.get(uuid);
  }

  public synchronized String getUuid(Long id) {
    return id == null ? null : uuidById.get(id);
  }

  /** Removes the value; returns it, or null when there was none. */
  public synchronized T remove(Long id) {
    String uuid = uuidById.remove(id);
    if (uuid != null) {
      idByUuid.remove(uuid);
    }
    return byId.remove(id);
  }

  /** The ids in the order the values were first stored. */
  public synchronized List<Long> getIds() {
    return new ArrayList<>(byId.keySet());
  }

  @SuppressWarnings("unchecked")
  public static <X extends Serializable> X copy(X value) {
    return value == null ? null : (X) SerializationUtils.clone(value);
  }
}
