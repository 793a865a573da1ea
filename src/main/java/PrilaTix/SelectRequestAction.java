package PrilaTix;

/**
 * The op jiraadoSelect: reads a page of a table's rows from JIRA. The statement's WHERE gives the REST call
 * (JqlQueryBuilder); the input Rows@Next (url|rowsSoFar|startAt|maxResults|total|derived) gives a later page. Each
 * element of the response becomes a row of the table's columns, read by their other:outputname; a column the
 * response does not carry takes the value the WHERE set it equal to.
 */
public class SelectRequestAction extends JiraQueryBuilder implements OperationInfo, ResultHandler {

  @Override
  public void execute(RequestContext ctx) throws QueryException {
    initialize(ctx);
    statementInfo.addConditions(statement.getQuery().getWhere());
    int aggregates = 0;
    for (ColumnInfo2 column : schema.getColumns()) {
      String aggregate = column.getAttribute(AGGREGATE);
      if (!StringUtil.isEmpty(aggregate)) {
        String name = column.getAttribute(OUTPUT_NAME);
        // Aggregates are numbered from 1, so the first aggregate column sets prefix + "1" for both
        // its xpath and its name.
        settings.put(AGGREGATE_XPATHS_PREFIX + ++aggregates, aggregate);
        settings.put(AGGREGATE_NAMES_PREFIX + aggregates, StringUtil.isEmpty(name) ? column.getColumnName() : name);
      }
    }
    String next = settings.get("Rows@Next");
    boolean search = statementInfo.isSearch();
    if (!StringUtil.isEmpty(next)) {
      // Only the url and rows-so-far parts are read here; the count is stored as resultsSoFar.
      String[] page = next.split("\\|");
      settings.put("url", page[0]);
      settings.put("resultsSoFar", page[1]);
    } else {
      String path = statementInfo.getText();
      // A path still holding a {placeholder} means a required input got no value, so that input's
      // column is named in the error.
      if (path.contains("{")) {
        String input = schema.findColumns(path.substring(path.indexOf('{') + 1, path.indexOf('}')), null).getColumnAt(0).getColumnName();
        throw new QueryException("Invalid Statement", "The input [{0}] is required to select from the table [{1}].", input, table);
      }
      // The page size defaults to 100 and is capped at 1000. A pagesize of 5000 gives 1000.
      int pageSize = Math.min(StringUtil.toInt(connection.getProperty("pagesize"), 100), 1000);
      // maxResults is added only for searches, joined with ? or & depending on whether the path
      // already has a query.
      settings.put("url", restUrl + path + (search ? (path.contains("?") ? "&" : "?") + "maxResults=" + pageSize : ""));
    }
    settings.put("requesttype", "GET");
    if (search) {
      settings.put("repeatElementXpath", "/json/issues");
      // Search results are marked derived for every table other than Issues.
      settings.put("derived", Boolean.toString(!isIssues()));
    } else {
      settings.put("repeatElementXpath", getResourcePath(table, JiraRestPaths.OP_SELECT_SINGLE.equals(statementInfo.getOp()), false, false));
      settings.remove("SubRepeatElementXpath");
    }
    context.execute(new JiraConnector(), settings, this);
  }

  private boolean isIssues() {
    return StringUtil.equalsIgnoreCase(table, "issues");
  }

  @Override
  public void handleRow(ConfigSource response) throws QueryException {
    RowBuilder row = new RowBuilder(new EntityMetadata());
    for (ColumnInfo2 column : schema.getColumns()) {
      String name = column.getAttribute(OUTPUT_NAME);
      name = StringUtil.isEmpty(name) ? column.getColumnName() : name;
      String value = response.get(name);
      // A value missing from the response falls back to the WHERE equality for that column, which
      // may be null.
      row.put(column.getColumnName(), (value != null) ? value : statementInfo.getEquality(column.getColumnName()));
    }
    // The row is marked ready before it is handed to the context.
    row.setReady(true);
    context.addRow(row);
  }

  @Override
  public String describe() {
    return "<rsb:info desc='Reads the rows of a JIRA table.'><input name='*' desc='The inputs of the table.'/></rsb:info>";
  }
}
