package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules ColumnResolver2 checks when the engine binds a statement, through JiraConnection. */
class ColumnResolverTest extends JiraStubFixture {
  static JiraConnection c;

  @BeforeAll
  static void connect() throws Exception {
    c = open("");
  }

  @AfterAll
  static void disconnect() throws Exception {
    c.close();
  }

  static String error(String sql) {
    return assertThrows(Exception.class, () -> SelectTest.rows(c, sql)).getMessage();
  }

  @Test
  void columnWithoutATable() {
    assertEquals("Unknown column name 'zz'", error("SELECT zz"));
  }

  @Test
  void starOutsideTheSelectListOrAnAggregate() {
    assertTrue(error("SELECT Key FROM Issues WHERE ACOS(*) = 1").startsWith("* cannot be put into clause WHERE"));
  }

  @Test
  void orderByAliasAndGroupRules() throws Exception {
    assertEquals("[[R, 1], [Q, 3], [P, 4]]",
        SelectTest.rows(c, "SELECT ProjectKey AS k, COUNT(*) FROM Issues GROUP BY ProjectKey ORDER BY k DESC").toString());
    assertEquals("Column Issues.Key is invalid in the ORDER BY clause because it is not contained in the GROUP BY clause",
        error("SELECT ProjectKey, COUNT(*) FROM Issues GROUP BY ProjectKey ORDER BY Key"));
    String notGrouped = "Column 'Key' is invalid in the select list because it is not contained in either an aggregate function or the GROUP BY clause.";
    assertEquals(notGrouped, error("SELECT ProjectKey FROM Issues GROUP BY ProjectKey HAVING Key = 'P-1'"));
    assertEquals(notGrouped, error("SELECT COUNT(*), Key FROM Issues"));
  }
}
