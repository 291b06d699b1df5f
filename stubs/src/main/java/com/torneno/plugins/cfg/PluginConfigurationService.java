/* Stand-in for the server platform (not part of ix): the plug-in configuration service. */
package com.torneno.plugins.cfg;

import com.torneno.type.cdt.PluginInfo;

import java.util.List;

public interface PluginConfigurationService {
  List<PluginInfo> getEnabledPluginsInfo();
}
