/*
 * Runs SQL through one JiraConnection that is opened before the class's tests and closed after
 * them. Each check compares either the rows rendered by SelectTest.rows or the message of the
 * exception thrown. The cases cover every join kind, grouping and aggregates, and conditions on
 * JQL and Expand. They also cover subqueries, DISTINCT with ordering and paging, scalar and custom
 * functions, star expansion, and how text values get typed.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Statements the client-side engine runs through JiraConnection against the JIRA stand-in. */
class QueryEngineTest extends JiraStubFixture {
  static JiraConnection c;

  @BeforeAll
  static void connect() throws Exception {
    // An empty option string keeps the default settings, which the custom-function test relies on
    // for AllowCustomFunctions.
    c = open("");
  }

  @AfterAll
  static void disconnect() throws Exception {
    c.close();
  }

  static String rows(String sql) throws Exception {
    // toString of the nested lists gives the "[[a, b], ...]" form the assertions compare against.
    return SelectTest.rows(c, sql).toString();
  }

  static String error(String sql) {
    // Any exception type passes; only its message is compared.
    return assertThrows(Exception.class, () -> rows(sql)).getMessage();
  }

  @Test
  void joinsGiveTheirRows() throws Exception {
    assertEquals("[[P-1, Phoenix], [P-2, Phoenix], [P-3, Phoenix], [P-4, Phoenix], [Q-1, Quasar], [Q-2, Quasar], [Q-3, Quasar], "
        + "[R-1, Research]]", rows("SELECT i.Key, p.Name FROM Issues i INNER JOIN Projects p ON i.ProjectId = p.Id"));
    // The extra ON condition limits matches to issue P-1, so Q and R stay in the result with null
    // on the right instead of being dropped.
    assertEquals("[[P, P-1], [Q, null], [R, null]]",
        rows("SELECT p.Key, i.Key FROM Projects p LEFT JOIN Issues i ON i.ProjectId = p.Id AND i.Key = 'P-1'"));
    assertEquals("[[P-1, P], [null, Q], [null, R]]",
        rows("SELECT i.Key, p.Key FROM Issues i RIGHT JOIN Projects p ON i.ProjectId = p.Id AND i.Key = 'P-1'"));
    // Only Q meets both ON conditions. The left-only P and R come next with nulls, then the
    // right-only P and R, so matched rows precede unmatched left rows, which precede unmatched
    // right rows.
    assertEquals("[[Q, Q], [P, null], [R, null], [null, P], [null, R]]",
        rows("SELECT p.Key, q.Key FROM Projects p FULL JOIN Projects q ON p.Id = q.Id AND p.Key <> 'R' AND q.Key <> 'P'"));
    // Three projects times four issue types gives 12 rows.
    assertEquals(12, SelectTest.rows(c, "SELECT p.Key, t.Name FROM Projects p CROSS JOIN IssueTypes t").size());
    assertEquals("[[Q-1, Quasar], [Q-2, Quasar], [Q-3, Quasar]]",
        rows("SELECT i.Key, p.Name FROM Issues i, Projects p WHERE i.ProjectId = p.Id AND p.Key = 'Q'"));
    // The two columns keep their own kinds, text "10000" and integer 10000, yet the join condition
    // matches them.
    assertEquals(List.of(List.of("10000", 10000)), SelectTest.rows(c, "SELECT i.ProjectId, p.Id FROM Issues i JOIN Projects p ON i.ProjectId = p.Id "
        + "WHERE i.Key = 'P-1'"));
    // Name exists in both tables, so an unqualified reference is rejected.
    assertEquals("Column 'Name' was specified multiple times", error("SELECT Name FROM Projects p, IssueTypes t"));
    assertEquals("Column 'zz' is not recognized", error("SELECT p.zz FROM Projects p, IssueTypes t"));
  }

  @Test
  void groupsAndAggregates() throws Exception {
    // R has one issue and HAVING removes it; ORDER BY 2 sorts on the count column.
    assertEquals("[[P, 4], [Q, 3]]", rows("SELECT ProjectKey, COUNT(*) FROM Issues GROUP BY ProjectKey HAVING COUNT(*) > 1 ORDER BY 2 DESC"));
    // Ids 10001 to 10008 sum to 80036 and average 10004.5; the issues span three projects.
    assertEquals("[[10001, 10008, 80036, 10004.5, 3]]",
        rows("SELECT MIN(Id), MAX(Id), SUM(Id), AVG(Id), COUNT(DISTINCT ProjectKey) FROM Issues"));
    // With no matching rows the aggregates still return one row, with COUNT at 0 and MAX null.
    assertEquals("[[0, null]]", rows("SELECT COUNT(*), MAX(Key) FROM Issues WHERE Key = 'none'"));
    assertEquals(List.of("0.9", "1.0", "2.0"), SelectTest.column(SelectTest.rows(c, "SELECT Name, COUNT(*) FROM IssueFixVersions GROUP BY Name ORDER BY Name"), 0));
    assertEquals("Column 'Key' is invalid in the select list because it is not contained in either an aggregate function or the GROUP BY clause.",
        error("SELECT Key, COUNT(*) FROM Issues GROUP BY ProjectKey"));
  }

