package PrilaTix;

/** What the driver calls itself. */
public class DriverInfo {
  private final String name;

  public DriverInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
