package PrilaTix;

/** Where in the SQL text a node was read. */
public interface SourceInfo {
  int getOffset();
}
