package PrilaTix;

/** Column names for statements on a cache database. */
class SqlFormatter {
  /** The column as the cache database stores its name, quoted for the driver's SQL. */
  static String column(CacheConnection db, String name) {
    return SqlDialect.quoter.quote(db.fold(name));
  }
}
