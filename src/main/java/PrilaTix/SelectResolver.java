/*
 * Resolves the column references of a SELECT against its FROM tables and records them in a column
 * map keyed 'table.column'. resolveRows runs in a fixed order: the join chain (comma lists are
 * first rewritten as inner joins), the select list, WHERE, ORDER BY and GROUP BY, HAVING, and
 * paging. Each clause becomes an expression-node tree. In ORDER BY, GROUP BY and HAVING,
 * references to select aliases or positions are swapped for that item's expression, and every
 * remaining column is bound to a table and registered. finish then expands the parent resolver's
 * star columns from this map, checks non-aggregated columns against GROUP BY, and passes the map,
 * grouped by table alias, to the result model.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Keeps per-query state between resolveRows and finish: columnMap collects registered columns and
 * orderByMatched records the ORDER BY outcome. reset clears columnMap.
 */
public class SelectResolver extends BaseResolver<ConnectionInfo> {

    /**
     * A child resolver's finish also reads and rewrites this map through bindStarColumns.
     */
    private ColumnMap columnMap = new ColumnMap();
    /**
     * Handed to subquery and IN-subquery nodes. Resolvers built for IN (SELECT ...) conditions get
     * null here.
     */
    private ResolverContext context;
    /**
     * Set when some ORDER BY column lies inside an aggregate. It then turns off the ORDER BY
     * versus GROUP BY checks and is passed to setSections.
     */
    boolean orderByMatched = false;

    SelectResolver(ConnectionInfo connection, ResolverContext context,
        StatementNode query, BaseResolver<ConnectionInfo> parent) {
      super(connection, query, parent);
      // Runs before context is assigned, so anything init reaches still sees context as null.
      init();
      this.context = context;
    }

    public static boolean isAggregateFunction(String s) {
      // Case-insensitive match against the five aggregate names. createClause upper-cases the name
      // before calling this.
      return (StringUtil.equalsIgnoreCase(s, "AVG")
          || StringUtil.equalsIgnoreCase(s, "COUNT")
          || StringUtil.equalsIgnoreCase(s, "MIN")
          || StringUtil.equalsIgnoreCase(s, "MAX")
          || StringUtil.equalsIgnoreCase(s, "SUM")
      );
    }

    public static void throwDuplicateColumn(String columnName, TableRef item) throws Exception {
      // Always throws. The " for 'alias'" suffix appears only when a table with a non-null alias
      // is given: id with alias t gives "Column 'id' was specified multiple times for 't'".
      throw new Exception("Column '" + columnName
          + "' was specified multiple times"
          + (item != null && item.getAlias() != null ? (" for '" + item.getAlias() + "'") : "")
      );
    }

    private static void throwUnknownTable(String tableName, Exception cause) throws Exception {
      // Keeps the original failure as the cause of the new exception.
      throw new Exception("Unknown table '" + tableName + "'", cause);
    }

    private static void throwStarNotAllowed(ColumnNode item) throws Exception {
      // Starts at the column's parent, or at the column itself when it has none, and climbs to the
      // root so the message describes the whole enclosing statement.
      QueryNode itemNode = (item == null) ? null : item.getParent();
      QueryNode statement = (itemNode == null) ? item : itemNode;
      if (statement != null) {
        while (statement.getParent() != null) {
          statement = statement.getParent();
        }
      }
      throw new Exception("* cannot be put into clause " + statement.describe());
    }

    private static void throwUnknownColumn(ColumnNode item, Exception cause) throws Exception {
      QueryNode itemNode = item == null ? null : item.getParent();
      // A null item is reported under the name "..", and the statement is described only when the
      // column has a parent.
      String name = item == null ? ".." : item.getName();
      if (itemNode != null) {
        QueryNode statement = itemNode;
        while (statement.getParent() != null) {
          statement = statement.getParent();
        }
        throw new Exception("Unknown column name '" + name + "'"
            + "in " + statement.describe(),
            cause);
      }
      throw new Exception("Unknown column name '" + name + "'", cause);
    }

