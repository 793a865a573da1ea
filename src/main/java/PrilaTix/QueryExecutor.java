/*
 * Runs a prepared query through the executor's DatabaseSession and returns the rows as an
 * in-memory ListResult. runQuery executes either the prepared statement or a QueryRequest built
 * from request and params, drops the query-cache entry for the table, converts the result set to
 * rows and closes it. postQuery may swap those rows for the executor's LastResultInfo metadata,
 * and it stores a ResultFetcher holding a new ListResult built from the result as session state.
 * prepare and needsRefresh rebuild the table and clear flagged cache entries beforehand.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.List;

class QueryExecutor extends PreparedQuery {
    private int rowCount = 0;

    @Override
    protected ResultSet2 runQuery() throws Exception {
        // Read-only data sources reject anything that is not a SELECT before the session is used.
        if (this.executor.getBooleanProperty("readonly", false) && !isSelectQuery()) {
            throw MessageFormatter.createError("ExecuteException", "The read-only data source supports only SELECT queries.", new Object[0]);
        }
        DatabaseSession session = this.executor.getDriver();
        ResultSet2 rs;
        if (this.statement != null) {
            rs = session.execute(this.statement, this.options, this.flags);
        } else {
            this.table = buildTable();
            rs = session.execute(new QueryRequest(this.request, this.params), this.options, this.flags);
        }
        // A null result set counts as zero rows, and toRows then returns an empty list.
        this.rowCount = rs == null ? 0 : rs.getRowCount();
        // Whenever a query cache store exists, the entry for this table is invalidated after every
        // execution, SELECTs included.
        finishResults();
        try {
            return new ListResult(toRows(rs), this.rowCount);
        } finally {
            // Close errors are swallowed, so they cannot replace the returned result or an
            // exception already thrown by toRows.
            try {
                rs.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void prepare() throws Exception {
        checkParams();
        if (needsRefresh()) {
            this.table = buildTable();
        }
    }

    @Override
    protected void init() throws Exception {
        super.init();
    }

    @Override
    protected ResultSet2 postQuery(ResultSet2 rs) throws Exception {
        ResultSet2 result = super.postQuery(rs);
        ResultFetcher fetcher = new ResultFetcher(this.executor, this.table.getName(), this.request);
        // LastResultInfo rows replace the result only when the request carries spec metadata, the
        // result is a ListResult and the executor metadata has that key; the original row count is
        // kept.
        if (hasLastResultInfo() && (result instanceof ListResult) && this.executor.getMetadata().hasKey("LastResultInfo")) {
            List<ColumnDefinition> l = new ArrayList();
            ColumnDefinition[] results = this.executor.getMetadata().getArray("LastResultInfo");
            if (results != null) {
                for (ColumnDefinition lr : results) {
                    l.add(lr);
                }
            }
            result = new ListResult((List) l, result.getRowCount());
        }
        if (result instanceof ListResult) {
            fetcher.setResult(new ListResult((ListResult) result));
        }
        this.executor.setSessionState(fetcher);
        return result;
    }

    @Override
    public boolean needsRefresh() throws Exception {
        // The cached query is looked up by request name once, on the first call that finds it
        // null.
        if (null == this.cachedQuery) {
            this.cachedQuery = this.executor.lookup(this.request.getName());
        }
        // When CacheChecker flags the request, its cache is cleared before the superclass decides
        // whether a refresh is needed.
        if (new CacheChecker(this.executor).check(this.request)) {
            clearCache(this.request);
        }
        return super.needsRefresh();
    }

    protected boolean hasLastResultInfo() {
        return (this.request == null || this.request.getSpec() == null || this.request.getSpec().getMetadata() == null) ? false : true;
    }

    /**
     * QueryResultSet rows are returned as they are. For other result sets, each column value is
     * stored as its toString, or null, under the normalized column alias.
     */
    private List<ColumnDefinition> toRows(ResultSet2 rs) throws Exception {
        if (rs instanceof QueryResultSet) {
            return ((QueryResultSet) rs).getRows();
        }
        List<ColumnDefinition> result = new ArrayList();
        while (rs != null && rs.next()) {
            Object value;
            ColumnDefinition data = RowFactory.create();
            for (ColumnInfo2 col : rs.getColumns()) {
                value = rs.getObject(col.getColumnName());
                String text = null;
                if (value != null) {
                    text = value.toString();
                }
                data.put(StringUtil.normalizeKey(col.getAlias()), text);
            }
            result.add(data);
        }
        return result;
    }

    private void finishResults() throws QueryException {
        SchemaCacheManager cache = this.executor.getCacheManager();
        if (cache.queryCacheStore != null) {
            cache.queryCacheStore.invalidate(this.table.getName());
        }
    }
}
