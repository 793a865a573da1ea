/*
 * End-to-end SELECT tests that run against a stub server supplied by JiraStubFixture. open builds
 * a connection, and stub.requests records each HTTP request as a method and path. The tests check
 * which filters are sent to the server as JQL and which are evaluated locally, how paging works,
 * how values are typed, how row positions behave, how errors are reported, how parameters are
 * bound and how results are split across multiple statements. Many tests note the request count
 * before a query, so they look only at the requests that query made.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** SELECT statements through JiraConnection against the JIRA stand-in: pushed to JIRA, paged, filtered and typed. */
class SelectTest extends JiraStubFixture {
  /** The rows of a SELECT, each value as read by getValue(i). */
  static List<List<Object>> rows(JiraConnection c, String sql) throws Exception {
    // Each query is executed with an empty parameter list, so any statement that contains
    // parameters will fail here.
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

  /**
   * Pulls column i from each row, in row order.
   */
  static List<Object> column(List<List<Object>> rows, int i) {
    List<Object> values = new ArrayList<>();
    for (List<Object> row : rows) {
      values.add(row.get(i));
    }
    return values;
  }

  @Test
  void issuesOfAProjectArePushedAsJqlAndPagedInOrder() throws Exception {
    // With Pagesize=2, reading the four issues of project P takes two pages: P-1 and P-2, then P-3
    // and P-4.
    JiraConnection c = open("Pagesize=2");
    int before = stub.requests().size();
    List<List<Object>> rows = rows(c, "SELECT Key, Summary FROM Issues WHERE ProjectKey = 'P'");
    assertEquals(List.of("P-1", "P-2", "P-3", "P-4"), column(rows, 0));
    assertEquals("Login fails with SSO", rows.get(0).get(1));
    List<String> sent = stub.requests().subList(before, stub.requests().size());
    // Exactly two requests were made, so no third call was issued after the last page.
    assertEquals(2, sent.size(), sent.toString());
    assertEquals("GET /rest/api/2/search?jql=project = \"P\"&maxResults=2", sent.get(0));
    assertTrue(sent.get(1).contains("startAt=2"), sent.get(1));
    c.close();
  }

  @Test
  void everyScriptedTableAnswersSelectStar() throws Exception {
    JiraConnection c = open("");
    String[] tableAndValue = { "Projects", "Phoenix", "Users", "Bob Builder", "Comments", "Reproduced on staging.", "Worklogs",
        "Investigated the SSO flow", "Attachments", "sso-trace.log", "IssueTypes", "Sub-task", "Fields", "Story Points", "Configuration",
        "pretty", "Dashboards", "Phoenix overview", "Groups", "jira-developers", "Workflows", "Phoenix Workflow", "IssueChangelogs",
        "P-3", "IssueTransitions", "Start Progress", "IssueFixVersions", "2024-01-31", "IssueSubtasks", "Add SAML metadata endpoint",
        "MyPermissions", "BROWSE_PROJECTS" };
    // The array holds pairs of a table name and a value, so the loop steps by 2 and checks that
    // the value appears somewhere in that table's SELECT * output.
    for (int i = 0; i < tableAndValue.length; i += 2) {
      String all = rows(c, "SELECT * FROM " + tableAndValue[i]).toString();
      assertTrue(all.contains(tableAndValue[i + 1]), tableAndValue[i] + ": " + all);
    }
    assertEquals(List.of(List.of("ADMINISTER", true)), rows(c, "SELECT Key, HavePermission FROM MyPermissions WHERE Id = 0"));
    String actor = "{\"id\":10001,\"displayName\":\"Administrator\",\"type\":\"atlassian-user-role-actor\",\"name\":\"admin\","
        + "\"avatarUrl\":\"http://127.0.0.1:" + stub.port() + "/secure/useravatar?size=xsmall&ownerId=admin\"}";
    // Arrays.asList is used for rows that contain null, because List.of rejects null elements.
    // Each entry is checked on its own, so the iteration order of Map.of does not matter.
    for (Map.Entry<String, List<List<Object>>> expected : Map.of(
        "SELECT IssueId, IssueKey, Name, ToName FROM IssueTransitions WHERE IssueId = 10003",
        List.of(List.<Object>of(10003, "P-3", "To Do", "Open"), List.<Object>of(10003, "P-3", "Start Progress", "In Progress")),
        "SELECT IssueKey, VersionId, Name FROM IssueFixVersions WHERE IssueKey = 'P-3'", List.of(List.<Object>of("P-3", "10001", "2.0")),
        "SELECT Key, LeadKey, LeadName FROM Projects WHERE Key = 'P'", List.of(Arrays.<Object>asList("P", null, null)),
        "SELECT Key, LeadName FROM Projects WHERE Expand = 'lead' AND Key <> 'P'", List.of(List.<Object>of("Q", "bob"), List.<Object>of("R", "carol")),
        "SELECT Name FROM Roles WHERE ProjectId = 10000", List.of(List.<Object>of("Administrators"), List.<Object>of("Developers"), List.<Object>of("Users")),
        "SELECT LabelsAggregate FROM Groups WHERE Name = 'jira-administrators'",
        List.of(List.<Object>of("[{\"text\":\"Admin\",\"title\":\"Users added to this group are given administration rights\",\"type\":\"ADMIN\"}]")),
        "SELECT ActorsAggregate FROM RoleDetails WHERE ProjectId = 10000 AND Id = 10002", List.of(List.<Object>of("[" + actor + "]")),
        "SELECT HistoryId, IssueKey, ItemField, ItemFromString, ItemToString FROM IssueChangelogs WHERE IssueKey = 'P-3'",
        List.of(Arrays.<Object>asList(10401, "P-3", "status", "In Progress", "Done"), Arrays.<Object>asList(10401, "P-3", "resolution", null, "Done"))).entrySet()) {
      assertEquals(expected.getValue(), rows(c, expected.getKey()), expected.getKey());
    }
    int before = stub.requests().size();
    List<List<Object>> comments = rows(c, "SELECT Id, IssueId, Body FROM Comments WHERE IssueId = 10001");
    // Filtering on IssueId sends the query to that issue's comment endpoint rather than to search.
    assertEquals("GET /rest/api/2/issue/10001/comment", stub.requests().get(before));
    assertFalse(comments.isEmpty());
    for (List<Object> row : comments) {
      assertEquals(10001, row.get(1));
    }
    c.close();
  }

  @Test
  void valuesComeBackWithTheirSqlTypes() throws Exception {
    JiraConnection c = open("");
    QueryResultSet rs = (QueryResultSet)new StatementFactory().createQuery(c, 1,
        "SELECT Id, Created, Summary, Key FROM Issues WHERE Key = 'P-1'").execute(new ArrayList<ParameterValue>());
    assertTrue(rs.next());
    // getValue with a SQL type converts the value. TIMESTAMP gives a DateValue, while VARCHAR
    // formats the same instant as text.
    assertEquals(10001, rs.getValue(0, java.sql.Types.INTEGER, 0));
    assertEquals("2024-01-02T09:00", ((DateValue)rs.getValue(1, java.sql.Types.TIMESTAMP, 0)).toLocalDateTime().toString());
    assertEquals("2024-01-02 09:00:00", rs.getValue(1, java.sql.Types.VARCHAR, 0));
    assertEquals("Login fails with SSO", rs.getValue(2, java.sql.Types.VARCHAR, 0));
    assertFalse(rs.next());
    // Only one row was read, so the valid range for absolute is 1 to 1, and asking for row 5
    // fails.
    QueryException e = assertThrows(QueryException.class, () -> rs.absolute(5));
    assertEquals("Index out of range: The index must be between 1 and 1.", e.getMessage());
    ResultSet2 config = new StatementFactory().createQuery(c, 1, "SELECT VotingEnabled FROM Configuration").execute(new ArrayList<ParameterValue>());
    assertTrue(config.next());
    assertEquals(Boolean.TRUE, config.getValue(0));
    c.close();
  }

  @Test
  void absoluteCountsRowsFromOneAndStaysOnTheRowsAfterTheLast() throws Exception {
    JiraConnection c = open("");
    QueryResultSet rs = (QueryResultSet)new StatementFactory().createQuery(c, 1,
        "SELECT Key FROM Issues WHERE ProjectKey = 'P'").execute(new ArrayList<ParameterValue>());
    // All rows are read first, to show that absolute can still move back afterwards.
    while (rs.next()) {
    }
    assertTrue(rs.absolute(4));
    assertEquals("P-4", rs.getValue(0));
    assertTrue(rs.absolute(1));
    assertEquals("P-1", rs.getValue(0));
    QueryException e = assertThrows(QueryException.class, () -> rs.absolute(5));
    // The four rows make 4 the upper bound.
    assertEquals("Index out of range: The index must be between 1 and 4.", e.getMessage());
    c.close();
  }

  @Test
  void filtersJiraDoesNotTakeOrderLimitAndDistinctRunHere() throws Exception {
    JiraConnection c = open("");
    int before = stub.requests().size();
    // AND binds tighter than OR, so the condition reads as (Summary LIKE … AND Description IS
    // NULL) OR Key = 'P-2'. The first request carries no jql, which shows the filter was evaluated
    // locally.
    assertEquals(List.of("P-2", "R-1"), column(rows(c, "SELECT Key FROM Issues WHERE Summary LIKE '%e%s%' AND Description IS NULL OR Key = 'P-2'"), 0));
    assertFalse(stub.requests().get(before).contains("jql="), "LIKE and OR stay here");
    // Ordering by the alias c in descending order and then OFFSET 1 skips the newest issue, and
    // LIMIT 2 keeps the next two.
    assertEquals(List.of("Q-2", "Q-1"), column(rows(c, "SELECT Key, Created AS c FROM Issues ORDER BY c DESC LIMIT 2 OFFSET 1"), 0));
    // ORDER BY 1 sorts by the first selected column, after DISTINCT has removed duplicates.
    assertEquals(List.of("P", "Q", "R"), column(rows(c, "SELECT DISTINCT ProjectKey FROM Issues ORDER BY 1"), 0));
    c.close();
  }

  @Test
  void errorsReachTheUser() throws Exception {
    JiraConnection c = open("");
    QueryException e = assertThrows(QueryException.class, () -> rows(c, "SELECT Nope FROM Issues"));
    assertEquals("Unknown column name 'Nope'.", e.getMessage());
    e = assertThrows(QueryException.class, () -> rows(c, "SELECT * FROM NoTable"));
    assertEquals("Unable to retrieve columns for table [NoTable].", e.getMessage());
    e = assertThrows(QueryException.class, () -> rows(c, "SELECT Key FROM Issues WHERE"));
    // The query is 28 characters long, so column 29 is the position just after the dangling WHERE.
    assertTrue(e.getMessage().startsWith("Syntax error at line 1, column 29"), e.getMessage());
    // The JQL column sends raw JQL to the server. The server's 400 status becomes the error code,
    // and its error text becomes the message, including the error prefix and trailing newline.
    e = assertThrows(QueryException.class, () -> rows(c, "SELECT Key FROM Issues WHERE JQL = 'nosuchfield = 1'"));
    assertEquals("400", e.getCode());
    assertEquals("Error 1: Field 'nosuchfield' does not exist or you do not have permission to view it.\n", e.getMessage());
    c.close();
  }

  @Test
  void convertReadsTheConvertedText() throws Exception {
    JiraConnection c = open("");
    // varchar(5) cuts "Login fails with SSO" down to its first five characters.
    List<List<Object>> rows = rows(c, "SELECT CONVERT(varchar(5), Summary) AS x FROM Issues WHERE Key = 'P-1'");
    assertEquals(List.of(List.of("Login")), rows);
    c.close();
  }

  @Test
  void twoStatementsGiveTwoResultsInTurn() throws Exception {
    JiraConnection c = open("");
    // Two statements separated by a semicolon produce one MultiResultSet. nextResult moves from
    // the first result to the second, and returns false once there are no more results.
    MultiResultSet m = new DataStatement(c, "SELECT Key FROM Projects ORDER BY Key; SELECT Name FROM IssueTypes WHERE Name = 'Bug'",
        new ArrayList<>()).execute();
    assertTrue(m.next());
    assertEquals("P", m.getValue(0));
    assertTrue(m.nextResult());
    assertTrue(m.next());
    assertEquals("Bug", m.getValue(0));
    assertFalse(m.next());
    assertFalse(m.nextResult());
    // A result from a SELECT reports -1 as its row count.
    assertEquals(-1, m.getRowCount());
    c.close();
  }

  @Test
  void parametersGetTheValuesGivenToExecute() throws Exception {
    JiraConnection c = open("");
    int before = stub.requests().size();
    // The positional ? is bound under the name "1" and @p under its own name, so the order of the
    // list does not matter.
    ResultSet2 rs = new StatementFactory().createQuery(c, 1, "SELECT Key FROM Issues WHERE ProjectKey = @p AND Summary LIKE ?")
        .execute(List.of(new ParameterValue("1", "%SAML%"), new ParameterValue("@p", "P")));
    assertTrue(rs.next());
    assertEquals("P-4", rs.getValue(0));
    assertFalse(rs.next());
    // With AND, a simple %SAML% pattern is sent as a JQL contains clause, unlike the LIKE combined
    // with OR earlier. Without a page size, maxResults is 100.
    assertEquals("GET /rest/api/2/search?jql=project = \"P\" AND summary ~ \"SAML\"&maxResults=100", stub.requests().get(before));
    QueryException e = assertThrows(QueryException.class, () -> rows(c, "SELECT Key FROM Issues WHERE Key = @k"));
    assertEquals("No value was given for the parameter [@k].", e.getMessage());
    c.close();
  }

  @Test
  void oneItemByItsKeyIsReadAlone() throws Exception {
    JiraConnection c = open("");
    assertEquals(List.of(List.of("10100", "Phoenix overview")), rows(c, "SELECT Id, Name FROM Dashboards WHERE Id = '10100'"));
    int before = stub.requests().size();
    assertEquals(List.of(List.of(10101, 10001, "The SAML response lacks the audience.")),
        rows(c, "SELECT Id, IssueId, Body FROM Comments WHERE IssueId = 10001 AND Id = '10101'"));
    // Giving both IssueId and Id fetches that one comment directly.
    assertEquals("GET /rest/api/2/issue/10001/comment/10101", stub.requests().get(before));
    // TimeSpentSeconds comes back as a Long, while the ids come back as Integer and String.
    assertEquals(List.of(List.of("10201", 10001, 7200L)), rows(c, "SELECT Id, IssueId, TimeSpentSeconds FROM Worklogs WHERE IssueId = 10001 AND Id = '10201'"));
    before = stub.requests().size();
    assertEquals(List.of(List.of(10101, 10001, "bob")), rows(c, "SELECT Id, IssueId, AuthorName FROM Comments WHERE Id = '10101'"));
    // Without IssueId, a lookup by comment Id goes through search with the comments expanded.
    assertTrue(stub.requests().get(before).startsWith("GET /rest/api/2/search?expand=comment"), stub.requests().get(before));
    c.close();
  }

  @Test
  void inputsOfTheScriptsReachJiraOrAreNamedWhenMissing() throws Exception {
    JiraConnection c = open("");
    // IncludeInactive is passed to the server as an input, so inactive users are included; without
    // it they would be filtered out.
    assertEquals(List.of(List.of("dave", false)), rows(c, "SELECT Name, Active FROM Users WHERE IncludeInactive = 'true' AND Name = 'dave'"));
    assertEquals(4, rows(c, "SELECT Name FROM Users WHERE IncludeInactive = 'true'").size());
    QueryException e = assertThrows(QueryException.class, () -> rows(c, "SELECT * FROM Watchers"));
    // Tables with a required input fail and name both the missing input and the table.
    assertEquals("The input [IssueId] is required to select from the table [Watchers].", e.getMessage());
    e = assertThrows(QueryException.class, () -> rows(c, "SELECT * FROM Roles"));
    assertEquals("The input [ProjectId] is required to select from the table [Roles].", e.getMessage());
    c.close();
  }
}
