/*
 * Collects cache tables to drop and status rows to record, then applies them all in one execute
 * call. execute drops each listed table that exists and creates the status table only when there
 * are rows to write. It replaces each table's row by deleting before inserting, so one row stays
 * per name. The connection's end is called in a finally block, so it runs whether the writes
 * succeed or throw.
 */
package PrilaTix;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes to a cache database in one go: drops the cache tables added, and records the REPLICATE runs in
 * CDATA_SYNC_STATUS (one row per cache table: the time replicated up to, the start of the run, S or E, the message).
 */
class SyncStatusWriter {
  /**
   * One status row to write; the table's alias, when it is not null, is the name the row is stored
   * under.
   */
  static final class LogEntry {
    final TableRef table;
    final DateFormatter lastModTime;
    final DateFormatter startTime;
    final String status;
    final String message;

    LogEntry(TableRef table, DateFormatter lastModTime, DateFormatter startTime, String status, String message) {
      this.table = table;
      this.lastModTime = lastModTime;
      this.startTime = startTime;
      this.status = status;
      this.message = message;
    }
  }

  private final CacheConnection db;
  private final List<TableRef> drops = new ArrayList<>();
  private final List<LogEntry> entries = new ArrayList<>();

  SyncStatusWriter(CacheConnection db) {
    this.db = db;
  }

  void addTable(TableRef table) {
    this.drops.add(table);
  }

  void addEntry(LogEntry entry) {
    this.entries.add(entry);
  }

  /**
   * A missing date is passed on as a null Timestamp instead of being converted.
   */
  private static java.sql.Timestamp time(DateFormatter date) {
    return (date == null) ? null : new java.sql.Timestamp(date.getTime());
  }

  void execute() throws Exception {
    try {
      // Drops run before any status rows are written, whatever order addTable and addEntry were
      // called in.
      for (TableRef table : this.drops) {
        if (this.db.tableExists(table)) {
          this.db.drop(table);
        }
      }
      if (!this.entries.isEmpty() && !this.db.tableExists(new TableRef("CDATA_SYNC_STATUS"))) {
        try (Statement st = this.db.getConnection().createStatement()) {
          st.execute("CREATE TABLE CDATA_SYNC_STATUS (TableName VARCHAR(255), LastModTime TIMESTAMP, StartTime TIMESTAMP, Status VARCHAR(1), Message VARCHAR(4000))");
        }
      }
      for (LogEntry e : this.entries) {
        String name = (e.table.getAlias() == null) ? e.table.getName() : e.table.getAlias();
        try (PreparedStatement del = this.db.getConnection().prepareStatement("DELETE FROM CDATA_SYNC_STATUS WHERE TableName = ?");
            PreparedStatement ins = this.db.getConnection().prepareStatement("INSERT INTO CDATA_SYNC_STATUS VALUES (?, ?, ?, ?, ?)")) {
          del.setString(1, name);
          del.executeUpdate();
          ins.setString(1, name);
          ins.setTimestamp(2, time(e.lastModTime));
          ins.setTimestamp(3, time(e.startTime));
          ins.setString(4, e.status);
          // The message is cut to fit the column's 4000 characters: a 4500-character message keeps
          // only its first 4000.
          ins.setString(5, (e.message.length() > 4000) ? e.message.substring(0, 4000) : e.message);
          ins.executeUpdate();
        }
      }
    } finally {
      this.db.end();
    }
  }
}
