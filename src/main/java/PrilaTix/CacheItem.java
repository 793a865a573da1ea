package PrilaTix;

/** A page held in a PageCache. */
public abstract class CacheItem {
  public abstract void release();

  public abstract int getRowCount();
}
