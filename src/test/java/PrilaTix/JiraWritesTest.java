/*
 * Opens one connection with custom fields on before all tests and closes it after, so the tests
 * share both the connection and the stub's data. Each write is checked through the last request
 * line and body the stub recorded, through the update count or returned row, and through a SELECT
 * that reads the change back. The tests work on different issue ids, since a change made by one
 * stays visible to the others.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** INSERT, UPDATE and DELETE through JiraConnection against the JIRA stand-in, read back with SELECT. */
class JiraWritesTest extends JiraStubFixture {
  static JiraConnection c;

  @BeforeAll
  static void connect() throws Exception {
    c = open("IncludeCustomFields=true");
  }

  @AfterAll
  static void disconnect() throws Exception {
    c.close();
  }

  /**
   * Each statement is built by StatementFactory for connection c with the number 1 and run with an
   * empty parameter list.
   */
  static ResultSet2 run(String sql) throws Exception {
    return new StatementFactory().createQuery(c, 1, sql).execute(new ArrayList<ParameterValue>());
  }

  /** The first column of each row a SELECT returns, as text. */
  static List<String> select(String sql) throws Exception {
    List<String> values = new ArrayList<>();
    // The loop reads rows until next returns false; String.valueOf turns a SQL null into the text
    // "null".
    for (ResultSet2 rs = run(sql); rs.next(); ) {
      values.add(String.valueOf(rs.getValue(0)));
    }
    return values;
  }

  /**
   * Gives the most recent request or body, since the stub appends them in order.
   */
  static String last(List<String> list) {
    return list.get(list.size() - 1);
  }

  @Test
  void insertCreatesTheIssueWithPickersAndDatesAsJiraTakesThem() throws Exception {
    // Reviewers becomes customfield_10012 with each comma-separated name as its own object, the
    // date gains a 00:00 time, and the new id comes back in the result's row list.
    ListResult r = (ListResult)run("INSERT INTO Issues (ProjectKey, Summary, IssueTypeName, Reviewers, DueDate)"
        + " VALUES ('P', 'New one', 'Bug', 'bob,carol', '2024-03-01')");
    assertEquals("POST /rest/api/2/issue", last(stub.requests()));
    assertEquals("{\"fields\":{\"project\":{\"key\":\"P\"},\"summary\":\"New one\",\"issuetype\":{\"name\":\"Bug\"},"
        + "\"customfield_10012\":[{\"name\":\"bob\"},{\"name\":\"carol\"}],\"duedate\":\"2024-03-01 00:00\"}}", last(stub.bodies()));
    assertEquals(1, r.getUpdateCount());
    String id = r.getRowList().get(0).get("id");
    assertEquals(List.of("New one"), select("SELECT Summary FROM Issues WHERE Id = " + id));
    String reviewers = select("SELECT Reviewers FROM Issues WHERE Id = " + id).get(0);
    assertTrue(reviewers.contains("\"name\":\"bob\"") && reviewers.contains("\"name\":\"carol\""), reviewers);
  }

  @Test
  void updateChangesThatIssueOnly() throws Exception {
    // The UPDATE names one issue by Id, so one PUT carries only the changed field and issue 10002
    // keeps its summary.
    assertEquals(1, run("UPDATE Issues SET Summary = 'x' WHERE Id = 10001").getUpdateCount());
    assertEquals("PUT /rest/api/2/issue/10001", last(stub.requests()));
    assertEquals("{\"fields\":{\"summary\":\"x\"}}", last(stub.bodies()));
    assertEquals(List.of("x"), select("SELECT Summary FROM Issues WHERE Id = 10001"));
    assertEquals(List.of("Write release notes"), select("SELECT Summary FROM Issues WHERE Id = 10002"));
    // Setting a user field to NULL sends a null name inside the field object, which then reads
    // back as the text "null".
    run("UPDATE Issues SET AssigneeName = NULL WHERE Id = 10002");
    assertEquals("{\"fields\":{\"assignee\":{\"name\":null}}}", last(stub.bodies()));
    assertEquals(List.of("null"), select("SELECT AssigneeName FROM Issues WHERE Id = 10002"));
  }

  @Test
  void deleteRemovesTheIssueAndTheComment() throws Exception {
    // The issue delete goes to the issue path; the comment delete uses both IssueId and Id in its
    // path and leaves issue 10001 with comment 10101.
    run("DELETE FROM Issues WHERE Id = 10003");
    assertEquals("DELETE /rest/api/2/issue/10003", last(stub.requests()));
    assertEquals(List.of(), select("SELECT Id FROM Issues WHERE Id = 10003"));
    run("DELETE FROM Comments WHERE IssueId = 10001 AND Id = 10100");
    assertEquals("DELETE /rest/api/2/issue/10001/comment/10100", last(stub.requests()));
    assertEquals(List.of("10101"), select("SELECT Id FROM Comments WHERE IssueId = 10001"));
  }

