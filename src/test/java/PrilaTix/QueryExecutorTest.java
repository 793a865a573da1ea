/*
 * Runs INSERT, DELETE and SELECT statements on connections built from the fixture url with
 * different options. It checks that a read-only connection refuses writes and that
 * TableQueryCursor re-reads the last written row. It checks that a write drops cached results and
 * that a session answering null gives an empty result. It checks paging through a QueryResultSet,
 * a copy of it and a rewind. Each test opens and closes its own connection.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Statements other than SELECT through QueryExecutor, and the cursor over the result it keeps (TableQueryCursor). */
class QueryExecutorTest extends JiraStubFixture {
  @Test
  void readOnlyConnectionRunsNoWrites() throws Exception {
    JiraConnection c = new JiraConnection(url + ";ReadOnly=true");
    c.open();
    QueryException e = assertThrows(QueryException.class,
        () -> new StatementFactory().createQuery(c, 1, "DELETE FROM Comments WHERE Id = '10100'").execute(new ArrayList<>()));
    assertEquals("The read-only data source supports only SELECT queries.", e.getMessage());
    c.close();
  }

  @Test
  void cursorReopensTheRowsOfTheLastWrite() throws Exception {
    JiraConnection c = new JiraConnection(url);
    c.open();
    // The INSERT result is a ListResult whose first row carries the new id as text.
    ListResult written = (ListResult)new StatementFactory().createQuery(c, 1, "INSERT INTO Comments (IssueId, Body) VALUES (10002, @body)")
        .execute(List.of(new ParameterValue("body", "kept")));
    // TableQueryCursor reads back the row of the last write on c without any statement text.
    ResultSet2 rs = new TableQueryCursor(c).execute(new ArrayList<>());
    assertEquals("Body", rs.getColumns()[10].getColumnName());
    assertTrue(rs.next());
    // The id text, parsed to an Integer, matches the first column.
    assertEquals(Integer.valueOf(written.getRowList().get(0).get("id")), rs.getValue(0));
    assertEquals("kept", rs.getValue(10));
    // Column 12 comes back as a DateValue, not as text.
    assertTrue(rs.getValue(12) instanceof DateValue);
    assertFalse(rs.next(), "one row, not one per column");
    c.close();
  }

  @Test
  void aWriteDropsTheCachedResultsOfItsTable() throws Exception {
    JiraConnection c = new JiraConnection(url + ";QueryCache=60");
    c.open();
    String sql = "SELECT Id FROM Comments WHERE IssueId = 10003";
    // This first SELECT puts its result in the query cache.
    int before = new StatementFactory().createQuery(c, 1, sql).execute(new ArrayList<>()).getRowCount();
    new StatementFactory().createQuery(c, 1, "INSERT INTO Comments (IssueId, Body) VALUES (10003, 'new')").execute(new ArrayList<>());
    // The count rises by one only because the INSERT dropped the cached result for Comments.
    assertEquals(before + 1, new StatementFactory().createQuery(c, 1, sql).execute(new ArrayList<>()).getRowCount());
    c.close();
  }

  @Test
  void aStatementTheSessionAnswersWithNothingGivesNoRows() throws Exception {
    JiraConnection c = new JiraConnection(url) {
      @Override
      public DatabaseSession createDriver() {
        DatabaseSession real = super.createDriver();
        // Every call named execute returns null; all other methods go to the real session.
        return (DatabaseSession) Proxy.newProxyInstance(DatabaseSession.class.getClassLoader(), new Class<?>[] {DatabaseSession.class},
            (p, m, a) -> m.getName().equals("execute") ? null : m.invoke(real, a));
      }
    };
    c.open();
    // The null answer becomes an empty result rather than an error.
    assertEquals(0, new StatementFactory().createQuery(c, 1, "DELETE FROM Comments WHERE Id = '10100'").execute(new ArrayList<>()).getRowCount());
    c.close();
  }

  @Test
  void aCopyAndARewoundResultReadEveryPageWithItsRowNumbers() throws Exception {
    // A page size of 2 with more than two issues forces the rows to be read over several pages.
    JiraConnection c = open("PageSize=2");
    QueryResultSet rs = (QueryResultSet) new StatementFactory().createQuery(c, 1, "SELECT Key FROM Issues").execute(new ArrayList<>());
    // The copy is read to its end first, and rs still yields as many rows afterwards.
    ResultSetBase copy = rs.duplicate();
    int copied = 0;
    while (copy.next())
      copied++;
    List<Object> keys = new ArrayList<>();
    while (rs.next())
      keys.add(rs.getValue(0));
    assertEquals(keys.size(), copied);
    assertTrue(keys.size() > 2 && rs.rewind());
    for (int i = 0; i < keys.size(); i++) {
      assertTrue(rs.next());
      // getRow counts from 0, so it reads 0 after the first next.
      assertEquals(i, rs.getRow());
      assertEquals(keys.get(i), rs.getValue(0));
    }
    // absolute counts from 1, so position keys.size() is the last row.
    assertTrue(rs.absolute(keys.size()));
    assertEquals(keys.get(keys.size() - 1), rs.getValue(0));
    c.close();
  }
}
