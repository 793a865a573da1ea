package PrilaTix;

/** A parsed CHECKCACHE: the source table, its cache table, the date range and whether to repair. */
class CacheTable {
  /**
   * Holds only the source table's name.
   */
  static final class Source {
    final String name;

    Source(String name) {
      this.name = name;
    }
  }

  Source tableRef;
  String tableName;
  String cacheTableName;
  boolean hasCacheTable;
  boolean repair;
  boolean noDelete;
  DateFormatter startDate;
  DateFormatter endDate;

  /** CHECKCACHE cache [AGAINST source] [WITH REPAIR] [START 'date' END 'date']; without AGAINST the cache has the source's name. */
  CacheTable(CacheStatement clause) {
    // hasCacheTable is true only when AGAINST is given; then the FROM table is the cache and
    // AGAINST names the source.
    this.hasCacheTable = clause.getAgainst() != null;
    this.cacheTableName = clause.getFrom().getName();
    this.tableName = this.hasCacheTable ? clause.getAgainst().getName() : this.cacheTableName;
    this.tableRef = new Source(this.tableName);
    this.repair = clause.isRepair();
    // Dates are parsed only when given; a missing START or END leaves that end of the range null.
    this.startDate = (clause.getStartDate() == null) ? null : DateFormatter.parse(clause.getStartDate());
    this.endDate = (clause.getEndDate() == null) ? null : DateFormatter.parse(clause.getEndDate());
  }
}