  @Test
  void conditionsOnlyJiraAnswersGoWithTheTablesRead() throws Exception {
    // The JQL condition narrows Issues to the four issues of project P.
    assertEquals("[[4]]", rows("SELECT COUNT(*) FROM Issues WHERE JQL = 'project = P'"));
    assertEquals("[[Done, 1], [In Progress, 1], [Open, 2]]", rows("SELECT StatusName, COUNT(*) FROM Issues WHERE JQL = 'project = P' GROUP BY StatusName"));
    assertEquals("[[3]]", rows("SELECT COUNT(*) FROM Roles WHERE ProjectId = 10000"));
    // Expand does not filter rows: all three projects come back.
    assertEquals("[[3]]", rows("SELECT COUNT(*) FROM Projects WHERE Expand = 'lead'"));
    // The filter on i.JQL narrows only the Issues side of the join.
    assertEquals("[[Phoenix, P-2], [Phoenix, P-4], [Quasar, Q-1], [Research, R-1]]",
        rows("SELECT p.Name, i.Key FROM Issues i JOIN Projects p ON p.Id = i.ProjectId WHERE i.JQL = 'status = Open'"));
    assertEquals("[[P-3, Phoenix], [Q-3, Quasar]]", rows("SELECT i.Key, p.Name FROM Issues i, Projects p WHERE i.ProjectId = p.Id AND i.JQL = 'status = Done'"));
    assertEquals("[[Administrators, P], [Developers, P], [Users, P]]",
        rows("SELECT r.Name, p.Key FROM Roles r JOIN Projects p ON p.Id = r.ProjectId WHERE r.ProjectId = 10000"));
    assertEquals("[[P, P-3], [Q, Q-3]]", rows("SELECT p.Key, i.Key FROM Projects p LEFT JOIN Issues i ON i.ProjectId = p.Id WHERE i.StatusName = 'Done'"),
        "a WHERE on the right table of a LEFT JOIN is still tested after the join");
  }

  @Test
  void subqueriesAndDerivedTables() throws Exception {
    assertEquals("[[Quasar]]", rows("SELECT Name FROM Projects WHERE Id IN (SELECT ProjectId FROM Issues WHERE Key = 'Q-1')"));
    // Z-1 matches nothing, so NOT EXISTS keeps every project and EXISTS keeps none.
    assertEquals("[[P], [Q], [R]]", rows("SELECT Key FROM Projects WHERE NOT EXISTS (SELECT 1 FROM Issues WHERE Key = 'Z-1')"));
    assertEquals("[]", rows("SELECT Key FROM Projects WHERE EXISTS (SELECT 1 FROM Issues WHERE Key = 'Z-1')"));
    // Only R has a single issue, so filtering the derived table on n = 1 leaves just R.
    assertEquals("[[R, 1]]",
        rows("SELECT d.k, d.n FROM (SELECT ProjectKey AS k, COUNT(*) AS n FROM Issues GROUP BY ProjectKey) d WHERE d.n = 1"));
  }

  @Test
  void distinctOrderAndLimitAfterAJoin() throws Exception {
    assertEquals("[[Research], [Quasar], [Phoenix]]",
        rows("SELECT DISTINCT p.Name FROM Issues i JOIN Projects p ON i.ProjectId = p.Id ORDER BY p.Name DESC"));
    // Sorted by ProjectKey descending and then Key, the rows start R-1, Q-1, Q-2, Q-3. OFFSET 1
    // skips R-1 and LIMIT 3 keeps the three Q rows.
    assertEquals("[[Q, Q-1], [Q, Q-2], [Q, Q-3]]", rows("SELECT i.ProjectKey, i.Key FROM Issues i JOIN Projects p ON i.ProjectId = p.Id "
        + "ORDER BY i.ProjectKey DESC, i.Key LIMIT 3 OFFSET 1"));
    // DISTINCT still allows ordering by p.Id, which is not in the select list.
    assertEquals("[[R], [Q], [P]]", rows("SELECT DISTINCT p.Key FROM Issues i JOIN Projects p ON i.ProjectId = p.Id ORDER BY p.Id DESC"));
  }

