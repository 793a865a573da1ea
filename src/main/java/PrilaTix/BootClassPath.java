/*
 * Returns the bootstrap class path URLs from the JDK's internal sun.misc.Launcher.
 */
package PrilaTix;

import java.net.URL;

import sun.misc.Launcher;

class BootClassPath {
  public static final URL[] getUrls() {
    return Launcher.getBootstrapClassPath().getURLs();
  }
}
