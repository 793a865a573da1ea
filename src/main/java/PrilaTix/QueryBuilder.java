package PrilaTix;

/** Writes a cache statement back as SQL text. */
class QueryBuilder {
  private final StringBuilder text = new StringBuilder();

  /** The dialect is the driver's: the text is the statement as written. */
  QueryBuilder(SqlDialect dialect) {
  }

  void write(CacheTable table) {
    this.text.append("CHECKCACHE ").append(table.cacheTableName);
    if (table.hasCacheTable) {
      this.text.append(" AGAINST ").append(table.tableName);
    }
    if (table.repair) {
      this.text.append(" WITH REPAIR");
    }
    if (table.startDate != null) {
      this.text.append(" START '").append(table.startDate).append('\'');
    }
    if (table.endDate != null) {
      this.text.append(" END '").append(table.endDate).append('\'');
    }
  }

  String getText() {
    return this.text.toString();
  }
}