    private static void throwNotInGroupBy(String name, String tableAlias, String clause, Exception cause) throws Exception {
      // The message is built from name and clause: name x with clause select gives "Column 'x' is
      // invalid in the select list because ...".
      throw new Exception("Column '" + name
          + "'"
          + " is invalid in the " + clause + " list because it is not contained in either an aggregate function or the GROUP BY clause."
      );
    }
    /**
     * Expands this inner resolver's columns into the parent's map, where sourceNodes is the
     * parent's map and targetNodes is this one. Star columns are replaced by one column per target
     * key, and named columns are bound to the target column with the same key. Condition columns
     * of the target are then appended.
     */
    private void bindStarColumns(ColumnMap sourceNodes, ColumnMap targetNodes, int bindIndex) throws Exception {
      // A resolver without a parent has nothing to expand into.
      if (sourceNodes == null)   return;
      // A snapshot is taken because the loop below removes from and adds to sourceNodes while it
      // runs.
      ArrayList<ColumnNode> starNodes = new ArrayList<ColumnNode>();
      for (ColumnMap.ColumnEntry entry : sourceNodes.values()) {
        for (ColumnNode node : entry.getNodes()) {
          starNodes.add(node);
        }
      }
      for (ColumnNode node : starNodes) {
        String columnName = node.getName();
        String tableAlias = node.getSource().getTableName();
        if (columnName.equals("*")) {
          // Expanded columns take consecutive ordinals from the star's, in the map's key order: a
          // star at 9999 over keys a.id and a.name yields 9999 and 10000.
          int ordinal = node.getOrder();
          for (ColumnMap.ColumnEntry entry : targetNodes.values()) {
            // A target key with two non-condition nodes cannot be expanded unambiguously, so it
            // fails as a duplicate.
            if (entry.hasMultipleActiveNodes()) {
              throwDuplicateColumn(node.getName(), node.getSource());
            }
            sourceNodes.removeColumn(node);
            for (ColumnNode targetNode : entry.getNodes()) {
              // Only the first non-condition node of each key is added, so each target column
              // appears once.
              if (!targetNode.isInCondition()) {
                sourceNodes.addColumn(targetNode.getIndex(), ordinal++, targetNode);
                break;
              }
            }
          }
        }
        else {
          // Same 'table.column' form as qualifyName, built here from the source table's name.
          String keyName = tableAlias + "." + columnName;
          if (targetNodes.containsKey(keyName)) {
            ColumnMap.ColumnEntry targetNodeEntry = targetNodes.get(keyName);
            if (targetNodeEntry.hasMultipleActiveNodes()) {
              throwDuplicateColumn(node.getName(), node.getSource());
            }
            for (ColumnNode targetNode : targetNodeEntry.getNodes()) {
              if (targetNode.isInCondition()) continue;
              // Binds to every non-condition node of the entry; the check above leaves at most
              // one.
              node.bindTo(targetNode);
            }
          }
        }
      }
      // Condition-only columns of the inner query are copied to the outer map as well. Ordinal -1
      // on a condition node makes nextOrdinal return Integer.MAX_VALUE, which places them after
      // displayed columns.
      for (ColumnMap.ColumnEntry entry : targetNodes.values()) {
        for (ColumnNode node : entry.getNodes()) {
            if (node.isInCondition()) {
              sourceNodes.addColumn(node.getIndex(), -1, node);
            }
        }
      }
    }

    private void registerColumn(ColumnNode item) throws Exception {
      Assertions.check(item.getSource() != null);
      // Ordinal -1 lets nextOrdinal number the column, or give it Integer.MAX_VALUE when it sits
      // in a condition, GROUP BY or ORDER BY. The index is this resolver's node id.
      columnMap.addColumn(getNodeId(), -1, item);
    }

    /**
     * Binds an unqualified column to a table and registers it. A column that already has a source
     * is registered as it is.
     */
    protected void resolveColumn(ColumnNode item, ArrayList<TableRef> tables) throws Exception {
      Assertions.check(item != null);
      // Fixed items may lack a name; every other column needs one.
      Assertions.check(item.isFixed() || !StringUtil.isEmpty(item.getName()));
      if (item.getSource() == null) {
        String columnName = item.getName();
        if (tables.size() == 0) {
          // throwUnknownColumn always throws, so an empty table list never reaches registration.
          throwUnknownColumn(item, null);
        }
        else if (tables.size() > 1 && !item.isStarred()) {
          // With several tables and an item not marked starred, a '*' name becomes one copy per
          // table, each bound to its table and registered.
          if (columnName.equalsIgnoreCase("*")) {
            for (TableRef tableItem : tables) {
              ColumnNode displayItem = item.copyFor(item.getIndex(), item.getEntry());
              displayItem.bindSource(tableItem);
              registerColumn(displayItem);
            }
            return;
          }
          else {
            // Any other unqualified name is ambiguous once several tables are in scope, so it is
            // rejected.
            throwDuplicateColumn(columnName, null);
          }
        }
        else {
          // Reached with exactly one table, or with several when the item is starred; in both
          // cases the first table is used.
          item.bindSource(tables.get(0));
        }
      }
      registerColumn(item);
    }

