package PrilaTix;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChkTmpTest extends CacheTest {
  @Test
  void chk(@TempDir Path dir) throws Exception {
    Path db = dir.resolve("db");
    Config.instance.set(ConfigKey.ReplicationTimeCheckColumn, "Updated");
    try {
      JiraConnection c = open("CacheLocation=" + db);
      List<String> log = new ArrayList<>();
      c.setLogListener(log::add);
      run(c, "CACHE Issues_cache SELECT Id, Summary, Updated FROM Issues WHERE ProjectKey = 'P'");
      try (java.sql.Connection d = java.sql.DriverManager.getConnection("jdbc:derby:" + db)) {
        d.createStatement().executeUpdate("INSERT INTO Issues_cache VALUES (99999, 'gone', CURRENT_TIMESTAMP)");
        d.createStatement().executeUpdate("UPDATE Issues_cache SET Updated = CURRENT_TIMESTAMP WHERE Id = 10001");
        java.sql.ResultSet rs = d.createStatement().executeQuery("SELECT * FROM Issues_cache");
        while (rs.next()) { for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) System.out.print(rs.getMetaData().getColumnName(i) + "=" + rs.getObject(i) + " "); System.out.println(); }
      }
      run(c, "CHECKCACHE Issues_cache AGAINST Issues");
      System.out.println(String.join("\n", log)); log.clear();
      System.out.println("---- REPAIR");
      run(c, "CHECKCACHE Issues_cache AGAINST Issues WITH REPAIR");
      System.out.println(String.join("\n", log)); log.clear();
      System.out.println("---- AGAIN");
      run(c, "CHECKCACHE Issues_cache AGAINST Issues");
      System.out.println(String.join("\n", log)); log.clear();
    } finally {
      Config.instance.set(ConfigKey.ReplicationTimeCheckColumn, null);
    }
  }
}
