package de.dalnenor.access.server.api;

import de.dalnenor.xmlconfig.Configuration;

/**
 * Created by reflection, then initialize is called once with the plugin's PluginConfig.
 */
public interface AccessServerPluginIf {

  /**
   * Initialize this plugin.
   * @param config the configuration for the plugin.
   */
  public void initialize(Configuration config);

}
