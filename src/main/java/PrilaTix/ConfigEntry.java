package PrilaTix;

/**
 * Holds one named setting; name and value start as empty text and source starts as null until
 * assigned.
 */
class ConfigSetting {
  String name = "";
  String value = "";
  ConfigSource source = null;
}

/**
 * A configuration entry holding a path setting, as PathEntry resolves and applies it.
 */
interface ConfigEntry {
  PathSettings getSettings();

  void apply(ConnectionConfig cm) throws SqlException;
}
