/*
 * Runs JiraConnection against a JiraStub server that JiraStubFixture starts, using the fixture's
 * url with the stub's port and the admin credentials. The tests cover open and close with logging,
 * a failed login, cancel, property parsing and aliases, runtime settings, log files, catalogs and
 * schemas, table, view and column metadata, references, the table scripts, empty procedures and
 * the driver's property catalogue. Several tests compare the stub's recorded request count before
 * and after a call to show whether the connection went to the server or answered from its cache.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the connection against the JIRA stand-in: open/close, properties, metadata, driver catalogue. */
class JiraConnectionTest extends JiraStubFixture {
  /**
   * This overload adds an optional log listener, set before open so the open message is captured;
   * the extra properties follow the fixture url after a ';'.
   */
  static JiraConnection open(String extra, List<String> log) throws Exception {
    JiraConnection c = new JiraConnection(url + ";" + extra);
    if (log != null) {
      c.setLogListener(log::add);
    }
    c.open();
    return c;
  }

  @Test
  void openConnectsThroughSysConnectAndCloseLogs() throws Exception {
    // Catalog and schema are readable before open; ConnectOnOpen makes open contact the server.
    JiraConnection c = new JiraConnection(url + ";ConnectOnOpen=true");
    assertEquals("CData", c.getCatalog());
    assertEquals("JIRA", c.getSchema());
    List<String> log = new ArrayList<>();
    c.setLogListener(log::add);
    // The request count is taken before open so the check reads the request open sent, not ones
    // left by earlier tests.
    int before = stub.requests().size();
    c.open();
    assertTrue(c.isConnected());
    assertTrue(c.getDriver().isConnected());
    assertEquals("GET /rest/api/2/myself", stub.requests().get(before));
    assertEquals("Opened JIRA connection. Version: 16.0.6348.0.", log.get(0));
    c.close();
    assertEquals("Closed JIRA connection.", log.get(log.size() - 1));
    assertFalse(c.isConnected());
  }

  @Test
  void wrongPasswordFailsWithConnectionException() {
    List<String> log = new ArrayList<>();
    // Replacing "secret" changes only the password in the url, so the stub refuses the login.
    JiraConnection c = new JiraConnection(url.replace("secret", "wrong"));
    c.setLogListener(log::add);
    QueryException e = assertThrows(QueryException.class, c::open);
    assertEquals("ConnectionException", e.getCode());
    assertTrue(e.getMessage().contains("You are not authenticated"), e.getMessage());
    // The failure message puts the version in brackets, unlike the bare version in the success
    // message.
    assertTrue(log.contains("Failed to open JIRA connection. Version: [16.0.6348.0]."), log.toString());
    assertFalse(c.isConnected());
  }

  @Test
  void cancelReachesTheSession() throws Exception {
    JiraConnection c = open("", null);
    c.cancel();
    // The driver behind the connection is an RsdSession, and cancel sets its cancelled flag.
    assertTrue(((RsdSession)c.getDriver()).isCancelled());
    c.close();
  }

  @Test
  void propertiesAreNormalizedAliasedAndSerialized() throws Exception {
    // Names lose spaces and case, the quoted "a""b" unescapes to a"b, uid and pwd are also
    // readable as User and Password, and a missing integer falls back to the given default.
    JiraConnection c = new JiraConnection("uid=bob;pwd=\"a\"\"b\";Include Custom Fields=true;Pagesize=50");
    assertEquals("true", c.getProperty("includecustomfields"));
    assertTrue(c.getBooleanProperty("IncludeCustomFields", false));
    assertEquals(50, c.getIntProperty("PageSize", 1));
    assertEquals(7, c.getIntProperty("Missing", 7));
    assertEquals("bob", c.getProperty("User"));
    assertEquals("a\"b", c.getProperty("password"));
    // _userconnection is present even though the connection string never named it.
    assertNotNull(c.lookupProperty("_userconnection"));
    // Serialization lists lowercase names in alphabetical order, quotes every value, doubles inner
    // quotes and includes both names of each alias pair.
    assertEquals("includecustomfields=\"true\";pagesize=\"50\";password=\"a\"\"b\";pwd=\"a\"\"b\";uid=\"bob\";user=\"bob\"",
        c.serializeProperties(false));
    // Passing true as the second argument masks the password as asterisks.
    assertTrue(c.serializeProperties(false, true).contains("password=\"********\""));
  }

