package PrilaTix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The REST resource of a statement on a JIRA table: the endpoint of JiraRestPaths for the statement's kind, with
 * its {issueid}, {id}, {projectid} and {jql} placeholders filled from the values known. The conditions of a WHERE
 * that JIRA takes (col = v joined by AND; an operator the column's other:supportedoperators lists) become JQL on
 * search resources (other:urlname is the JQL field, the JQL input is taken as written) and path values or query
 * parameters on the others; JIRA is left the rest, which the engine filters.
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

  private final TableRef table;
  private final TableMetadata schema;
  private final SqlCommandType type;
  private final Hashtable<String, String> values = new Hashtable<>();
  private final Hashtable<String, String> equalities = new Hashtable<>();
  private final List<String> jql = new ArrayList<>();
  private final List<String> parameters = new ArrayList<>();
  private final ColumnDefinition settings;

  public JqlQueryBuilder(TableRef table, TableMetadata schema, SqlCommandType type, ColumnDefinition settings) {
    this.table = table;
    this.schema = schema;
    this.type = type;
    this.settings = settings;
  }

  /** Sets the value of a placeholder (issueid, id, jql). */
  public void setValue(String name, String value) {
    this.values.put(name.toLowerCase(), value);
  }

  /** The value a column was set equal to in the WHERE, or null. */
  public String getEquality(String column) {
    return this.equalities.get(column.toLowerCase());
  }

  /** Takes the conditions of the WHERE that JIRA can apply. */
  public void addConditions(AbstractSqlExpression where) {
    if (where instanceof BooleanExpr && ((BooleanExpr)where).getOp() == LogicalOp.And) {
      addConditions(((BooleanExpr)where).getLeft());
      addConditions(((BooleanExpr)where).getRight());
    } else if (where instanceof Comparison && ((Comparison)where).getLeft() instanceof ColumnExpr) {
      Comparison c = (Comparison)where;
      String name = ((ColumnExpr)c.getLeft()).getName();
      TableMetadata found = this.schema.findColumns(name, null);
      List<String> literals = literals(c.getRight());
      if (found.size() == 0 || literals == null) {
        return;
      }
      ColumnInfo2 column = found.getColumnAt(0);
      String op = c.getOp().getSymbol();
      if (c.getOp() == ComparisonOp.EQUAL) {
        this.equalities.put(name.toLowerCase(), literals.get(0));
        String placeholder = name.equalsIgnoreCase("IssueId") || name.equalsIgnoreCase("ProjectId") ? name.toLowerCase()
            : name.equalsIgnoreCase("Id") ? "id" : null;
        if (name.equalsIgnoreCase("JQL")) {
          this.jql.add("(" + literals.get(0) + ")");
          return;
        }
        if (placeholder != null && paths().toString().contains("{" + placeholder + "}")) {
          setValue(placeholder, literals.get(0));
          return;
        }
      }
      String urlName = column.getAttribute(JiraQueryBuilder.URL_NAME);
      String otherAttrs = this.settings.get(column.getColumnName() + "OtherAttrs");
      if (StringUtil.isEmpty(urlName) && otherAttrs != null && otherAttrs.startsWith(JiraQueryBuilder.URL_NAME + "=")) {
        urlName = otherAttrs.substring(JiraQueryBuilder.URL_NAME.length() + 1);
      }
      String supported = column.getAttribute(JiraQueryBuilder.SUPPORTED_OPERATORS);
      if (StringUtil.isEmpty(urlName) || supported == null || !("," + supported.toUpperCase() + ",").contains("," + op + ",")) {
        return;
      }
      if (c.getOp() == ComparisonOp.LIKE) {
        // JQL's ~ is a contains search: taken for 'x', 'x%', '%x' and '%x%' (the engine still applies the LIKE)
        literals.set(0, literals.get(0).replaceAll("^%|%$", ""));
        if (literals.get(0).matches(".*[%_].*")) {
          return;
        }
      }
      if (isSearch() && c.getOp() != ComparisonOp.NOT_LIKE) {
        StringBuilder sb = new StringBuilder(urlName).append(' ').append(op.equals("<>") ? "!=" : op.equals("LIKE") ? "~" : op).append(' ');
        if (literals.size() > 1 || c.getOp() == ComparisonOp.IN || c.getOp() == ComparisonOp.NOT_IN) {
          sb.append('(');
          for (int i = 0; i < literals.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(quote(literals.get(i)));
          }
          sb.append(')');
        } else {
          sb.append(quote(literals.get(0)));
        }
        this.jql.add(sb.toString());
      } else if (c.getOp() == ComparisonOp.EQUAL) {
        this.parameters.add(urlName + "=" + encode(literals.get(0)));
      }
    }
  }

  private static List<String> literals(AbstractSqlExpression right) {
    AbstractSqlExpression[] items = (right instanceof InListExpr) ? ((InListExpr)right).getValues() : new AbstractSqlExpression[] { right };
    List<String> texts = new ArrayList<>();
    for (AbstractSqlExpression item : items) {
      if (!(item instanceof NamedParam) || item.getConstantValue() == null || item.getConstantValue().getValueType() == SqlKind.NULL) {
        return null;
      }
      Object value = item.getConstantValue().getValue();
      texts.add((value instanceof DateFormatter) ? ((DateFormatter)value).format("yyyy-MM-dd HH:mm") : item.getConstantValue().asString(null));
    }
    return texts;
  }

  /** The text of a literal value; null for NULL or a value that is not a literal. */
  public static String valueOf(AbstractSqlExpression value) {
    return (value == null || value.getConstantValue() == null || value.getConstantValue().getValueType() == SqlKind.NULL) ? null
        : value.getConstantValue().asString(null);
  }

  private static String quote(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private Hashtable<String, String> paths() {
    JiraRestPaths.initEndpoints();
    Hashtable<String, String> paths = JiraRestPaths.endpoints.get(this.table.getName().toLowerCase());
    return (paths == null) ? new Hashtable<>() : paths;
  }

  /** True when the statement reads through JIRA's search (JQL). */
  public boolean isSearch() {
    String path = paths().get(JiraRestPaths.OP_SELECT);
    return path != null && path.startsWith("search") && !this.values.containsKey("issueid");
  }

  /** The kind of endpoint the statement reads; a single item only when all the inputs of its path are known. */
  public String getOp() {
    Hashtable<String, String> paths = paths();
    String op = this.type.toString();
    if (this.type == SqlCommandType.SELECT && this.values.containsKey("issueid") && paths.containsKey(JiraRestPaths.OP_SELECT_BYISSUE)) {
      op = this.values.containsKey("id") ? JiraRestPaths.OP_SELECT_SINGLE : JiraRestPaths.OP_SELECT_BYISSUE;
    } else if (this.type == SqlCommandType.SELECT && this.values.containsKey("id") && paths.containsKey(JiraRestPaths.OP_SELECT_SINGLE)
        && !paths.get(JiraRestPaths.OP_SELECT_SINGLE).contains("{issueid}")) {
      op = JiraRestPaths.OP_SELECT_SINGLE;
    } else if (this.type == SqlCommandType.SELECT && !this.jql.isEmpty() && paths.containsKey(JiraRestPaths.OP_SELECT_JQL)) {
      op = JiraRestPaths.OP_SELECT_JQL;
    }
    return op;
  }

  /** The endpoint for the statement's kind, placeholders filled; a search gets the JQL and the query parameters. */
  public String getText() {
    Hashtable<String, String> paths = paths();
    if (paths.isEmpty()) {
      return "";
    }
    String text = paths.getOrDefault(getOp(), paths.get(JiraRestPaths.OP_SELECT));
    List<String> query = new ArrayList<>(this.parameters);
    if (!this.jql.isEmpty()) {
      String jqlText = encode(String.join(" AND ", this.jql));
      if (text.contains("{jql}")) {
        text = text.replace("{jql}", jqlText);
      } else if (isSearch()) {
        query.add(0, "jql=" + jqlText);
      }
    }
    for (String name : this.values.keySet()) {
      text = text.replace("{" + name + "}", this.values.get(name));
    }
    for (String parameter : query) {
      text += (text.contains("?") ? "&" : "?") + parameter;
    }
    return text;
  }

  public TableMetadata getSchema() {
    return this.schema;
  }
}
