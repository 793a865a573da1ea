package PrilaTix;

/** The kinds of cache database (CacheDbType). */
public enum DbType {
  Generic, MySQL, SQLServer, Derby, Oracle, PostgreSQL
}
