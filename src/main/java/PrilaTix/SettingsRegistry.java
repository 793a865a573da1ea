package PrilaTix;

/** The embedded scripts the connection reads its defaults from (sys_connect.rsd). */
public class SettingsRegistry {
  public boolean isReady() {
    try {
      return RsbSchemaRegistry.forJira().hasTable("sys_connect.rsd");
    } catch (QueryException e) {
      return false;
    }
  }
}
