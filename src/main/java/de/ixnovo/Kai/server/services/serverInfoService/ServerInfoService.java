/*
 * Declares the server-information contract: building an InstanceInfo snapshot for a client, with
 * user-dependent and version-checked variants, reading and saving the info text and global
 * settings, reading and changing the log level, clearing caches globally, per user or per client
 * and mandant, and reporting startup progress and log.
 */
package de.ixnovo.Kai.server.services.serverInfoService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.User;

public interface ServerInfoService {
  @Deprecated
  InstanceInfo getServerInfo() throws DatabaseException;

  @Deprecated
  InstanceInfo getServerInfo2(String version);

  InstanceInfo getServerInfo3(User loUser, String version);

  void setInfotext(User loUser, String infotext);

  void saveSettings(User loUser, InstanceInfo info);

  String getInfoText();

  @Deprecated
  void updateGlobalParameters(InstanceInfo info);

  void convertGlobalParameters();

  Integer getProtokollierungsstufe();

  void setProtokollierungsstufe(Integer loglevel);

  void clearAllCaches();

  void clearAllCaches(String user);

  void clearCache(String user, String... caches);

  void clearOldCache(String client, String mandant, String... caches);

  boolean isInitializing();

  String getStartupLog(Integer pos);
}