    /**
     * Aggregates and DISTINCT get dedicated nodes, and other functions are looked up on the
     * connection. Non-function clauses are built from their value expression, or as a column
     * expression.
     */
    private ExprNode createClause(ColumnRef clause, QueryNode parent, boolean isHaving,
        List<TableRef> tables)
        throws Exception {
      if (clause instanceof FunctionCall) {
        FunctionCall function = ((FunctionCall)clause);
        ExprNode item = null;
        boolean matchedArgs = false;
        String functionName = function.getName();
        // A null name stays null and matches no aggregate.
        if (functionName != null)   functionName = functionName.toUpperCase();
        if (isAggregateFunction(functionName)) {
          item = new AggregateNode(function, parent);
        }
        else if (StringUtil.equalsIgnoreCase(functionName, "DISTINCT")) {
          item = new DistinctNode(function, parent);
        }
        else {
          FunctionInfo functionInfo = getConnection().getFunction(functionName);
          Assertions.check(functionInfo != null);
          // A server-side function becomes a single ServerFunctionNode tied to at most one table,
          // not a tree with argument children.
          if (functionInfo != null && functionInfo.isServerSide()) {
            HashMap<String, TableRef> sources = new HashMap<String, TableRef>();
            // These argument trees only serve to find the tables their columns come from; they are
            // not attached to the returned node.
            for (AbstractSqlExpression arg : function.getArguments()) {
              ExprNode cArg = createExpression(arg, function.getAlias(), null, null, isHaving, tables);
              collectColumnMap(cArg, sources);
            }
            // Names are upper-cased, so f(a.x, A.y) counts as one table and passes, while f(a.x,
            // b.y) fails.
            if (sources.size() > 1) {
              throw new Exception("Statement clause with server-side function is not supported: " + SqlDialect.getInstance().toSql(function));
            }
            TableRef table = null;
            // Takes the single collected table, or leaves null when no argument names a table.
            for (TableRef source : sources.values()) {
              table = source;
              break;
            }
            return new ServerFunctionNode(function, parent, table);
          }
          else {
            // Inside an aggregate, condition, GROUP BY or ORDER BY, a function keeps its metadata
            // as a FunctionNode; elsewhere it becomes a plain OperatorNode.
            if (parent != null && (parent.isInAggregate() || parent.isInCondition() || parent.isInGroupBy() || parent.isInOrderBy())) {
              item = new FunctionNode(function, functionName, parent, functionInfo);
            }
            else {
              item = new OperatorNode(functionName, parent);
              matchedArgs = true;
            }
          }
        }
        for (AbstractSqlExpression arg : function.getArguments()) {
          // Operator arguments are created with no parent, while other nodes pass themselves. In
          // both cases the arguments become children, in order.
          ExprNode cArg = createExpression(arg, function.getAlias(), matchedArgs ? null : item, null, isHaving, tables);
          item.addChild(null, cArg);
        }
        return item;
      }
      else {
        AbstractSqlExpression ce = clause.getValueExpr();
        if (ce != null) {
          // A clause carrying a value expression is built from it under the clause's alias.
          return createExpression(ce, clause.getAlias(), parent, null, isHaving, tables);
        }
        else if (clause instanceof ColumnExpr) {
          ColumnExprNode item = new ColumnExprNode(clause, parent, clause.getSourceName());
          return item;
        }
        throw new Exception("Not supported clause: " + clause.getName());
      }
    }

    /**
     * Walks the children first, then records the item itself if it is a column with a source.
     * Names are upper-cased and the default alias is skipped, so each distinct table counts once.
     */
    private void collectColumnMap(QueryNode item, HashMap<String, TableRef> sources) throws Exception {
      if (item.getChildren() != null) {
        for (ExprNode child : item.getChildren()) {
          collectColumnMap(child, sources);
        }
      }
      if (! (item instanceof ColumnNode))   return;
      ColumnNode columnItem = (ColumnNode) item;
      TableRef source = columnItem.getSource();
      if (source == null)  return;
      String sourceName = source.getName();
      if (sourceName != null && !sourceName.equalsIgnoreCase(ReservedNames.DEFAULT_ALIAS)) {
          sources.put(sourceName.toUpperCase(), source);
      }
    }

    private ExprNode createCondition(Condition ce, String alias, QueryNode parent, JoinClause joinCondition, boolean isHaving, List<TableRef> tables) throws Exception {
      // Each branch builds the node first so that it can be the parent of its operands.
      if (ce instanceof BooleanExpr) {
        LogicalNode item = new LogicalNode((BooleanExpr)ce, parent, joinCondition, isHaving);
        item.setLeft(createExpression(((BooleanExpr) ce).getLeft(), null, item, null, isHaving, tables));
        item.setRight(createExpression(((BooleanExpr) ce).getRight(), null, item, null, isHaving, tables));
        return item;
      }
      else if (ce instanceof Comparison) {
        ComparisonNode item = new ComparisonNode((Comparison) ce, parent, joinCondition, isHaving);
      AbstractSqlExpression left = ((Comparison) ce).getLeft();
      AbstractSqlExpression right = ((Comparison) ce).getRight();
      // A comparison missing one operand gets a boolean true parameter in that place. With both
      // missing, createExpression turns each into a null parameter.
      if (left == null && right != null)
         left = new NamedParam(SqlKind.BOOLEAN, "true");
      else if (right == null && left != null)
         right = new NamedParam(SqlKind.BOOLEAN, "true");
      ExprNode leftNode = createExpression(left, null, item, null, isHaving, tables);
      ExprNode rightNode = createExpression(right, null, item, null, isHaving, tables);
        item.setLeft(leftNode);
        item.setRight(rightNode);
        return item;
      }
      else if (ce instanceof ExistsExpr) {
        ParenNode item = new ParenNode((ExistsExpr)ce, parent, joinCondition, isHaving);
        // EXISTS becomes a paren node whose only child is the inner expression, and it keeps the
        // join condition.
        item.addChild(null, createExpression(((ExistsExpr) ce).getInner(), null, item, joinCondition, isHaving, tables));
        return item;
      }
      else if (ce instanceof InSelectExpr) {
        // The subquery is resolved in full by its own resolver, with no context or parent, before
        // the node is built.
        SelectQuery subQuery = ((InSelectExpr) ce).getSelect();
        SelectResolver resolver = new SelectResolver(getConnection(), null, subQuery, null);
        ResultModel resultModel = new ColumnModel();
        // Steps kept in the order shown: bind, resolve at index 0, turn on change tracking, then
        // initModel.
        resolver.bind(resultModel);
        resolver.resolveAt(0, resultModel);
        resultModel.setTrackChanges(true);
        resultModel.initModel(null, null, null);
        List<ColumnNode> selectItems = new ArrayList<ColumnNode>();
        // Gathers the subquery's result columns whose name matches one of the outer tables' names.
        for (TableRef clause : tables) {
          for (ColumnNode selectItem : resultModel.getModel().getColumnsByName(clause.getName())) {
            selectItems.add(selectItem);
          }
        }
        ValueExpression subQueryExpr = new ValueExpression(subQuery);
        InSelectNode item = new InSelectNode((SelectQuery)getStatement(),
            subQueryExpr, selectItems, alias, parent, context, getConnection());
        return item;
      }
      throw new Exception("Expression is not supported by condition clause: " + ce.toString());
    }

