package com.torneno.ix.activity;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Provides a list of actions that trigger the creation of an
 * {@link com.torneno.type.cdt.IxActivityInfo}.
 */
public enum IxActivityAction {
  /**
   * Triggered whenever an Application is imported.
   */
  IMPORT("import"),
  /**
   * Triggered whenever an Application is exported.
   */
  EXPORT("export");

  private static final Map<String, IxActivityAction> KEY_TO_ACTION;

  private final String key;

  IxActivityAction(final String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public static IxActivityAction fromKey(final String key) {
    return KEY_TO_ACTION.get(key);
  }

  static {
    final ImmutableMap.Builder<String, IxActivityAction> mapBuilder = ImmutableMap.builder();
    for (final IxActivityAction ixActivityAction : values()) {
      mapBuilder.put(ixActivityAction.key, ixActivityAction);
    }
    KEY_TO_ACTION = mapBuilder.build();
  }
}
