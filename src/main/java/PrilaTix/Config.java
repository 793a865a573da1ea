/*
 * Process-wide settings in one shared instance, source, kept in a synchronized Hashtable keyed by
 * ConfigKey. A null value removes the key, so every getter falls back to its default, and the
 * settings registry is made on first request.
 */
package PrilaTix;

import java.util.Hashtable;

/**
 * Driver-wide configuration: values by ConfigKey (unset keys give the caller's default) and the factory of the
 * driver session.
 */
public class Config {
  public static final Config source = new Config();

  private final Hashtable<ConfigKey, Object> values = new Hashtable<>();
  private SettingsRegistry settingsRegistry;

  public static DatabaseSession newDriver(DriverType type) {
    return new RsdSession(type);
  }

  public void set(ConfigKey key, Object value) {
    // Hashtable rejects null values, so null means unset and the key is removed.
    if (value == null) {
      this.values.remove(key);
    } else {
      this.values.put(key, value);
    }
  }

  public Object getObject(ConfigKey key) {
    return this.values.get(key);
  }

  public String getString(ConfigKey key) {
    return getString(key, null);
  }

  public String getString(ConfigKey key, String defaultValue) {
    Object value = this.values.get(key);
    return (value == null) ? defaultValue : value.toString();
  }

  public boolean getBoolean(ConfigKey key, boolean defaultValue) {
    Object value = this.values.get(key);
    if (value == null) {
      return defaultValue;
    }
    // Non-Boolean values are read as text: only "true", in any case, is true, so "Yes" gives
    // false.
    return (value instanceof Boolean) ? (Boolean)value : "true".equalsIgnoreCase(value.toString());
  }

  public boolean isEnabled(ConfigKey key) {
    return getBoolean(key, false);
  }

  public String[] getStringArray(ConfigKey key, String[] defaultValue) {
    Object value = this.values.get(key);
    if (value == null) {
      return defaultValue;
    }
    // Text is split on commas without trimming, so "a, b" yields "a" and " b".
    return (value instanceof String[]) ? (String[])value : value.toString().split(",");
  }

  /**
   * Synchronized so that concurrent first calls create just one registry.
   */
  public synchronized SettingsRegistry getSettingsRegistry() {
    if (this.settingsRegistry == null) {
      this.settingsRegistry = new SettingsRegistry();
    }
    return this.settingsRegistry;
  }
}
