package PrilaTix;

import java.util.ArrayList;

/**
 * The mappings of a range; incomplete while some of its columns are still unknown.
 */
public class MappingList extends ArrayList<Mapping> {
  private boolean complete = true;

  public boolean isComplete() {
    return complete;
  }

  public void markIncomplete() {
    complete = false;
  }
}
