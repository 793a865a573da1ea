package PrilaTix;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CacheChecker {
   private static final String MSG_DATE_RANGE_UNSUPPORTED = "This table does not support a date range for the CHECKCACHE statement.";
   private static final String MSG_NO_PRIMARY_KEY = "Table does not have a primary key which is required for CHECKCACHE to continue";
   private static final String MSG_CHECK_COMPLETE = "CheckCache complete.";
   private static final String MSG_EXECUTING_QUERY = "Executing query: ";
   private static final String MSG_IN_SYNC = "No inconsistencies found. Database is in-sync.";
   private static final String MSG_MISSING_IN_CACHE = "Record from source with [{0}] = '{1}' could not be found in the cache.";
   private static final String MSG_OUT_OF_DATE = "Record from source with [{0}] = '{1}' is out of date in the cache.";
   private static final String MSG_MISSING_IN_SOURCE = "Record from cache with [{0}] = '{1}' could not be found in the data source.";
   private static final String MSG_DELETING = "Deleting record(s) from cache with [{0}] = '{1}'";
   private AbstractJiraConnection session;
   private LogSink logSink;
   private String parentTable = null;
   private String parentColumn = null;
   private String idColumn = null;
   private String replicationTimeColumn = null;
   private boolean hasDateColumn = false;
   private boolean inconsistencyFound = false;
   private boolean convertToGmt;
   private ArrayList<ParameterValue> dateParams = null;
   private ArrayList<NamedParam> dateRangeParams = null;
   private CacheTable tableDef = null;
   private int keyColumnIndex;

   public CacheChecker(AbstractJiraConnection session) {
      this.session = session;
      this.logSink = session;
   }

   private void loadKeyColumns(ArrayList<String> keyNames, ArrayList<ColumnRef> keyRefs) throws Exception {
      boolean useParentId = Config.source.isEnabled(ConfigKey.CheckCacheUseParentId);
      String[] timeColumns = this.splitColumns(Config.source.getString(ConfigKey.ReplicationTimeCheckColumn));
      this.replicationTimeColumn = this.findDateColumn(this.session.getColumns(null, null, this.tableDef.tableRef.name), timeColumns);
      this.hasDateColumn = !this.replicationTimeColumn.equals("*");

      for (ColumnInfo2 column : this.session.getColumns(null, null, this.tableDef.tableName)) {
         String name = column.getColumnName();
         if (column.isKey()) {
            this.keyColumnIndex = column.getOrdinal();
            keyNames.add(name);
            keyRefs.add(new ColumnExpr(name));
            if (useParentId) {
               // the reference has the form "table.column"
               String reference = column.getReference();
               if (!StringUtil.isEmpty(reference)) {
                  String[] parts = StringUtil.split(reference, true, ".");
                  this.parentTable = parts[0];
                  this.parentColumn = parts[1];
                  this.idColumn = name;
               }
            }
         }
      }

   }

   private void applyDateRange(SelectQuery query) throws Exception {
      if (this.hasDateColumn) {
         ColumnList columns = new ColumnList();
         columns.addAll(query.getColumns());
         columns.add(new ColumnExpr(this.replicationTimeColumn));
         query.setColumns(columns);
         if (this.tableDef.startDate != null && this.tableDef.endDate != null) {
            this.dateRangeParams = new ArrayList<>();
            this.dateRangeParams.add(new NamedParam("@1"));
            this.dateRangeParams.add(new NamedParam("@2"));
            Comparison lower = new Comparison(new ColumnExpr(this.replicationTimeColumn), ComparisonOp.BIGGER_EQUAL, this.dateRangeParams.get(0));
            Comparison upper = new Comparison(new ColumnExpr(this.replicationTimeColumn), ComparisonOp.SMALLER_EQUAL, this.dateRangeParams.get(1));
            query.setWhere(new BooleanExpr(lower, LogicalOp.And, upper));
            this.dateParams = new ArrayList<>();
            DateFormatter start = this.tableDef.startDate;
            DateFormatter end = this.tableDef.endDate;
            this.dateParams.add(new ParameterValue("1", this.convertToGmt ? start.toGmt() : start));
            this.dateParams.get(0).setType(Types.TIMESTAMP);
            this.dateParams.add(new ParameterValue("2", this.convertToGmt ? end.toGmt() : end));
            this.dateParams.get(1).setType(Types.TIMESTAMP);
         }
      } else if (this.tableDef.startDate != null || this.tableDef.endDate != null) {
         throw new Exception(MSG_DATE_RANGE_UNSUPPORTED);
      }

   }

   private void loadCacheRows(SelectQuery query, ArrayList<String> keyNames, Hashtable<String, DateFormatter> cachedDates, Hashtable<String, String[]> cachedKeys) throws Exception {
      QueryStatement statement = new QueryStatement(null, query, SqlCommandType.SELECT);
      String sql = this.session.getCacheManager().checkCacheConnection.toSql(statement).replace("'NULL'", "?");
      ResultSet rows = this.session.getCacheManager().checkCacheConnection.query(sql, 0, this.dateParams);

      while (rows.next()) {
         Object lastDate = null;
         String key = "";
         if (this.parentTable != null) {
            key = rows.getString(this.idColumn);
            String[] values = new String[]{key};
            if (!cachedKeys.containsKey(key)) {
               cachedKeys.put(key, values);
            }
         } else {
            String[] values = new String[keyNames.size()];

            for (int i = 0; i < keyNames.size(); ++i) {
               String value = rows.getString(keyNames.get(i));
               key = key + value + "\u0000";
               values[i] = value;
            }

            cachedKeys.put(key, values);
         }

         if (!cachedDates.containsKey(key)) {
            DateFormatter date;
            if (this.hasDateColumn && !StringUtil.isEmpty(rows.getString(this.replicationTimeColumn))) {
               date = DateFormatter.parse(rows.getString(this.replicationTimeColumn), this.convertToGmt);
            } else {
               date = new DateFormatter(0L);
            }

            cachedDates.put(key, date);
         }
      }

   }

   private void checkSingleKeyRows(SelectQuery query, Hashtable<String, DateFormatter> cachedDates, Hashtable<String, String[]> cachedKeys, ColumnRef idRef) throws Exception {
      Hashtable<String, DateFormatter> sourceDates = new Hashtable<>();
      Hashtable<String, String[]> pending = new Hashtable<>();
      ColumnList columns = new ColumnList();
      columns.addAll(query.getColumns());
      columns.remove(idRef);
      query.setColumns(columns);
      ColumnExpr parentExpr = new ColumnExpr(this.parentColumn);
      ColumnList parentColumns = new ColumnList();
      parentColumns.add(parentExpr);
      parentColumns.addAll(query.getColumns());
      query.setColumns(parentColumns);
      QueryStatement statement = new QueryStatement(null, query, SqlCommandType.SELECT);
      ResultSet2 reader = this.session.getDriver().executeQuery(new QueryRequest(statement, 1), this.dateParams, 0);

      try {
         while (reader.next()) {
            sourceDates.put(reader.getValue(0).toString(), this.hasDateColumn ? DateFormatter.parse(reader.getValue(1).toString(), this.convertToGmt) : new DateFormatter());
         }
      } finally {
         reader.close();
      }

      ColumnList idColumns = new ColumnList();
      idColumns.add(new ColumnExpr(this.idColumn));
      idColumns.addAll(query.getColumns());
      idColumns.remove(parentExpr);
      query.setColumns(idColumns);
      Enumeration<String> sourceKeys = sourceDates.keys();

      while (sourceKeys.hasMoreElements()) {
         String key = sourceKeys.nextElement();
         if (!cachedDates.containsKey(key)) {
            this.inconsistencyFound = true;
            this.session.logMessage(StringUtil.format(MSG_MISSING_IN_CACHE, new String[]{this.idColumn, key}), 1);
            if (this.tableDef.repair) {
               pending.put(key, new String[]{key});
               if (pending.size() > 24) {
                  ArrayList<String> keyNames = new ArrayList<>();
                  keyNames.add(this.idColumn);
                  this.recacheRows(this.tableDef, keyNames, pending);
                  pending.clear();
               }
            }
            continue;
         }

         if (this.hasDateColumn && cachedDates.get(key).compareTo(sourceDates.get(key)) != 0) {
            this.inconsistencyFound = true;
            this.session.logMessage(StringUtil.format(MSG_OUT_OF_DATE, new String[]{this.idColumn, key}), 1);
            if (this.tableDef.repair) {
               ArrayList<ParameterValue> params = new ArrayList<>();
               params.add(new ParameterValue("p1", key));
               String cacheTable = this.tableDef.tableName;
               if (this.tableDef.hasCacheTable) {
                  cacheTable = this.tableDef.cacheTableName;
               }

               this.session.logMessage(StringUtil.format(MSG_DELETING, new String[]{this.idColumn, key}), 1);
               this.session.getCacheManager().checkCacheConnection.executeUpdate("DELETE FROM " + cacheTable + " WHERE " + this.idColumn + "=?", params);
               pending.put(key, new String[]{key});
               if (pending.size() > 24) {
                  ArrayList<String> keyNames = new ArrayList<>();
                  keyNames.add(this.idColumn);
                  this.recacheRows(this.tableDef, keyNames, pending);
                  pending.clear();
               }
            }
         }

         cachedDates.remove(key);
      }

      if (pending.size() > 0) {
         ArrayList<String> keyNames = new ArrayList<>();
         keyNames.add(this.idColumn);
         this.recacheRows(this.tableDef, keyNames, pending);
      }

      // whatever is left in the cache was not returned by the source
      Enumeration<String> cacheKeys = cachedDates.keys();

      while (cacheKeys.hasMoreElements()) {
         String key = cacheKeys.nextElement();
         this.inconsistencyFound = true;
         this.session.logMessage(StringUtil.format(MSG_MISSING_IN_SOURCE, new String[]{this.idColumn, key}), 1);
         if (this.tableDef.repair && !this.tableDef.noDelete) {
            ArrayList<String> keyNames = new ArrayList<>();
            keyNames.add(this.idColumn);
            ArrayList<ParameterValue> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder();
            params.add(new ParameterValue("p1", key));
            String cacheTable = this.tableDef.tableName;
            if (this.tableDef.hasCacheTable) {
               cacheTable = this.tableDef.cacheTableName;
            }

            sql.insert(0, "DELETE FROM " + cacheTable + " WHERE " + this.idColumn + "=?");
            this.session.logMessage(StringUtil.format(MSG_DELETING, new String[]{this.idColumn, key}), 1);
            this.session.getCacheManager().checkCacheConnection.executeUpdate(sql.toString(), params);
            this.recacheRow(this.tableDef, keyNames, new String[]{key}, key);
         }
      }
   }

   private void checkCompositeKeyRows(SelectQuery query, ArrayList<String> keyNames, Hashtable<String, DateFormatter> cachedDates, Hashtable<String, String[]> cachedKeys) throws Exception {
      QueryStatement statement = new QueryStatement(null, query, SqlCommandType.SELECT);
      Hashtable<String, String[]> pending = new Hashtable<>();
      ResultSet2 reader = this.session.getDriver().executeQuery(new QueryRequest(statement, 1), this.dateParams, 0);
      int keyCount = keyNames.size();

      while (reader.next()) {
         String key = "";
         String[] values = new String[keyCount];

         for (int i = 0; i < keyCount; ++i) {
            String value = reader.getValue(i).toString();
            key = key + value + "\u0000";
            values[i] = value;
         }

         // the replication time column follows the key columns
         DateFormatter date = this.hasDateColumn ? DateFormatter.parse(reader.getValue(keyCount).toString(), this.convertToGmt) : null;
         boolean cached = cachedDates.containsKey(key);
         if (!cached || this.hasDateColumn && date.compareTo(cachedDates.get(key)) != 0) {
            this.inconsistencyFound = true;
            String names = "";
            String keyValues = "";

            for (int i = 0; i < keyNames.size(); ++i) {
               if (names.length() > 0) {
                  names = names + ",";
                  keyValues = keyValues + ",";
               }

               names = names + keyNames.get(i);
               keyValues = keyValues + values[i];
            }

            if (!cached) {
               this.session.logMessage(StringUtil.format(MSG_MISSING_IN_CACHE, new String[]{names, keyValues}), 1);
            } else {
               this.session.logMessage(StringUtil.format(MSG_OUT_OF_DATE, new String[]{names, keyValues}), 1);
            }

            if (this.tableDef.repair) {
               pending.put(key, values);
               if (pending.size() > 99) {
                  this.recacheRows(this.tableDef, keyNames, pending);
                  pending.clear();
               }
            }
         }

         if (cached) {
            cachedDates.remove(key);
         }
      }

      reader.close();

      if (pending.size() > 0) {
         this.recacheRows(this.tableDef, keyNames, pending);
      }

      // whatever is left in the cache was not returned by the source
      Enumeration<String> cacheKeys = cachedDates.keys();

      while (cacheKeys.hasMoreElements()) {
         String key = cacheKeys.nextElement();
         this.inconsistencyFound = true;
         String names = "";
         String keyValues = "";

         for (int i = 0; i < keyNames.size(); ++i) {
            if (names.length() > 0) {
               names = names + ",";
               keyValues = keyValues + ",";
            }

            names = names + keyNames.get(i);
            keyValues = keyValues + cachedKeys.get(key)[i];
         }

         this.session.logMessage(StringUtil.format(MSG_MISSING_IN_SOURCE, new String[]{names, keyValues}), 1);
         if (this.tableDef.repair && !this.tableDef.noDelete && !this.recacheRow(this.tableDef, keyNames, cachedKeys.get(key), key)) {
            ArrayList<ParameterValue> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder();

            for (int i = 0; i < keyNames.size(); ++i) {
               params.add(new ParameterValue("p" + i, cachedKeys.get(key)[i]));
               if (sql.length() > 0) {
                  sql.append(" AND ");
               }

               sql.append(keyNames.get(i)).append("=?");
            }

            String cacheTable = this.tableDef.tableName;
            if (this.tableDef.hasCacheTable) {
               cacheTable = this.tableDef.cacheTableName;
            }

            sql.insert(0, "DELETE FROM " + cacheTable + " WHERE ");
            this.session.logMessage(StringUtil.format(MSG_DELETING, new String[]{names, keyValues}), 1);
            this.session.getCacheManager().checkCacheConnection.executeUpdate(sql.toString(), params);
         }
      }
   }

   public void checkCache(CacheTable table) throws Exception {
      QueryBuilder builder = new QueryBuilder(SqlDialect.getInstance());
      builder.write(table);
      this.log(MSG_EXECUTING_QUERY + builder.getText(), 1);
      this.tableDef = table;
      this.convertToGmt = this.session.getBooleanProperty("convertdatetimetogmt", false);
      ArrayList<String> keyNames = new ArrayList<>();
      SelectQuery query = new SelectQuery(null);
      ArrayList<ColumnRef> keyRefs = new ArrayList<>();
      // the cached rows are read first, from the cache table
      if (table.hasCacheTable) {
         query.setFrom(new FromClause(table.cacheTableName));
         query.setTable(table.cacheTableName);
      } else {
         query.setFrom(new FromClause(table.tableName));
         query.setTable(table.tableName);
      }

      this.loadKeyColumns(keyNames, keyRefs);
      ColumnExpr idExpr = null;
      if (this.parentTable != null) {
         idExpr = new ColumnExpr(this.idColumn);
         ColumnList columns = new ColumnList();
         columns.add(idExpr);
         query.setColumns(columns);
      } else {
         if (keyNames.size() == 0) {
            throw new Exception(MSG_NO_PRIMARY_KEY);
         }

         ColumnList columns = new ColumnList();
         for (int i = 0; i < keyRefs.size(); ++i) {
            columns.add(keyRefs.get(i));
         }
         query.setColumns(columns);
      }

      this.applyDateRange(query);

      try {
         Hashtable<String, DateFormatter> cachedDates = new Hashtable<>();
         Hashtable<String, String[]> cachedKeys = new Hashtable<>();
         this.session.getCacheManager().checkCacheConnection.connect();
         this.loadCacheRows(query, keyNames, cachedDates, cachedKeys);
         if (this.dateParams != null) {
            this.dateParams.set(0, new ParameterValue("@1", this.convertToGmt ? table.startDate.toGmt() : table.startDate));
            this.dateParams.set(1, new ParameterValue("@2", this.convertToGmt ? table.endDate.toGmt() : table.endDate));

            for (int i = 0; i < this.dateRangeParams.size(); ++i) {
               query.getNamedParams().add(this.dateRangeParams.get(i));
            }
         }

         query.setFrom(new FromClause(table.tableName));
         query.setTable(table.tableName);
         if (this.parentTable != null) {
            this.checkSingleKeyRows(query, cachedDates, cachedKeys, idExpr);
         } else {
            this.checkCompositeKeyRows(query, keyNames, cachedDates, cachedKeys);
         }

         if (!this.inconsistencyFound) {
            this.session.logMessage(MSG_IN_SYNC, 1);
         }

         this.session.logMessage(MSG_CHECK_COMPLETE, 1);
      } finally {
         this.session.getCacheManager().checkCacheConnection.close();
      }

   }

   private boolean recacheRow(CacheTable table, ArrayList<String> keyNames, String[] keyValues, String key) throws Exception {
      String cacheTable = table.tableName;
      if (table.hasCacheTable) {
         cacheTable = table.cacheTableName;
      }

      ArrayList<ParameterValue> params = new ArrayList<>();
      StringBuilder sql = new StringBuilder();

      for (int i = 0; i < keyNames.size(); ++i) {
         params.add(new ParameterValue(i + 1 + "", keyValues[i]));
         if (sql.length() > 0) {
            sql.append(" AND ");
         }

         sql.append(keyNames.get(i)).append("=?");
      }

      sql.insert(0, "CACHE " + cacheTable + " SELECT * FROM " + table.tableName + " WHERE ");
      this.log(MSG_EXECUTING_QUERY + sql, 1);
      PreparedQuery prepared = new StatementFactory().createQuery(this.session, 1, sql.toString());
      ResultSet2 reader = null;

      try {
         reader = prepared.execute(params);
         return reader.getRowCount() > 0;
      } finally {
         if (reader != null) {
            reader.close();
         }
      }
   }

   private void recacheRows(CacheTable table, ArrayList<String> keyNames, Hashtable<String, String[]> rows) throws Exception {
      String cacheTable = table.tableName;
      if (table.hasCacheTable) {
         cacheTable = table.cacheTableName;
      }

      ArrayList<ParameterValue> params = new ArrayList<>();
      Enumeration<String> keys = rows.keys();

      while (keys.hasMoreElements()) {
         String key = keys.nextElement();
         params.clear();
         StringBuilder sql = new StringBuilder();

         for (int i = 0; i < keyNames.size(); ++i) {
            params.add(new ParameterValue(i + 1 + "", rows.get(key)[i]));
            if (sql.length() > 0) {
               sql.append(" AND ");
            }

            sql.append(keyNames.get(i)).append("=?");
         }

         sql.insert(0, "CACHE " + cacheTable + " SELECT * FROM " + table.tableName + " WHERE ");
         this.log(MSG_EXECUTING_QUERY + sql, 1);
         new StatementFactory().createQuery(this.session, 1, sql.toString()).execute(params).close();
      }

   }

   private String[] splitColumns(String columns) {
      if (StringUtil.isEmpty(columns)) {
         return null;
      } else {
         return columns.contains(",") ? StringUtil.split(columns, true, ',') : new String[]{columns};
      }
   }

   private String findDateColumn(ColumnInfo2[] columns, String[] candidates) throws QueryException {
      String found = "*";
      if (candidates != null) {
         for (String candidate : candidates) {
            for (ColumnInfo2 column : columns) {
               if (candidate.equals(column.getColumnName())) {
                  found = candidate;
                  break;
               }
            }

            if (!found.equals("*")) {
               return found;
            }
         }
      }

      return found;
   }

   public void log(String message, int level) {
      this.logSink.logMessage(message, level);
   }

   /** True when the connection keeps query results (QueryCache), so results of the request's table may be held. */
   public boolean check(Connection2 request) {
      return this.session.getCacheManager().queryCacheStore != null;
   }
}
