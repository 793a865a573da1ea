package PrilaTix;

class ConfigEntry {
  String name = "";
  String value = "";
  ConfigSource source = null;
}
