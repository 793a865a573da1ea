package PrilaTix;

import java.nio.file.Path;
import jira.JiraStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts the JIRA stand-in for each test class that extends it, and opens connections to it. */
abstract class JiraStubFixture {
  /**
   * Static, so every test of a subclass shares one stub, and data one test writes is seen by the
   * later ones.
   */
  static JiraStub stub;
  static String url;

  @BeforeAll
  static void startStub() throws Exception {
    stub = JiraStub.start(0, Path.of("stubs/jira/data.json"));
    // The URL follows whatever port start chose for port 0.
    url = "Url=http://127.0.0.1:" + stub.port() + ";User=admin;Password=secret";
  }

  @AfterAll
  static void stopStub() {
    stub.stop();
  }

  /** An open connection with the given extra properties ("" for none). */
  static JiraConnection open(String extra) throws Exception {
    // The separator is added even when extra is "", so the connection string ends in ';'.
    JiraConnection c = new JiraConnection(url + ";" + extra);
    c.open();
    return c;
  }
}
