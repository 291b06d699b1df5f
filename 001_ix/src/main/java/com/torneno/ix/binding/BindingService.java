package com.torneno.ix.binding;

import com.torneno.kougar.mapper.parameters.UuidMapParameterConverter;
import com.torneno.kougar.mapper.parameters.annotations.ConvertWith;
import com.torneno.services.ContextSensitiveService;

import java.util.Map;

public interface BindingService extends ContextSensitiveService {

  static final boolean bind$UPDATES = true;
  static final boolean find$UPDATES = false;

  /**
   * Converts ids to UUIDs
   * 
   * @param ids key is the ix type, value is array of local ids
   * @return map where key is the ix type, and value is array of UUIDs
   */
  <I, U> Map<String, U[]> bind(Map<String, I[]> ids);

  /**
   * Converts UUIDs to ids
   * 
   * @param uuids key is the ix type, value is array of UUIDs
   * @return map where key is the ix type, and value is array of ids
   */
  <I, U> Map<String, I[]> find(@ConvertWith(UuidMapParameterConverter.class) Map<String, U[]> uuids);

}
