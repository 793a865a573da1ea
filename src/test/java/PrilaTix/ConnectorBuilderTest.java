/*
 * Builds jars in a temp folder, points a builder at it, and checks how many operations it loads
 * and which info files it writes for each jar.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorBuilderTest {

  /**
   * Its getInfo snippet is what the info file carries for this operation.
   */
  static class UpperFormatter implements Formatter {
    public String getInfo() {
      return "<rsb:info title='upper' description='Upper-cases the value.'><input name='value'/></rsb:info>";
    }

    public String format(String value, String[] params) {
      return value.toUpperCase();
    }
  }

  /**
   * A name formatter gives its snippet through getDescription instead.
   */
  static class TitleFormatter implements NameFormatter {
    public String getDescription() {
      return "<rsb:info title='title' description='Title-cases a name.'/>";
    }
  }

  /**
   * The manifest carries the version and vendor that reappear in each operation element; the class
   * entries hold no bytes, and the classes named are the nested ones already on the test class
   * path.
   */
  private static void jar(Path file, Class<?>... classes) throws Exception {
    Manifest m = new Manifest();
    m.getMainAttributes().putValue("Manifest-Version", "1.0");
    m.getMainAttributes().putValue("Implementation-Version", "2.1");
    m.getMainAttributes().putValue("Implementation-Vendor", "Acme");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file.toFile()), m)) {
      for (Class<?> c : classes) {
        out.putNextEntry(new JarEntry(c.getName().replace('.', '/') + ".class"));
        out.closeEntry();
      }
    }
  }

  @Test
  void infoFileWrittenForConnectorWithoutDll(@TempDir Path dir) throws Exception {
    jar(dir.resolve("PrilaTix.jar"), UpperFormatter.class, TitleFormatter.class);
    jar(dir.resolve("Other.jar"), UpperFormatter.class);
    Files.createFile(dir.resolve("Other.dll"));
    ConnectionConfig cfg = new ConnectionConfig();
    cfg.getDocument().setAttribute("connectorpath", dir.toString());
    ConnectorBuilder builder = new ConnectorBuilder(dir.toString(), cfg);
    // Two classes in PrilaTix.jar plus one in Other.jar give 3.
    assertEquals(3, builder.loadOperations());
    builder.writeInfoFiles();
    // Other.jar has an Other.dll beside it, and no info file is written for it.
    assertFalse(Files.exists(dir.resolve("Other.info")));
    String info = Files.readString(dir.resolve("PrilaTix.info"));
    assertTrue(info.startsWith("<rsb:connector "), info);
    // Each operation element names the class in its binary form with $, takes creator and version
    // from the manifest, and wraps the class's own snippet.
    assertTrue(info.contains("<rsb:operation name='PrilaTix.ConnectorBuilderTest$TitleFormatter' creator='Acme' version='2.1'>\n"
        + "<rsb:info title='title' description='Title-cases a name.'/>\n</rsb:operation>"), info);
    assertTrue(info.contains("description='Upper-cases the value.'"), info);
    assertTrue(info.endsWith("</rsb:connector>\n\n"));
  }

  @Test
  void formattersOfAJarOffTheClassPathAreFound(@TempDir Path dir) throws Exception {
    assertEquals(0, new ConnectorBuilder().loadOperations());
    // The class lives in package ext outside the test classes, so its only copy is the one
    // compiled here and put into Ext.jar.
    Files.writeString(dir.resolve("Shout.java"), "package ext; public class Shout implements PrilaTix.Formatter {"
        + " public String getInfo() { return \"<rsb:info title='shout'/>\"; }"
        + " public String format(String v, String[] p) { return v; } }");
    // A return of 0 from the system compiler means it compiled; the test class path lets it see
    // Formatter.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
        "-d", dir.toString(), dir.resolve("Shout.java").toString()));
    // This jar carries the real class bytes and no manifest.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(dir.resolve("Ext.jar").toFile()))) {
      out.putNextEntry(new JarEntry("ext/Shout.class"));
      out.write(Files.readAllBytes(dir.resolve("ext/Shout.class")));
    }
    ConnectionConfig cfg = new ConnectionConfig();
    cfg.getDocument().setAttribute("connectorpath", dir.toString());
    ConnectorBuilder builder = new ConnectorBuilder(dir.toString(), cfg);
    assertEquals(1, builder.loadOperations());
    builder.writeInfoFiles();
    assertTrue(Files.readString(dir.resolve("Ext.info")).contains("<rsb:info title='shout'/>"));
  }
}