    private ExprNode createExpression(AbstractSqlExpression ce, String alias, QueryNode parent, JoinClause joinCondition, boolean isHaving,
        List<TableRef> tables)
        throws Exception {
      // A null expression becomes a null-valued parameter, so a missing operand still yields a
      // node.
      if (ce == null) {
          ce = new NamedParam(TypedValue.nullValue());
      }
      // Column references are tried before conditions. A value expression counts only when its
      // source is a SELECT.
      if (ce instanceof ColumnRef) {
        return createClause(((ColumnRef) ce), parent, isHaving, tables);
      }
      if (ce instanceof Condition) {
        return createCondition((Condition) ce, alias, parent, joinCondition, isHaving, tables);
      }
      else if (ce instanceof NamedParam) {
        ParamNode item = new ParamNode((NamedParam)ce, parent, alias);
        return item;
      }
      if (ce instanceof ValueExpression && ((ValueExpression)ce).getSource() instanceof SelectQuery) {
        return createValueExpression((ValueExpression)ce, alias, parent);
      }
      if (ce instanceof InListExpr) {
        return createInExpression((InListExpr)ce, alias, parent, joinCondition, isHaving, tables);
      }
      throw new Exception("Expression is not supported: " + ce.toString());
    }

    private ExprNode createValueExpression(ValueExpression ce, String alias, QueryNode parent) {
      // Under a negated comparison the subquery becomes a SubqueryInNode; anywhere else it becomes
      // a SubqueryValueNode.
      if ((parent != null && (parent instanceof ComparisonNode))
          && ((ComparisonNode) parent).isNegated()) {
        SubqueryInNode item = new SubqueryInNode(ce,
            alias, parent, context, getConnection());
        return item;
      }
      else {
        SubqueryValueNode item = new SubqueryValueNode(ce,
            alias, parent,  context, getConnection());
        return item;
      }
    }

    private ExprNode createInExpression(InListExpr ce, String alias, QueryNode parent, JoinClause joinCondition, boolean isHaving,
        List<TableRef> tables) throws Exception {
      AbstractSqlExpression[] args = ce.getValues();
      // Each list value becomes a child of one IN operator, in list order.
      ExprNode item = new OperatorNode("IN", parent);
      for (AbstractSqlExpression arg : args) {
        ExprNode cArg = createExpression(arg, alias, item, joinCondition, isHaving, tables);
        item.addChild(null, cArg);
      }
      return item;
    }

