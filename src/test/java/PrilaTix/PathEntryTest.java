/*
 * Checks PathEntry resolution against a configuration whose lookup answers only "Logging.File".
 * The target entry returned by that lookup shares one PathSettings object and counts its apply
 * calls.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PathEntryTest {

  private final PathSettings settings = new PathSettings();
  private int applied;
  private final ConfigEntry target = new ConfigEntry() {
    public PathSettings getSettings() {
      return settings;
    }

    public void apply(ConnectionConfig cm) {
      applied++;
    }
  };
  private final ConnectionConfig config = new ConnectionConfig() {
    public ConfigEntry lookup(String name) {
      return name.equals("Logging.File") ? target : null;
    }
  };

  @Test
  void resolvesAgainstTheConfigurationAndApplies() throws Exception {
    PathEntry entry = new PathEntry("Logging.Debug.File", "/var/app/./logs");
    entry.resolve(config);
    assertTrue(entry.isResolved());
    // The "." segment is removed and the entry name is appended to the directory.
    assertEquals("/var/app/logs/Logging.Debug.File", entry.getSettings().getPath());
    assertEquals("/var/app/logs", entry.getSettings().getDirectory());
    entry.apply(config);
    // The count reaching 1 shows that the entry named "Logging.Debug.File" reached the target,
    // which the lookup returns only for "Logging.File".
    assertEquals(1, applied);
  }

  @Test
  void unresolvablePathKeepsFallbackAndRawName() throws Exception {
    // With an empty directory, the shared settings take the bare name as path and an empty
    // directory.
    new PathEntry("Logging.File", "").resolve(config);
    assertEquals("Logging.File", settings.getPath());
    assertEquals("", settings.getDirectory());
  }
}
