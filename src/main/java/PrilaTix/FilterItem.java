package PrilaTix;

/** A named (and possibly aliased) item a filter set matches. */
public interface FilterItem {
  String getName();

  String getAlias();
}
