package PrilaTix;

class ConfigSetting {
  String name = "";
  String value = "";
  ConfigSource source = null;
}

/**
 * A configuration entry holding a path setting, as PathEntry resolves and applies it. (The name
 * value pair above, which nothing uses, was renamed ConfigSetting.)
 */
interface ConfigEntry {
  PathSettings getSettings();

  void apply(ConnectionConfig cm) throws SqlException;
}
