package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import jira.JiraStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** INSERT, UPDATE and DELETE through JiraConnection against the JIRA stand-in, read back with SELECT. */
class JiraWritesTest {
  static JiraStub stub;
  static JiraConnection c;

  @BeforeAll
  static void start() throws Exception {
    stub = JiraStub.start(0, Path.of("stubs/jira/data.json"));
    c = new JiraConnection("Url=http://127.0.0.1:" + stub.port() + ";User=admin;Password=secret;IncludeCustomFields=true");
    c.open();
  }

  @AfterAll
  static void stop() throws Exception {
    c.close();
    stub.stop();
  }

  static ListResult run(String sql) throws Exception {
    return (ListResult)c.getDriver().execute(new QueryRequest(QueryStatement.parse(sql), 0));
  }

  static String last(int back) {
    List<String> r = stub.requests();
    return r.get(r.size() - back);
  }

  static String lastBody() {
    List<String> b = stub.bodies();
    return b.get(b.size() - 1);
  }

  @Test
  void insertIssue() throws Exception {
    ListResult r = run("INSERT INTO Issues (ProjectKey, Summary, IssueTypeName, Reviewers, DueDate) VALUES ('P', 'New one', 'Bug', 'bob,carol', '2024-03-01')");
    System.out.println(stub.requests());
    System.out.println(stub.bodies());
    System.out.println(r.getRowList());
  }

  @Test
  void updateDeleteComment() throws Exception {
    ListResult r = run("UPDATE Comments SET Body = 'edited' WHERE IssueId = 10002 AND Id = 10102");
    System.out.println(last(1) + " " + lastBody() + " " + r.getRowList());
    r = run("INSERT INTO Worklogs (IssueId, Comment, Started, TimeSpentSeconds) VALUES (10002, 'w', '2024-03-01 10:00', 600)");
    System.out.println(last(1) + " " + lastBody() + " " + r.getRowList());
    r = run("DELETE FROM Comments WHERE IssueId = 10002 AND Id = 10102");
    System.out.println(last(1) + " " + lastBody() + " " + r.getRowList());
    r = run("UPDATE Issues SET Summary = 'x' WHERE Id = 10003");
    System.out.println(last(1) + " " + lastBody() + " " + r.getRowList());
    Exception e = assertThrows(Exception.class, () -> run("DELETE FROM Issues WHERE Id = 10001"));
    System.out.println(e);
    e = assertThrows(Exception.class, () -> run("UPDATE Projects SET Name = 'x' WHERE Id = 1"));
    System.out.println(e);
    e = assertThrows(Exception.class, () -> run("UPDATE Issues SET Summary = '' WHERE Id = 10003"));
    System.out.println(e);
  }
}
