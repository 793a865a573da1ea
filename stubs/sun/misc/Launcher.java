// Stand-in for the JDK 8 internal sun.misc.Launcher, which Java 9+ no longer has. It is compiled
// into the jdk.unsupported module with --patch-module (see pom.xml) and answers the one call the
// code makes, getBootstrapClassPath().getURLs(), with the jrt: URLs of the running JDK's modules
// that the boot class loader defines.
package sun.misc;

import java.lang.module.ResolvedModule;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Launcher {

  /** The boot class path: the locations of the boot loader's modules. */
  public static class BootClassPath {
    private final URL[] urls;

    BootClassPath(URL[] urls) {
      this.urls = urls;
    }

    public URL[] getURLs() {
      return urls.clone();
    }
  }

  public static BootClassPath getBootstrapClassPath() {
    List<URL> urls = new ArrayList<>();
    ModuleLayer boot = ModuleLayer.boot();
    for (ResolvedModule m : boot.configuration().modules()) {
      if (boot.findLoader(m.name()) != null || m.reference().location().isEmpty()) {
        continue;
      }
      try {
        urls.add(m.reference().location().get().toURL());
      } catch (MalformedURLException e) {
        throw new IllegalStateException(e);
      }
    }
    return new BootClassPath(urls.toArray(new URL[0]));
  }
}