    /**
     * Returns the column nodes of a tree. In ORDER BY, GROUP BY and HAVING it first swaps
     * references to select items, by position or alias, for those items' expressions.
     */
    protected ArrayList<ColumnNode> collectColumns(QueryNode parent, ColumnList<ColumnRef> clauses, JoinClause joinCondition,
        boolean isHaving, List<TableRef> tables)
        throws Exception {
      ArrayList<ColumnNode> columnItems = new ArrayList<ColumnNode>();
      if (parent == null)   return columnItems;
      List<ExprNode> children = parent.getChildren();
      if (children != null) {
        // Copied because replaceChild below changes the child lists during the walk.
        ExprNode[] childrenCopy = children.toArray(new ExprNode[children.size()]);
        for (ExprNode child : childrenCopy) {
          ArrayList<ColumnNode> items = collectColumns(child, clauses, joinCondition, isHaving, tables);
          columnItems.addAll(items);
        }
      }
      if (! (parent instanceof ColumnNode))   return columnItems;
      else if (parent instanceof InSelectNode) return columnItems;
      ColumnNode columnItem = (ColumnNode) parent;
      int positionAlias = -1;
      if (columnItem.isInOrderBy()) {
        // ORDER BY positions are 1-based. With select list (a, b), ORDER BY 2 gives index 1, which
        // is b. ORDER BY 0 gives -1 and falls through to alias matching, and a position past the
        // list fails.
        positionAlias = parseOrdinal(columnItem.getColumnName()) - 1;
        if (clauses != null && positionAlias >= clauses.size()) throwUnknownColumn(columnItem, null);
      }
      // Non-numeric names give -2 here, so these clauses then try to match a select-item alias.
      if (positionAlias < 0 && (columnItem.isInOrderBy() || columnItem.isInGroupBy() || columnItem.isInHaving())) {

        positionAlias = findMatchingClauseIndex(columnItem, clauses);
      }
      if (positionAlias >= 0) {
        ColumnRef matchedClause = clauses.get(positionAlias);
        QueryNode itemNode = parent.getParent();
        // The matched select item is rebuilt under the column's parent and takes the column's
        // place in the tree.
        ExprNode clause = createExpression(matchedClause, matchedClause.getAlias(), itemNode, joinCondition, isHaving, tables);
        if (itemNode != null) {
          itemNode.replaceChild(columnItem, clause);
        }
        // Walked again with no select list, so its columns are collected as they stand and no
        // alias is substituted twice.
        columnItems = collectColumns(clause, null, joinCondition, isHaving, tables);
      }
      else {
        columnItems.add(columnItem);
      }
      return columnItems;
    }

    private void resolveJoins(ArrayList<TableRef> tables) throws Exception {
      if (tables.size() > 0)  resolveJoinChain(tables);
    }

    private void resolveSelectList(StatementNode query, ArrayList<TableRef> tables) throws Exception {
      resolveSelectClauses(query.getColumns(), tables);
    }

    /**
     * Returns the 0-based position of the first select item whose alias equals the column name,
     * ignoring case. Returns -1 when there is no match or no list.
     */
    private int findMatchingClauseIndex(ColumnNode columnItem, ColumnList<ColumnRef> clauses) {
      if (clauses == null)  return -1;
      String columnName = columnItem.getColumnName();
      int matchIndex = -1;
      for (ColumnRef clause : clauses) {
        matchIndex++;
        if (StringUtil.equalsIgnoreCase(columnName, clause.getAlias())) {
          return matchIndex;
        }
      }
      return -1;
    }

    /**
     * ORDER BY is resolved first, because its result decides whether GROUP BY receives the order
     * list and whether the two clauses are cross-checked.
     */
    private void resolveGroupAndOrder(ColumnList<AbstractSqlExpression> groupByClause,
        ColumnList<OrderItem> orderByClause,
        ArrayList<TableRef> tables,
        ColumnList<ColumnRef> selectList) throws Exception {
      // Nothing to do when both clauses are absent or empty.
      if ((groupByClause == null || groupByClause.size() == 0) && (orderByClause == null || orderByClause.size() == 0)) {
        return;
      }
      ArrayList<ColumnNode> orderByNodes = null;
      orderByMatched = false;
      if (orderByClause != null && orderByClause.size() > 0) {
        GroupingContext sortNode = new GroupingContext(groupByClause, orderByClause);
        for (OrderItem orderByItem : orderByClause) {
          ExprNode item = createExpression(orderByItem.getExpression(), null, sortNode, null, false, tables);
          sortNode.addChild(null, item);
        }
        // Resolves aliases, positions and columns. Registration replaces each column in the tree
        // with its stored copy.
        ArrayList<ColumnNode> columnNodes = collectColumns(sortNode, selectList, null, false, tables);
        for (ColumnNode columnNode : columnNodes) {
          resolveColumn(columnNode, tables);
        }
        // Collected again with no select list to get those stored copies, which removeColumn below
        // finds through their entries.
        orderByNodes = collectColumns(sortNode, null, null, false, tables);
        for (ColumnNode columnNode : orderByNodes) {
          // A single ORDER BY column inside an aggregate is enough to set orderByMatched.
          if (isSorted(columnNode)) {
            orderByMatched = true;
            break;
          }
        }
      }
      ArrayList<ColumnNode> groupByNodes = null;
      GroupingContext groupNode = null;
      if (groupByClause != null && groupByClause.size() > 0) {
        // The order list is passed to the group only when no ORDER BY column sits in an aggregate.
        groupNode = new GroupingContext(groupByClause, orderByMatched ? null : orderByClause);
        for (AbstractSqlExpression groupByItem : groupByClause) {
          ExprNode item = createExpression(groupByItem, null, groupNode, null, false, tables);
          groupNode.addChild(null, item);
        }
        ArrayList<ColumnNode> columnNodes = collectColumns(groupNode, selectList, null, false, tables);
        for (ColumnNode columnNode : columnNodes) {
          resolveColumn(columnNode, tables);
        }
        groupByNodes = collectColumns(groupNode, null, null, false, tables);
      }
      // Each non-fixed ORDER BY column must match a GROUP BY column; GROUP BY a ORDER BY b fails
      // and names b.
      if (!orderByMatched && orderByNodes != null && groupByNodes != null) {
        for (ColumnNode orderByNode : orderByNodes) {
          if (orderByNode.isFixed())  continue;
          boolean found = false;
          for (ColumnNode groupByNode : groupByNodes) {
            found = orderByNode.matches(groupByNode);
            if (found)  break;
          }
          if (!found) {
            throw new Exception("Column " + orderByNode.getTableName() + "." + orderByNode.getColumnName() + " is invalid in the ORDER BY clause because it is not contained in the GROUP BY clause");
          }
        }
        // Going from last to first, each ORDER BY column adds its first matching GROUP BY column
        // to the group, then is removed from columnMap.
        for (int i = orderByNodes.size() - 1; i >= 0; i--) {
          ColumnNode orderByNode = orderByNodes.get(i);
          for (int j = 0; j < groupByNodes.size(); j++) {
            ColumnNode groupByNode = groupByNodes.get(j);
            if (orderByNode.matches(groupByNode)) {
              groupNode.addGroupColumn(groupByNode);
              break;
            }
          }
          columnMap.removeColumn(orderByNode);
        }
      }
    }

