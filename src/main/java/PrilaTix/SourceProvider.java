package PrilaTix;

/**
 * Gives the rows of a FROM table to a join cursor.
 */
public interface SourceProvider {
  RowSource open(FromClause table, PageRequest request) throws Exception;
}
