package PrilaTix;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** The GROUP BY and ORDER BY items of a statement: an ORDER BY item's nodes are ordinal, a GROUP BY item's matched. */
public class GroupingContext extends QueryNode {
  private final ColumnList<AbstractSqlExpression> groupBy;
  private final ColumnList<OrderItem> orderBy;
  private final Map<QueryNode, Integer> roles = new IdentityHashMap<QueryNode, Integer>();
  private final List<ColumnNode> groupColumns = new ArrayList<ColumnNode>();

  public GroupingContext(ColumnList<AbstractSqlExpression> groupBy, ColumnList<OrderItem> orderBy) {
    super(null);
    this.groupBy = groupBy;
    this.orderBy = orderBy;
    this.role = ORDER;
  }

  @Override
  public void addChild(String name, ExprNode child) {
    super.addChild(name, child);
    int role = GROUP;
    if (orderBy != null)
      for (OrderItem item : orderBy)
        if (item.getExpression() == child.getExpression()) role = ORDER;
    roles.put(child, role);
  }

  @Override
  public void replaceChild(ExprNode child, ColumnBase with) {
    super.replaceChild(child, with);
    if (roles.containsKey(child)) roles.put((QueryNode) with, roles.get(child));
  }

  @Override
  int roleOf(QueryNode child) {
    Integer role = roles.get(child);
    return role == null ? ORDER : role;
  }

  /** A GROUP BY column that an ORDER BY column is sorted by. */
  public void addGroupColumn(ColumnNode column) {
    groupColumns.add(column);
  }

  @Override
  public String describe() {
    return roles.containsValue(GROUP) ? "GROUP BY " + groupBy : "ORDER BY " + orderBy;
  }
}