    private int parseOrdinal(String text) throws Exception {
      // Only unsigned digit strings count, so "-1" and "" both give -1. A digit string too large
      // for an int makes Integer.parseInt throw.
      if (text != null && text.matches("[0-9]+")) {
        return Integer.parseInt(text);
      }
      return -1;
    }

    private boolean isSorted(ColumnNode columnNode) {
      return columnNode.isInAggregate();
    }

    private void resolveCondition(Condition ce, ArrayList<TableRef> tables,
        JoinClause joinCondition, boolean isHaving, ColumnList<ColumnRef> selectList)
      throws Exception
    {
      // Absent clauses are skipped.
      if (ce == null)  return;
      // The tree is built without a parent. Only HAVING passes a select list, so WHERE and join
      // conditions cannot use select aliases.
      ExprNode item = createExpression(ce, null, null, joinCondition, isHaving, tables);
      ArrayList<ColumnNode> columnNodes = collectColumns(item, selectList, joinCondition, isHaving, tables);
      for (ColumnNode columnNode : columnNodes) {
        resolveColumn(columnNode, tables);
      }
    }

    /**
     * Checks each table's columns separately. Once a group has an aggregate or a GROUP BY column,
     * every plain non-fixed column that is shown or used in HAVING must match a GROUP BY column.
     */
    private void validateSortGroups(TreeMap<String, ColumnGroup> sortGroups) throws Exception {
      for (ColumnGroup sortGroup : sortGroups.values()) {
        boolean countedByItem = false;
        List<ColumnNode> matchedColumnNodes = new ArrayList<ColumnNode>();
        List<ColumnNode> nonMatchedColumnNodes = new ArrayList<ColumnNode>();
        for (ColumnNode columnNode : sortGroup.getColumns()) {
          // Stays true from the first aggregated column onward.
          countedByItem = !countedByItem && !columnNode.isInAggregate() ? false : true;
          if (StringUtil.equalsIgnoreCase(columnNode.getName(), "*")) {
            // A star is refused in conditions and in GROUP BY. Inside an aggregate it is also
            // refused when the root node is in an aggregate and is not a qualified star.
            if (columnNode.isInCondition() || columnNode.isInGroupBy()) {
              throwStarNotAllowed(columnNode);
            }
            if (columnNode.isInAggregate()) {
              QueryNode item = columnNode;
              while (item.getParent() != null) {
                item = item.getParent();
              }
              if (item.isInAggregate() && !((StarNode)item).isQualified()) {
                throwStarNotAllowed(columnNode);
              }
            }
          }
          if (columnNode.isInGroupBy()) {
            matchedColumnNodes.add(columnNode);
          }
          else if (!columnNode.isInAggregate() && (
              !columnNode.isInCondition() || columnNode.isInHaving()
              ) && !columnNode.isFixed()) {
            nonMatchedColumnNodes.add(columnNode);
          }
        }
        // SELECT t.name, COUNT(t.id) with no GROUP BY: the count sets countedByItem, name has no
        // GROUP BY match, so the query fails.
        if (countedByItem || matchedColumnNodes.size() > 0) {
          for (ColumnNode unmatchedNode : nonMatchedColumnNodes) {
            boolean canAggregate = false;
            for (ColumnNode matchedColumn : matchedColumnNodes) {
              if (unmatchedNode.matches(matchedColumn)) {
                canAggregate = true;
                break;
              }
            }
            if (!canAggregate) {
              throwNotInGroupBy(unmatchedNode.getColumnName(), unmatchedNode.getTableName(), "select", null);
            }
          }
        }
      }
    }

