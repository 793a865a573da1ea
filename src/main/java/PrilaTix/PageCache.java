package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** The pages of a result read so far; beyond its size (0: no limit) the oldest page is released. */
public class PageCache {
  private final List<CacheItem> pages = new ArrayList<>();
  private int firstIndex;
  private int size;

  public void add(CacheItem page) {
    this.pages.add(page);
    while (this.size > 0 && this.pages.size() - this.firstIndex > this.size) {
      this.pages.get(this.firstIndex++).release();
    }
  }

  public int getPageCount() {
    return this.pages.size();
  }

  public CacheItem getPage(int index) {
    return (index < this.firstIndex) ? null : this.pages.get(index);
  }

  public int getFirstIndex() {
    return this.firstIndex;
  }

  public int getSize() {
    return this.size;
  }

  public void setSize(int size) {
    this.size = size;
  }
}
