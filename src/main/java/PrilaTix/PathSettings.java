package PrilaTix;

/**
 * A path setting: the file path and its directory.
 */
class PathSettings {
  private String directory;
  private String path;

  public String getDirectory() {
    return directory;
  }

  public void setDirectory(String directory) {
    this.directory = directory;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }
}