    /**
     * Sorted map of columns keyed 'table.column'; each key holds every node registered under it.
     */
    public class ColumnMap extends TreeMap<String, ColumnMap.ColumnEntry> {
      /**
       * Filled by the first getSortedColumns call and returned as is afterwards, so it must only
       * be requested once the map is complete.
       */
      private TreeMap<String, ColumnGroup> sortedColumnCache = null;
      /**
       * Steps by 10000 from -1, so automatic ordinals run 9999, 19999 and so on. This leaves gaps
       * that star expansion fills by counting up by one.
       */
      private int ordinalCounter = -1;

      public ColumnMap() {
        super(new ColumnNameComparator());
      }

      private int nextOrdinal(int ordinal, ExprNode item) {
        // Columns in a condition, GROUP BY or ORDER BY sort after all others. A non-negative
        // ordinal is kept, and anything else takes the next counter value.
        if (item != null
           && (item.isInCondition() || item.isInGroupBy() || item.isInOrderBy())) {
          return Integer.MAX_VALUE;
        }
        else if (ordinal >= 0) {
          return ordinal;
        }

        ordinalCounter = ordinalCounter + 10000;
        return ordinalCounter;
      }

      private String qualifyName(String name, String tableAlias) {
        // Name id with alias t gives "t.id"; a null alias gives "null.id".
        String keyName = tableAlias + "." + name;
        return keyName;
      }

      public void addColumn(int index, int ordinal, ColumnNode item) throws Exception {
        // The entry is created on first use of a key, and it stores a copy of the node.
        String keyName = qualifyName(item.getColumnName(), item.getTableName());
        ColumnEntry entry = null;
        if (containsKey(keyName)) {
          entry = get(keyName);
        }
        else {
          entry = new ColumnEntry();
          put(keyName, entry);
        }
        entry.addNode(index, nextOrdinal(ordinal, item), item);
      }

      public void removeColumn(ColumnNode item) {
        // Goes through the node's own entry rather than a map lookup, and drops the key once its
        // entry is empty.
        ColumnEntry entry = item.getEntry();
        String keyName = qualifyName(item.getColumnName(), item.getTableName());
        Assertions.check(entry != null, "Associated node is not assigned");
        entry.getNodes().remove(item);
        if (entry.getNodes().size() == 0) {
          remove(keyName);
        }
      }

      public TreeMap<String, ColumnGroup> getSortedColumns() throws Exception {
        // Groups every node by its source table's alias; each group keeps the map's key order.
        if (sortedColumnCache != null)  return sortedColumnCache;
        TreeMap<String, ColumnGroup> sortedColumns = new TreeMap<String, ColumnGroup>(new ColumnNameComparator());
        for (ColumnMap.ColumnEntry entry : values()) {
          for (ColumnNode item : entry.getNodes()) {
            String sourceName = item.getSource().getAlias();
            ColumnGroup list = null;
            if (sortedColumns.containsKey(sourceName)) {
              list = sortedColumns.get(sourceName);
            }
            else {
              list = new OrderedColumnList();
              sortedColumns.put(sourceName, list);
            }
            list.addColumn(item);
          }
        }
        sortedColumnCache = sortedColumns;
        return sortedColumns;
      }

      /**
       * Returns a fresh flat list in key order, so callers can change it without touching the map.
       */
      public List<ColumnNode> getAllColumns() {
        List<ColumnNode> columns = new ArrayList<ColumnNode>();
        for (ColumnMap.ColumnEntry entry : values()) {
          for (ColumnNode item : entry.getNodes()) {
            columns.add(item);
          }
        }
        return columns;
      }

      public class ColumnEntry {
        private ArrayList<ColumnNode> nodes = new ArrayList<ColumnNode>();

        /**
         * Stores a copy bound to this entry and to bindIndex, and puts it in the original's place
         * in the expression tree. The original node is not kept.
         */
        public void addNode(int bindIndex, int ordinal, ColumnNode node) throws Exception {
          Assertions.check(node != null);
          QueryNode parent = node.getParent();
          ColumnNode storeNode = node.copyFor(bindIndex, this);
          storeNode.setOrdinal(ordinal);
          if (parent != null) {
            parent.replaceChild(node, storeNode);
          }
          nodes.add(storeNode);
        }

        /**
         * Nodes used only in conditions do not count; the result is true from two active nodes
         * upward.
         */
        public boolean hasMultipleActiveNodes() {
          int activeCount = 0;
          for (ColumnNode node : nodes) {
            if (!node.isInCondition())  activeCount++;
          }
          return (activeCount > 1);
        }
        public ArrayList<ColumnNode> getNodes() {
          return nodes;
        }
      }
    }

    /**
     * Plain list serving as a ColumnGroup. Its index stays -1 until setIndex is called, and
     * getColumns returns the list itself, not a copy.
     */
    public class OrderedColumnList extends ArrayList<ColumnNode> implements ColumnGroup {
      private int index = -1;

      @Override
      public int getIndex() {
        return index;
      }

      @Override
      public void setIndex(int index) {
        this.index = index;
      }
      @Override
      public List<ColumnNode> getColumns() {
        return this;
      }