  @Test
  void insertAndUpdateCommentsAndWorklogs() throws Exception {
    // Comments and worklogs sit under their issue: inserts POST to the issue's sub-path, and
    // updates PUT to that path plus the new id.
    String comment = ((ListResult)run("INSERT INTO Comments (IssueId, Body) VALUES (10002, 'first')")).getRowList().get(0).get("id");
    assertEquals("POST /rest/api/2/issue/10002/comment {\"body\":\"first\"}", last(stub.requests()) + " " + last(stub.bodies()));
    run("UPDATE Comments SET Body = 'edited' WHERE IssueId = 10002 AND Id = " + comment);
    assertEquals("PUT /rest/api/2/issue/10002/comment/" + comment, last(stub.requests()));
    // The new comment follows the existing 10102 in the list.
    assertEquals(List.of("10102", comment), select("SELECT Id FROM Comments WHERE IssueId = 10002"));
    assertEquals("edited", last(select("SELECT Body FROM Comments WHERE IssueId = 10002")));

    String worklog = ((ListResult)run("INSERT INTO Worklogs (IssueId, Comment, Started, TimeSpentSeconds)"
        + " VALUES (10002, 'Drafted', '2024-03-01 10:00', 600)")).getRowList().get(0).get("id");
    // TimeSpentSeconds goes out as a JSON number, while Comment and Started are strings.
    assertEquals("{\"comment\":\"Drafted\",\"started\":\"2024-03-01 10:00\",\"timeSpentSeconds\":600}", last(stub.bodies()));
    run("UPDATE Worklogs SET TimeSpentSeconds = 1200 WHERE IssueId = 10002 AND Id = " + worklog);
    assertEquals("PUT /rest/api/2/issue/10002/worklog/" + worklog, last(stub.requests()));
    // Issue 10002 has a single worklog, so the list holds only the updated 1200.
    assertEquals(List.of("1200"), select("SELECT TimeSpentSeconds FROM Worklogs WHERE IssueId = 10002"));
  }

  @Test
  void readOnlyTablesAndJiraErrorsReachTheUser() throws Exception {
    // Projects refuses UPDATE before any request leaves, as the unchanged count shows.
    int before = stub.requests().size();
    QueryException e = assertThrows(QueryException.class, () -> run("UPDATE Projects SET Name = 'x' WHERE Id = 10000"));
    assertEquals("'UPDATE' statement is not supported.", e.getMessage());
    assertEquals(before, stub.requests().size());
    // An error reply becomes a QueryException whose code is the HTTP status and whose message
    // numbers the error and ends with a newline.
    e = assertThrows(QueryException.class, () -> run("UPDATE Issues SET PriorityName = 'Urgent' WHERE Id = 10005"));
    assertEquals("400", e.getCode());
    assertEquals("Error 1: The priority selected is invalid.\n", e.getMessage());
    e = assertThrows(QueryException.class, () -> run("DELETE FROM Issues WHERE Id = 10001"));
    assertTrue(e.getMessage().startsWith("Error 1: The issue 'P-1' has subtasks."), e.getMessage());
  }

  @Test
  void upsertUpdatesWhenTheKeyIsGivenElseInserts() throws Exception {
    // With both IssueId and the comment Id given, the upsert becomes a PUT to that comment;
    // without Id it POSTs a new one.
    new UpsertCommand(c, c).execute(QueryStatement.parse("INSERT INTO Comments (IssueId, Id, Body) VALUES (10005, 10103, 'upserted')"));
    assertEquals("PUT /rest/api/2/issue/10005/comment/10103", last(stub.requests()));
    new UpsertCommand(c).execute(QueryStatement.parse("INSERT INTO Comments (IssueId, Body) VALUES (10005, 'another')"));
    assertEquals("POST /rest/api/2/issue/10005/comment", last(stub.requests()));
    // Both bodies read back for issue 10005, the updated comment first.
    assertEquals(List.of("upserted", "another"), select("SELECT Body FROM Comments WHERE IssueId = 10005"));
  }

  @Test
  void noFurtherIssuesPageOncePastTheLimit() throws Exception {
    // These settings describe a search page starting at 2 with 4 results already read against a
    // limit of 3, so running the connector must send no request.
    EntityMetadata settings = new EntityMetadata();
    settings.put("url", "http://127.0.0.1:" + stub.port() + "/rest/api/2/search?maxResults=2&startAt=2");
    settings.put("requesttype", "GET");
    settings.put("table", "issues");
    settings.put("api_key", StringUtil.encode("admin:secret"));
    settings.put("limit", "3");
    settings.put("resultsSoFar", "4");
    int before = stub.requests().size();
    new RequestContext(new EntityMetadata(), new Hashtable<>()).run(new JiraConnector(), settings);
    assertEquals(before, stub.requests().size());
  }

  @Test
  void customFieldsWithoutAPluginPrefixedTypeGiveTheirColumns() throws Exception {
    // Fields go straight to handleRow with a fresh RequestContext: one without schema_custom and
    // one of type textarea each add a row, and the textarea column allows only IS and IS NOT.
    JiraIssueColumns columns = new JiraIssueColumns();
    columns.context = new RequestContext(new EntityMetadata(), new Hashtable<>());
    columns.connection = c;
    EntityMetadata field = new EntityMetadata();
    field.put("id", "customfield_20000");
    field.put("name", "Plain");
    columns.handleRow(field);
    field.put("id", "customfield_20001");
    field.put("name", "Notes");
    field.put("schema_custom", "textarea");
    columns.handleRow(field);
    List<ConfigSource> rows = columns.context.getRows();
    assertEquals(List.of("Plain", "Notes"), List.of(rows.get(0).get("ColumnName"), rows.get(1).get("ColumnName")));
    assertEquals("IS,IS NOT", rows.get(1).get("other:supportedoperators"));
  }
}
