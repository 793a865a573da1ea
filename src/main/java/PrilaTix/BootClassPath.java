package PrilaTix;

import java.net.URL;

import sun.misc.Launcher;

class BootClassPath {
  public static final URL[] getUrls() {
    URL[] bootUrls = Launcher.getBootstrapClassPath().getURLs();
    return bootUrls;
  }
}