  @Test
  void otherRuntimeSettingsAndTimeoutApplyAtOpen(@TempDir Path dir) throws Exception {
    // The settings file is read at open, and its Tables and Verbosity entries apply as if they
    // were in the connection string.
    Path settings = Files.writeString(dir.resolve("rt.txt"), "Tables=Extra\nVerbosity=2\n");
    // Other carries its own ';'-separated pairs inside quotes, and each becomes a separate
    // property.
    JiraConnection c = open("Other=\"a=1;b=2\";Timeout=30;RuntimeSettings=" + settings, null);
    assertEquals("1", c.getProperty("a"));
    assertEquals("2", c.getProperty("b"));
    assertEquals(2, c.getVerbosity());
    assertEquals(30, c.getTimeout());
    assertNotNull(c.getTable(null, null, "Extra").get("Extra"));
    // Once open, setting an ordinary property has no effect; the message notes that only names
    // starting with _ still change.
    c.setProperty("Timeout", "soon");
    assertEquals("30", c.getProperty("Timeout"), "only _ properties change once open");
    c.close();
    // A Timeout that is not a number falls back to 15.
    JiraConnection d = new JiraConnection("Timeout=soon");
    assertEquals(15, d.getTimeout());
    // A file that does not exist still resolves to an absolute path, which the message places
    // beside the driver's classes.
    assertTrue(new java.io.File(d.resolveFile("no-such-file.txt", true)).isAbsolute(), "beside the driver's classes");
  }

  @Test
  void badMaxConnectionsAndMissingRuntimeSettingsFailToOpen() {
    // Both errors surface only at open: a non-integer MaxConnections and a RuntimeSettings path
    // that does not exist.
    QueryException e = assertThrows(QueryException.class, () -> open("MaxConnections=many", null));
    assertEquals("The MaxConnections property requires an integer value.", e.getMessage());
    e = assertThrows(QueryException.class, () -> open("RuntimeSettings=/no/such/file", null));
    assertTrue(e.getMessage().startsWith("Loading runtime settings failed."), e.getMessage());
  }

  @Test
  void logfileGetsTheLinesUpToVerbosity(@TempDir Path dir) throws Exception {
    Path logfile = dir.resolve("jira.log");
    // At Verbosity 2 the open message and the table schema query reach the file, while the level 4
    // "Executed connect" line does not.
    JiraConnection c = open("Logfile=" + logfile + ";Verbosity=2", null);
    c.getTables(null, null);
    c.close();
    String text = Files.readString(logfile);
    assertTrue(text.contains("Opened JIRA connection."));
    assertTrue(text.contains("Executing table schema query"));
    assertFalse(text.contains("Executed connect"), "level 4 stays out at verbosity 2");
  }

  @Test
  void catalogsAndSchemas() throws Exception {
    JiraConnection c = open("", null);
    assertArrayEquals(new String[] { "CData" }, c.getCatalogs());
    SchemaInfo[] schemas = c.getSchemas(null);
    assertEquals(1, schemas.length);
    assertEquals("CData", schemas[0].getCatalog());
    assertEquals("JIRA", schemas[0].getSchema());
    c.close();
    // The finally clears SupportsMultipleSchemas from the shared Config source so later tests do
    // not inherit it.
    try {
      JiraConnection u = open("SupportsMultipleSchemas=true;UpperCaseIdentifiers=true", null);
      // With multiple schemas on and no schema named, getSchema gives null.
      assertNull(u.getSchema(), "no schema named, none chosen");
      u.close();
    } finally {
      Config.source.set(ConfigKey.SupportsMultipleSchemas, null);
    }
  }

