/*
 * Adapts a RowSource to the AbstractJoinCursor base. The provider opens a source for each FROM
 * table and page request, rows come out as object arrays wrapped into Values, and rewinding serves
 * as the flush. readAll drives any RowCursor through open, every page and close.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * The join cursor over the rows of one FROM table, given by a SourceProvider.
 */
public class JoinCursor extends AbstractJoinCursor<SourceProvider, RowSource> {
  public JoinCursor(SourceProvider provider, int maxRows, int pageSize, int limit, int offset, FromClause table,
      JoinType joinType) {
    super(provider, false, maxRows, pageSize, limit, offset, table, joinType);
  }

  /** Opens the chain of cursors and reads every page. */
  public static List<Row> readAll(RowCursor cursor, PageRequest request) throws Exception {
    List<Row> rows = new ArrayList<Row>();
    cursor.open(request, 0);
    try {
      // The first hasNextPage call passes true and later calls pass false; the finally block
      // closes the cursor even when reading a page throws.
      for (boolean more = cursor.hasNextPage(true); more; more = cursor.hasNextPage(false))
        rows.addAll(cursor.getRows());
    } finally {
      cursor.close();
    }
    return rows;
  }

  @Override
  protected ColumnInfo[] openColumnsFrom(RowSource source, ColumnRequest requestedColumns) {
    return source.getColumns();
  }

  @Override
  protected void closeSource(RowSource source) {
    // rows in memory hold nothing to release
  }

  @Override
  protected RowSource openSource(SourceProvider provider, PageRequest pageRequest, FromClause table, boolean hasJoin)
      throws Exception {
    return provider.open(table, pageRequest);
  }

  @Override
  protected void flushSource(RowSource source) {
    source.rewind();
  }

  @Override
  protected Row fetchFromSource(RowSource source, Row rowData) throws Exception {
    Object[] values = source.next();
    // A null array means the source has no more rows, and returning null ends the fetch.
    if (values == null)
      return null;
    for (Object value : values)
      rowData.append(value == null ? NullValue.INSTANCE : new LiteralValue(value));
    return rowData;
  }

  @Override
  protected int countAvailable(RowSource source) {
    // The available count and the remaining count are both the source's remaining count.
    return source.remaining();
  }

  @Override
  protected int countRemaining(RowSource source) {
    return source.remaining();
  }

  @Override
  protected void registerListener(RowSource source, ResultSetListener listener) {
    source.setListener(listener);
  }
}
