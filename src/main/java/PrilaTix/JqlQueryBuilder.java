package PrilaTix;

import java.util.Hashtable;

/**
 * The REST resource of a statement on a JIRA table: the endpoint of JiraRestPaths for the statement's kind, with
 * its {issueid}, {id} and {jql} placeholders filled from the values known.
 */
public class JqlQueryBuilder {
  /** A column with the value a write sets it to. */
  public static class FieldValue {
    public final ColumnInfo2 definition;
    public String value;

    public FieldValue(ColumnInfo2 definition, String value) {
      this.definition = definition;
      this.value = value;
    }
  }

  private final StatementVisitor table;
  private final TableMetadata schema;
  private final SqlCommandType type;
  private final Hashtable<String, String> values = new Hashtable<>();

  public JqlQueryBuilder(StatementVisitor table, TableMetadata schema, SqlCommandType type) {
    this.table = table;
    this.schema = schema;
    this.type = type;
  }

  /** Sets the value of a placeholder (issueid, id, jql). */
  public void setValue(String name, String value) {
    this.values.put(name.toLowerCase(), value);
  }

  /** Sets the placeholders from the column = value conditions ANDed in a WHERE clause (IssueId = 10001 sets issueid). */
  public void setValues(AbstractCryptoState where) {
    if (where instanceof BooleanExpr && ((BooleanExpr)where).getOp() == LogicalOp.And) {
      setValues(((BooleanExpr)where).getLeft());
      setValues(((BooleanExpr)where).getRight());
    } else if (where instanceof Comparison && ((Comparison)where).getOp() == ComparisonOp.EQUAL
        && ((Comparison)where).getLeft() instanceof ColumnRef && valueOf(((Comparison)where).getRight()) != null) {
      setValue(((ColumnRef)((Comparison)where).getLeft()).getName(), valueOf(((Comparison)where).getRight()));
    }
  }

  /** The text of a literal value, or null. */
  public static String valueOf(AbstractCryptoState value) {
    return (value == null || value.getProvider() == null) ? null : value.getProvider().asString(null);
  }

  /** The endpoint for the statement's kind, placeholders filled. */
  public String getText() {
    JiraRestPaths.initEndpoints();
    Hashtable<String, String> paths = JiraRestPaths.endpoints.get(this.table.getName().toLowerCase());
    if (paths == null) {
      return "";
    }
    String op = this.type.toString();
    if (this.type == SqlCommandType.SELECT && this.values.containsKey("issueid")) {
      op = this.values.containsKey("id") ? JiraRestPaths.OP_SELECT_SINGLE : JiraRestPaths.OP_SELECT_BYISSUE;
    }
    String text = paths.getOrDefault(op, paths.get(JiraRestPaths.OP_SELECT));
    for (String name : this.values.keySet()) {
      text = text.replace("{" + name + "}", this.values.get(name));
    }
    return text;
  }

  public TableMetadata getSchema() {
    return this.schema;
  }
}
