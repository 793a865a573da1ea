package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import jira.JiraStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Statements the client-side engine runs through JiraConnection against the JIRA stand-in. */
class QueryEngineTest {
  static JiraStub stub;
  static JiraConnection c;

  @BeforeAll
  static void start() throws Exception {
    stub = JiraStub.start(0, Path.of("stubs/jira/data.json"));
    c = new JiraConnection("Url=http://127.0.0.1:" + stub.port() + ";User=admin;Password=secret");
    c.open();
  }

  @AfterAll
  static void stop() throws Exception {
    c.close();
    stub.stop();
  }

  static String rows(String sql) throws Exception {
    return SelectTest.rows(c, sql).toString();
  }

  static String error(String sql) {
    return assertThrows(Exception.class, () -> rows(sql)).getMessage();
  }

  @Test
  void dump() throws Exception {
    for (String s : new String[] {
        "SELECT i.Key, p.Name FROM Issues i INNER JOIN Projects p ON i.ProjectId = p.Id",
        "SELECT p.Key, i.Key FROM Projects p LEFT JOIN Issues i ON i.ProjectId = p.Id AND i.Key = 'P-1'",
        "SELECT i.Key, p.Key FROM Issues i RIGHT JOIN Projects p ON i.ProjectId = p.Id AND i.Key = 'P-1'",
        "SELECT p.Key, q.Key FROM Projects p FULL JOIN Projects q ON p.Id = q.Id AND p.Key <> 'R' AND q.Key <> 'P'",
        "SELECT p.Key, t.Name FROM Projects p CROSS JOIN IssueTypes t",
        "SELECT i.Key, p.Name FROM Issues i, Projects p WHERE i.ProjectId = p.Id AND p.Key = 'Q'",
        "SELECT ProjectKey, COUNT(*) FROM Issues GROUP BY ProjectKey HAVING COUNT(*) > 1 ORDER BY 2 DESC",
        "SELECT MIN(Id), MAX(Id), SUM(Id), AVG(Id), COUNT(DISTINCT ProjectKey) FROM Issues",
        "SELECT COUNT(*), MAX(Key) FROM Issues WHERE Key = 'none'",
        "SELECT Name FROM Projects WHERE Id IN (SELECT ProjectId FROM Issues WHERE Key = 'Q-1')",
        "SELECT Key FROM Projects WHERE NOT EXISTS (SELECT 1 FROM Issues WHERE Key = 'Z-1')",
        "SELECT d.k, d.n FROM (SELECT ProjectKey AS k, COUNT(*) AS n FROM Issues GROUP BY ProjectKey) d WHERE d.n = 1",
        "SELECT DISTINCT p.Name FROM Issues i JOIN Projects p ON i.ProjectId = p.Id ORDER BY p.Name DESC",
        "SELECT i.ProjectKey, i.Key FROM Issues i JOIN Projects p ON i.ProjectId = p.Id ORDER BY i.ProjectKey DESC, i.Key LIMIT 3 OFFSET 1",
        "SELECT ACOS(0.1), COS(0), PI(), MONTH('2024-03-15'), LDQUARTER('2024-02-10'), STARTSWITH('Hello','he'), JSON_EXTRACT('{\"a\":[1,2,3]}','$.a[1]') FROM Projects WHERE STARTSWITH(Name, 'ph') = 1",
        "SELECT PI()",
    })
      System.out.println(s + "\n   -> " + rows(s));
    ResultSet2 rs = new StatementFactory().createQuery(c, 1, "SELECT * FROM Projects p, IssueTypes t").execute(new java.util.ArrayList<ParameterValue>());
    for (ColumnInfo2 col : rs.getColumns()) System.out.print(col.getColumnName() + " ");
    System.out.println();
    for (String s : new String[] { "SELECT Key, COUNT(*) FROM Issues GROUP BY ProjectKey", "SELECT ACOS(1, 2) FROM Projects", "SELECT ACOS(NULL) FROM Projects", "SELECT NOSUCH(1) FROM Projects"})
      System.out.println(s + "\n   -> " + error(s));
  }
}
