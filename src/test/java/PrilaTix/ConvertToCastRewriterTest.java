/*
 * Parses statements, rewrites them with schema tbl and compares the rendered text; the last test
 * renders a CAST through the SQL dialect instead.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConvertToCastRewriterTest {
  /**
   * The rewrite changes the parsed statement in place, so its toString shows the result.
   */
  private static String rewrite(String sql) throws Exception {
    QueryStatement s = QueryStatement.parse(sql);
    new ConvertToCastRewriter("tbl").rewrite(s);
    return s.toString();
  }

  @Test
  void convertBecomesCast() throws Exception {
    assertEquals("SELECT CAST(a, 'varchar', 10, -1) AS x FROM tbl.t",
        rewrite("SELECT CONVERT(varchar(10), a) AS x FROM t"));
    // float(24) maps to precision 24 and scale 7, float(53) to 53 and 15, and a type with no
    // length gets -1 for both.
    assertEquals("SELECT CAST(b, 'float', 24, 7), CAST(c, 'float', 53, 15), CAST(d, 'int', -1, -1) FROM tbl.t",
        rewrite("SELECT CONVERT(float(24), b), CONVERT(float(53), c), CONVERT(int, d) FROM t"));
  }

  @Test
  void nestedConvertKeepsItsValue() throws Exception {
    // A CONVERT nested in another function is removed, leaving only its argument.
    assertEquals("SELECT UPPER(e) AS u FROM tbl.t WHERE LOWER(f) = 'x'",
        rewrite("SELECT UPPER(CONVERT(varchar, e)) AS u FROM t WHERE LOWER(CONVERT(varchar, f)) = 'x'"));
  }

  @Test
  void qualifiersAndDerivedTables() throws Exception {
    QueryStatement s = QueryStatement.parse("SELECT t.a AS x, t.b FROM t");
    new ConvertToCastRewriter("tbl").rewrite(s);
    ColumnRef a = s.getQuery().getColumns().get(0);
    assertEquals("tbl", a.getTable().getSchema());
    assertEquals("t", a.getTable().getTableName());
    assertEquals("SELECT t.a AS x, t.b FROM tbl.t", s.toString());
    // Inside the derived table the u. qualifier is dropped from the select list but kept in WHERE,
    // and the alias gains AS.
    assertEquals("SELECT * FROM (SELECT a AS x FROM tbl.u WHERE u.b = 1) AS s",
        rewrite("SELECT * FROM (SELECT u.a AS x FROM u WHERE u.b = 1) s"));
  }

  @Test
  void renderedCastKeepsItsType() throws Exception {
    // Bracketed names and the alias come out in double quotes, while b stays bare.
    assertEquals("SELECT CAST(\"a\" AS INTEGER) AS \"n\", CAST(b AS VARCHAR(10)) FROM t",
        new SqlDialect().render(QueryStatement.parse("SELECT CAST([a] AS INTEGER) AS n, CAST(b AS VARCHAR(10)) FROM t")));
  }
}
