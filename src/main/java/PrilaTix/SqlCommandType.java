package PrilaTix;

/** The kind of a parsed statement. */
public enum SqlCommandType {
  EMPTY, SELECT, INSERT, UPDATE, DELETE, CACHE, REPLICATE, CHECKCACHE
}
