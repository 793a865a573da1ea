package PrilaTix;

/** Tests on statement shapes. */
public final class QueryHelper {
  private QueryHelper() {
  }

  /** A plain SELECT of columns from one table: no condition, grouping, ordering, paging or DISTINCT. */
  public static boolean isSimpleQuery(PagedQuery query) {
    if (!(query instanceof SelectQuery)) return false;
    SelectQuery q = (SelectQuery) query;
    if (q.isMultiTable() || q.getWhere() != null || q.getHaving() != null || q.isDistinct() || q.getLimit() >= 0
        || q.getOffsetParam() != null || !q.getGroupBy().isEmpty() || !q.getOrderBy().isEmpty()) return false;
    if (q.getFrom() == null || q.getFrom().getSubquery() != null) return false;
    for (ColumnRef c : q.getColumns()) {
      if (!(c instanceof AllColumns) && (!(c instanceof ColumnExpr) || c.getValueExpr() != null)) return false;
    }
    return true;
  }
}