      @Override
      public void addColumn(ColumnNode node) {
        add(node);
      }
    }

    @Override
    protected ArrayList<TableRef> resolveRows(ResultModel model, StatementNode query) throws Exception {
      ArrayList<TableRef> tables = super.resolveRows(model, query);
      resolveJoins(tables);
      resolveSelectList(query, tables);
      resolveCondition(query.getWhere(), tables, null, false, null);
      resolveGroupAndOrder(query, tables);
      resolveHavingClauses(query, tables);
      applyPaging(query, model);
      return tables;
    }

    @Override
    protected void reset(List<BoundRow<ConnectionInfo>> rows) {
      // Drops every registered column after the base reset.
      super.reset(rows);
      columnMap.clear();
    }

    @Override
    protected void finish(int bindIndex, ResultModel targetModel) throws Exception {
        // Only nested resolvers have a parent map, and the parent is cast to SelectResolver.
        ColumnMap sourceNodes = (getParent() == null) ? null : ((SelectResolver)getParent()).columnMap;
        // Stars are expanded into the parent first; then this map is validated and handed on,
        // grouped by table alias.
        bindStarColumns(sourceNodes, columnMap, bindIndex);
        validateSortGroups(columnMap.getSortedColumns());
        targetModel.setSections(columnMap.getSortedColumns(), orderByMatched);
    }

    @Override
    protected TableRef resolveFirstTable(StatementNode query) {
      TableRef newClause = super.resolveFirstTable(query);
      // Comma-separated FROM tables are turned into a join chain before joins are resolved.
      return chainCommaJoins(query, newClause);
    }

    protected void resolveSelectClauses(ColumnList<ColumnRef> selectList, ArrayList<TableRef> tables) throws Exception {
      // Each item is built with its own alias and no parent. No select list is passed, so items
      // cannot refer to each other's aliases.
      for (ColumnRef clause : selectList) {
        ExprNode item = createExpression(clause, clause.getAlias(), null, null, false, tables);
        ArrayList<ColumnNode> columnNodes = collectColumns(item, null, null, false, tables);
        for (ColumnNode columnNode : columnNodes) {
          resolveColumn(columnNode, tables);
        }
      }
    }

    protected void resolveGroupAndOrder(StatementNode select, ArrayList<TableRef> tables)
        throws Exception {
      SelectQuery selectQuery = (SelectQuery) select;
      // The select list is passed along so ORDER BY and GROUP BY can use aliases, and ORDER BY can
      // use positions.
      resolveGroupAndOrder(selectQuery.getGroupBy(), selectQuery.getOrderBy(),
        tables, select.getColumns());
    }

    protected void resolveHavingClauses(StatementNode select, ArrayList<TableRef> tables)
        throws Exception {
      SelectQuery selectQuery = (SelectQuery) select;
      // HAVING is flagged as such and may use select aliases.
      resolveCondition(selectQuery.getHaving(), tables, null, true, select.getColumns());
    }

    protected void applyPaging(StatementNode query, ResultModel model)
        throws Exception {
      SelectQuery selectQuery = (SelectQuery) query;
      // Limit and offset are copied as given.
      model.setLimit(selectQuery.getLimit());
      model.setOffset(selectQuery.getOffset());
    }

    protected void resolveJoinChain(ArrayList<TableRef> tables) throws Exception {
      // Must start with only the first table, because each joined table is appended as it is
      // reached.
      Assertions.check(tables.size() == 1);
      JoinClause join = tables.get(0).getNext();
      while (join != null) {
        TableRef tableItem = join.getTarget();
        tables.add(tableItem);
        // The target is added before its condition is resolved. For FROM a JOIN b ON ... JOIN c ON
        // ..., b's condition is resolved with [a, b] and c's with [a, b, c].
        resolveCondition(join.getCondition(), tables, join, false, null);
        join = tableItem.getNext();
      }
    }

    protected TableRef chainCommaJoins(StatementNode query, TableRef newClause) {
      SelectQuery newSelect = (SelectQuery) query;
      Condition whereCondition = query.getWhere();
      ColumnList fromTables = newSelect.getSelectItems();
      // The rewrite happens only when the first table has no explicit join and FROM lists more
      // than one item.
      if (newClause.getNext() == null && fromTables.size() > 1) {
        JoinClause clause;
        TableRef prevItem = (TableRef) fromTables.get(fromTables.size() - 1);
        // Works backwards: FROM a, b, c becomes a -> b -> c with inner joins. WHERE is attached
        // only to the join into c, the first one made, and later joins get null.
        for (int i = fromTables.size() - 2; i >= 0; i--) {
          clause = new JoinClause(JoinType.INNER, prevItem, whereCondition);
          TableRef tableItem = (TableRef) fromTables.get(i);
          prevItem = new TableRef(tableItem.getCatalog(), tableItem.getSchema(), tableItem.getTableName(),
              tableItem.getAlias(), clause, null, tableItem.getPosition(), null);
          whereCondition = null;
        }
        newClause = prevItem;
      }
      return newClause;
    }
}
