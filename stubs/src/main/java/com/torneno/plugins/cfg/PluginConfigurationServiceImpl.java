/* Stand-in for the server platform (not part of ix): the plug-ins deployed on the host, as the start gives them (none by default). */
package com.torneno.plugins.cfg;

import com.torneno.type.cdt.PluginInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PluginConfigurationServiceImpl implements PluginConfigurationService {
  private final List<PluginInfo> enabledPlugins;

  public PluginConfigurationServiceImpl(PluginInfo... enabledPlugins) {
    this.enabledPlugins = Arrays.asList(enabledPlugins);
  }

  @Override
  public List<PluginInfo> getEnabledPluginsInfo() {
    return new ArrayList<>(enabledPlugins);
  }
}