  /**
   * Collects names in list order, so comparing with List.of also checks the order.
   */
  static List<String> names(TableList list) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      names.add(list.getNameAt(i));
    }
    return names;
  }

  @Test
  void tablesAndViewsWithPatterns() throws Exception {
    // Tables=Custom adds a fourth table to the three built in, and names come back sorted.
    JiraConnection c = open("Tables=Custom", null);
    assertEquals(List.of("Comments", "Custom", "Issues", "Worklogs"), names(c.getTable(null, null, null)));
    List<String> views = names(c.getView(null, null, null));
    assertEquals(18, views.size());
    assertTrue(views.contains("Projects") && views.contains("Attachments"));
    // Patterns follow SQL LIKE: % matches any run of characters, and a pattern without wildcards
    // finds a name in any case, as "comments" finds Comments.
    assertEquals(List.of("IssueChangelogs", "IssueFixVersions", "IssueSubtasks", "IssueTransitions", "IssueTypes"), names(c.getView(null, null, "Issue%")));
    assertEquals(List.of("Comments", "Issues", "Worklogs"), names(c.getTable(null, null, "%s")));
    assertEquals(List.of("IssueChangelogs"), names(c.getView(null, null, "%log%")));
    assertEquals(List.of("Worklogs"), names(c.getTable(null, null, "%log%", true)));
    assertEquals(List.of("Comments"), names(c.getTable(null, null, "comments")));
    c.close();
    JiraConnection w = open("Tables=Work_Items", null);
    // The backslash makes the underscore match only itself, not any single character.
    assertEquals(List.of("Work_Items"), names(w.getTable(null, null, "Work\\_Items")));
    w.close();
    JiraConnection u = open("UpperCaseIdentifiers=true", null);
    // UpperCaseIdentifiers returns the built-in table names in capitals.
    assertEquals(List.of("COMMENTS", "ISSUES", "WORKLOGS"), names(u.getTable(null, null, null)));
    u.close();
  }

  static List<String> columnNames(TableMetadata t) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < t.size(); i++) {
      names.add(t.getColumnAt(i).getColumnName());
    }
    return names;
  }

  @Test
  void columnsWithTypesKeysAndPseudoColumns() throws Exception {
    JiraConnection c = open("IncludeCustomFields=true", null);
    // Column 0 is Id with type 4, java.sql.Types.INTEGER, and is marked referenced; column 12 has
    // type 93, TIMESTAMP.
    ColumnInfo2[] comments = c.getColumns(null, null, "Comments");
    assertEquals("Id", comments[0].getColumnName());
    assertEquals(4, comments[0].getDataType());
    assertTrue(comments[0].isReferenced());
    assertEquals(93, comments[12].getDataType());
    assertEquals("Author_Name", comments[1].getAttribute("other:outputname"));
    // The boolean asks for pseudo-columns: Rows@Next appears only when it is true, and for Issues
    // so does JQL.
    assertFalse(columnNames(c.getColumnsForTable(null, null, "Comments", false)).contains("Rows@Next"));
    assertTrue(columnNames(c.getColumnsForTable(null, null, "Comments", true)).contains("Rows@Next"));
    List<String> issues = columnNames(c.getColumnsForTable(null, null, "Issues", true));
    assertEquals("Id", issues.get(0));
    assertTrue(issues.contains("JQL") && issues.contains("Summary") && issues.contains("Story Points"));
    // With the count taken, the second read of the Issues columns must send nothing to the stub.
    int requests = stub.requests().size();
    assertFalse(columnNames(c.getColumnsForTable(null, null, "Issues", false)).contains("JQL"));
    assertEquals(requests, stub.requests().size(), "the second read comes from the metadata cache");
    // The custom field keeps its display name as the column name while other:outputname holds the
    // field id.
    ColumnInfo2 points = c.getColumnsForTable(null, null, "Issues", false).findColumns("Story Points", null).getColumnAt(0);
    assertEquals("fields_customfield_10010", points.getAttribute("other:outputname"));
    assertEquals("=,!=,IS,IS NOT,IN,NOT IN", points.getAttribute("other:supportedoperators"));
    // An unknown table fails with its name in brackets.
    QueryException e = assertThrows(QueryException.class, () -> c.getColumnsForTable(null, null, "Nope", true));
    assertEquals("Unable to retrieve columns for table [Nope].", e.getMessage());
    c.close();
  }

  @Test
  void issuesWithoutCustomFieldsAskJiraNothing() throws Exception {
    // Without IncludeCustomFields the Issues columns come from the script alone: 53 columns, no
    // Story Points and no request to the stub.
    JiraConnection c = open("", null);
    int before = stub.requests().size();
    List<String> issues = columnNames(c.getColumnsWithReferences(null, null, "Issues"));
    assertEquals(53, issues.size());
    assertFalse(issues.contains("Story Points"));
    assertEquals(before, stub.requests().size());
    // For a derived table x that selects * plus Summary from Issues, the map is keyed by lowercase
    // name; x has one column more than Issues because Summary is counted again, while Issues keeps
    // its own list.
    Hashtable<String, TableMetadata> refs = c.getReferenceColumns(QueryStatement.parse("SELECT * FROM (SELECT *, Summary FROM Issues) x").getQuery());
    assertEquals(c.getColumnsForTable(null, null, "Issues", true).size(), refs.get("issues").size(), "the subquery's columns stay its own");
    assertEquals(refs.get("issues").size() + 1, refs.get("x").size());
    c.close();
  }

  @Test
  void referencesComeFromTheScripts() throws Exception {
    JiraConnection c = open("", null);
    // The referenced columns carry targets in Table.Column form and include the key column Id,
    // while plain columns such as Filename are left out.
    TableMetadata refs = c.getReferencedColumns(null, null, "Attachments");
    assertEquals("Issues.Id", refs.findColumns("IssueId", null).getColumnAt(0).getReference());
    assertEquals("Issues.Key", refs.findColumns("IssueKey", null).getColumnAt(0).getReference());
    assertEquals("Users.Name", refs.findColumns("AuthorName", null).getColumnAt(0).getReference());
    assertTrue(refs.hasColumn("Id", null), "keys are listed too");
    assertFalse(refs.hasColumn("Filename", null));
    assertEquals("Roles.Id", c.getReferencedColumns(null, null, "RoleDetails").findColumns("Id", null).getColumnAt(0).getReference());
    c.close();
  }

  @Test
  void everyScriptParses() throws Exception {
    // Each registered table name loads as a script with a non-empty title; roles.rsd then lists
    // its info names in script order, ending with the Rows@Next pseudo-column.
    for (String name : RsbSchemaRegistry.forJira().getTableNames()) {
      RsbScript script = RsbScript.load(name);
      assertFalse(script.getTitle().isEmpty(), name);
    }
    assertEquals(List.of("Id", "Name", "Uri", "ProjectId", "Rows@Next"),
        RsbScript.load("roles.rsd").getInfo().stream().map(i -> i.get("info:name")).toList());
  }

  @Test
  void proceduresAreEmpty() throws Exception {
    JiraConnection c = open("", null);
    // Every procedure lookup gives an empty result, with null or real names alike.
    assertEquals(0, c.getProcedures(null, null).length);
    assertEquals(0, c.getProcedure(null, null, null).size());
    assertEquals(0, c.getProcedureColumns(null, null, "Any").length);
    assertEquals(0, c.getProcedureParameters(null, null, null).size());
    c.close();
  }

  @Test
  void driverPropertyCatalogue() {
    // The catalogue holds 36 properties, of which only Password, Url and User are required; the
    // keyword check treats SELECT as reserved but not the table name issues, and 11 operators are
    // listed.
    PropertyTable p = DriverMetadata.getConnectionProperties();
    assertEquals(36, p.size());
    List<String> required = new ArrayList<>();
    for (int i = 0; i < p.size(); i++) {
      if (p.isRequired(i)) {
        required.add(p.getName(i));
      }
    }
    assertEquals(List.of("Password", "Url", "User"), required);
    assertTrue(DriverMetadata.isReservedKeyword("SELECT"));
    assertFalse(DriverMetadata.isReservedKeyword("issues"));
    assertEquals(11, DriverMetadata.getOperators().length);
  }
}
