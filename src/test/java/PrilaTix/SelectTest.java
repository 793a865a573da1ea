package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import jira.JiraStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SELECT statements through JiraConnection against the JIRA stand-in: pushed to JIRA, paged, filtered and typed. */
class SelectTest {
  static JiraStub stub;
  static String url;

  @BeforeAll
  static void startStub() throws Exception {
    stub = JiraStub.start(0, Path.of("stubs/jira/data.json"));
    url = "Url=http://127.0.0.1:" + stub.port() + ";User=admin;Password=secret";
  }

  @AfterAll
  static void stopStub() {
    stub.stop();
  }

  static JiraConnection open(String extra) throws Exception {
    JiraConnection c = new JiraConnection(url + ";" + extra);
    c.open();
    return c;
  }

  /** The rows of a SELECT, each value as read by getValue(i). */
  static List<List<Object>> rows(JiraConnection c, String sql) throws Exception {
    ResultSet2 rs = new StatementFactory().createQuery(c, 1, sql).execute(new ArrayList<ParameterValue>());
    List<List<Object>> rows = new ArrayList<>();
    while (rs.next()) {
      List<Object> row = new ArrayList<>();
      for (int i = 0; i < rs.getColumns().length; i++) {
        row.add(rs.getValue(i));
      }
      rows.add(row);
    }
    return rows;
  }

  @Test
  void selectStarFromProjects() throws Exception {
    JiraConnection c = open("");
    List<List<Object>> rows = rows(c, "SELECT * FROM Projects");
    System.out.println(rows);
    assertFalse(rows.isEmpty());
    c.close();
  }
}