  @Test
  void scalarFunctionsInSelectAndWhere() throws Exception {
    // STARTSWITH ignores case: 'Hello' with 'he' gives 1, and 'ph' lets only Phoenix through the
    // WHERE, so one row returns.
    List<List<Object>> rows = SelectTest.rows(c, "SELECT ACOS(0.1), COS(0), PI(), MONTH('2024-03-15'), LDQUARTER('2024-02-10'), "
        + "STARTSWITH('Hello','he'), JSON_EXTRACT('{\"a\":[1,2,3]}','$.a[1]') FROM Projects WHERE STARTSWITH(Name, 'ph') = 1");
    // LDQUARTER maps 2024-02-10 to 2024-03-31, the last day of its quarter. JSON_EXTRACT returns
    // the text "2" rather than a number.
    assertEquals(List.of(List.of(Math.acos(0.1), 1.0, Math.PI, 3, new DateValue(2024, 3, 31), 1, "2")), rows);
    assertEquals("The function ACOS takes 1 parameter(s).", error("SELECT ACOS(1, 2) FROM Projects"));
    assertEquals("The parameter is not a valid value.", error("SELECT ACOS(NULL) FROM Projects"));
    assertEquals("The function NOSUCH is not recognized.", error("SELECT NOSUCH(1)"));
    FunctionBase twice = new FunctionBase("TWICE", 4, 1, 1) {
      @Override
      public Object evaluate(Object[] args) throws Exception {
        // The argument count is checked before args[0] is read.
        checkArguments(args);
        return 2 * ArgumentConverter.toInt(args[0], 0);
      }
    };
    c.registerFunction(twice);
    // The registration on c has no effect here, and the message quotes the name as written in the
    // SQL.
    assertEquals("The function twice is not recognized.", error("SELECT twice(2)"), "AllowCustomFunctions defaults to false");
    JiraConnection allowed = open("AllowCustomFunctions=true");
    allowed.registerFunction(twice);
    // With the option on, lowercase twice finds the function registered as TWICE, and SELECT needs
    // no FROM.
    assertEquals("[[4]]", SelectTest.rows(allowed, "SELECT twice(2)").toString());
    allowed.close();
  }

  @Test
  void starExpandsEveryTable() throws Exception {
    ResultSet2 rs = new StatementFactory().createQuery(c, 1, "SELECT * FROM Projects p, IssueTypes t").execute(new ArrayList<ParameterValue>());
    ColumnInfo2[] columns = rs.getColumns();
    // The count is the two tables' column counts added, with Projects first: Id opens the list and
    // Subtask is second to last.
    assertEquals(c.getColumnsForTable(null, null, "Projects", false).size() + c.getColumnsForTable(null, null, "IssueTypes", false).size(),
        columns.length);
    assertEquals("Id", columns[0].getColumnName());
    assertEquals("Subtask", columns[columns.length - 2].getColumnName());
  }

  @Test
  void textColumnsAreTypedByDetection() {
    List<String> types = new ArrayList<>();
    for (String v : List.of("123", "12.5", "true", "$5", "2024-01-02", "2024-01-02 10:30:00", "abc", "1234567890123456789012345"))
      types.add(new DataTypeDetector(null).detectType(v));
    // A 25-digit number is typed as currency, not double.
    assertEquals(List.of("integer", "double", "boolean", "currency", "date", "datetime", "string", "currency"), types, "past 22 characters no double");
    RowSource typed = QueryPlanner.typed(new RowSource(new ColumnInfo[] { new ColumnInfo("n", null, "t", java.sql.Types.OTHER),
        new ColumnInfo("s", null, "t", 12) }, new ArrayList<>(List.of(new Object[] { "7", "7" }, new Object[] { "12", "1.10" }))));
    // A column typed OTHER is typed from its text, so "7" and "12" become longs. The column
    // declared as type 12 keeps its strings, including "1.10".
    assertEquals(List.of(7L, "7", 12L, "1.10"), List.of(typed.rows().get(0)[0], typed.rows().get(0)[1], typed.rows().get(1)[0], typed.rows().get(1)[1]),
        "a declared VARCHAR keeps its text");
  }

  @Test
  void valuesAndColumnsKeepTheirKinds() {
    // All four literals are equal with matching hashes, so the set keeps one entry.
    assertEquals(1, new HashSet<>(List.of(new LiteralValue(1L), new LiteralValue("1"), new LiteralValue(1.0), new LiteralValue(true))).size(),
        "equal group keys hash alike");
    // Negating a column gives DOUBLE as the SQL type.
    assertEquals(java.sql.Types.DOUBLE, new OperatorExpression("NEG", null, new ColumnOperand(null, "Id", null)).getSqlType());
    Hashtable<String, String> pseudo = new Hashtable<>();
    pseudo.put("IsPseudoColumn", "true");
    // A column whose properties set IsPseudoColumn to true is not included.
    assertFalse(new ColumnInfo2(new ColumnInfo2("JQL", null), pseudo).isIncluded());
  }
}
