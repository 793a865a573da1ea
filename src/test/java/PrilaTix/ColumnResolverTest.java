/*
 * Runs statements through a shared connection and checks the messages of binding errors and how a
 * star is expanded into numbered columns; two lower-level checks cover the keys of a table source
 * and the message of a located error.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules SelectResolver checks when the engine binds a statement, through JiraConnection. */
class ColumnResolverTest extends JiraStubFixture {
  /**
   * Opened once for the class and closed after its last test, so every test reads the same data.
   */
  static JiraConnection c;

  @BeforeAll
  static void connect() throws Exception {
    c = open("");
  }

  @AfterAll
  static void disconnect() throws Exception {
    c.close();
  }

  /**
   * Expects the statement to fail and returns only its message; assertThrows fails the test if
   * rows come back instead.
   */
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
    // The alias k in ORDER BY stands for ProjectKey, so the three groups come out as R, Q, P with
    // their counts.
    assertEquals("[[R, 1], [Q, 3], [P, 4]]",
        SelectTest.rows(c, "SELECT ProjectKey AS k, COUNT(*) FROM Issues GROUP BY ProjectKey ORDER BY k DESC").toString());
    assertEquals("Column Issues.Key is invalid in the ORDER BY clause because it is not contained in the GROUP BY clause",
        error("SELECT ProjectKey, COUNT(*) FROM Issues GROUP BY ProjectKey ORDER BY Key"));
    String notGrouped = "Column 'Key' is invalid in the select list because it is not contained in either an aggregate function or the GROUP BY clause.";
    assertEquals(notGrouped, error("SELECT ProjectKey FROM Issues GROUP BY ProjectKey HAVING Key = 'P-1'"));
    // The same message covers a HAVING on an ungrouped column and an aggregate mixed with a plain
    // column when there is no GROUP BY at all.
    assertEquals(notGrouped, error("SELECT COUNT(*), Key FROM Issues"));
  }

  @Test
  void starExpandsToEachColumnInItsPlace() throws Exception {
    // The resolver is driven by hand in the order bind, resolveAt, initModel, resolveAll;
    // resolveAll gets table ref i and two column infos, so the star in COUNT(*) becomes two
    // columns, Key and Name.
    SelectResolver resolver = new SelectResolver(c, null, (SelectQuery) QueryStatement.parse("SELECT COUNT(*) FROM Issues i").getQuery(), null);
    ColumnModel model = new ColumnModel();
    resolver.bind(model);
    resolver.resolveAt(0, model);
    model.initModel(null, null, null);
    model.resolveAll(false, false, List.of(new TableRef("i")), new Hashtable<>(),
        new ColumnInfo2[] { new ColumnInfo2("Key", null), new ColumnInfo2("Name", null) }, 0);
    assertEquals(2, model.getModel().getColumnsByName("i").size(), "each column of the * inside COUNT(*)");
    SelectResolver outer = new SelectResolver(c, null, (SelectQuery) QueryStatement.parse("SELECT * FROM Issues").getQuery(), null);
    ColumnModel outerModel = new ColumnModel();
    outer.bind(outerModel);
    // inner gets outer as its parent; outer is resolved only after inner, and its model is
    // initialised before the two column orders are compared.
    SelectResolver inner = new SelectResolver(c, null, (SelectQuery) QueryStatement.parse("SELECT Key, Summary FROM Issues").getQuery(), outer);
    inner.bind(model);
    inner.resolveAt(0, model);
    outer.resolveAt(0, outerModel);
    outerModel.initModel(null, null, null);
    assertNotEquals(outerModel.getColumns().get(0).getOrder(), outerModel.getColumns().get(1).getOrder(), "the * of an outer statement numbers the columns it takes");
  }

  @Test
  void sourcesAndErrorsKeepTheirNames() throws Exception {
    ColumnInfo2 key = new ColumnInfo2(null, null, null, null, "Issues", "Key", 12, null, 2000, 2000, 0, 10, 1, false, null, null, false, 0, true, null, null);
    // The table map is keyed by the table name in lower case, so Issues becomes issues.
    assertEquals("[issues]", new SchemaTableSource("q", null, new TableMetadata(new ColumnInfo2[] { key })).getTableMap().keySet().toString());
    // The message is just the second argument; neither the code nor the parser position is added
    // to it.
    assertEquals("m", new SourceLocatedException("c", "m", new ParserState(null, 3)).getMessage());
  }
}
