/*
 * Rewrites a parsed SELECT so that tables are qualified with a fixed name and CONVERT calls become
 * CAST calls. rewriteTable requalifies plain tables and rewrites complex subqueries with a second
 * rewriter in strip mode. rewriteExpression rebuilds column references and turns CONVERT in the
 * select list into CAST with precision and scale arguments. rewriteColumn unwraps CONVERT inside
 * column value expressions.
 */
package PrilaTix;

public class ConvertToCastRewriter extends QueryRewriter {

    private String tableName;
    /**
     * When true, column references lose their table qualifier instead of being requalified; only
     * the subquery path in rewriteTable creates such a rewriter.
     */
    private boolean stripMode;

    public ConvertToCastRewriter(String tableName) {
        this(tableName, false);
    }

    private ConvertToCastRewriter(String tableName, boolean stripMode) {
        this.tableName = tableName;
        this.stripMode = stripMode;
    }

    @Override
    protected ColumnRef rewriteExpression(ColumnRef node) throws Exception {
        if (node instanceof ColumnRef2) {
            // The value expression is unwrapped first, so every rebuilt reference below carries
            // the expression without any CONVERT.
            AbstractSqlExpression expr = rewriteColumn(node.getValueExpr());
            if (node.getTable() != null) {
                if (stripMode) {
                    if (node.hasAlias()) {
                        node = new ColumnRef2(node.getName(), node.getAlias(), expr);
                    } else {
                        node = new ColumnRef2(node.getName(), expr);
                    }
                } else {
                    TableRef tableOrId = node.getTable();
                    // The original table name and alias are kept, and this rewriter's tableName is
                    // added ahead of them.
                    tableOrId = new TableRef(null, tableName, tableOrId.getTableName(), tableOrId.getAlias());
                    if (node.hasAlias()) {
                        node = new ColumnRef2(tableOrId, node.getName(), node.getAlias(), expr);
                    } else {
                        node = new ColumnRef2(tableOrId, node.getName(), expr);
                    }
                }
                return node;
            } else if (expr != node.getValueExpr()) {
                if (node.hasAlias()) {
                    node = new ColumnRef2(node.getName(), node.getAlias(), expr);
                } else {
                    node = new ColumnRef2(node.getName(), expr);
                }
                return node;
            }
        } else if (node instanceof FunctionCall) {
            // CONVERT becomes CAST only in the select list; in other clauses the call goes to the
            // default rewrite.
            if (scope == QueryRewriter.Scope.COLUMNS) {

                FunctionCall func = (FunctionCall) node;
                ColumnList args = new ColumnList();
                ColumnList origArgs = func.getArguments();

                if (StringUtil.equalsIgnoreCase(func.getName(), "CONVERT")
                        && origArgs.size() >= 2) {
                    // The first CONVERT argument is the target type, read by its name, and the
                    // second is the value, so the CAST arguments are value, type name, precision
                    // and scale.
                    String dataType = ((ColumnRef) origArgs.get(0)).getName();
                    args.add(origArgs.get(1));
                    args.add(new NamedParam(SqlKind.STRING, dataType));

                    int precision = -1;

                    // A sized type such as VARCHAR(50) parses as a call, and its first argument
                    // gives the precision, 50; a bare type leaves precision at -1.
                    if (origArgs.get(0) instanceof FunctionCall) {
                        FunctionCall innerCall = (FunctionCall) origArgs.get(0);
                        ColumnList innerArgs = innerCall.getArguments();
                        if (innerArgs.size() > 0) {
                            TypedValue scalarValue = ((AbstractSqlExpression) innerArgs.get(0)).getConstantValue();
                            if (scalarValue != null && SqlKind.NULL != scalarValue.getValueType())
                                precision = scalarValue.asInt(0);
                        }
                    }

                    int scale = -1;
                    // Only FLOAT and REAL get a scale: precision 1 to 24 gives 7, 25 or more gives
                    // 15, so FLOAT(53) yields CAST(x, 'float', 53, 15). Every other type, or a
                    // FLOAT without a size, keeps -1.
                    if (StringUtil.equalsIgnoreCase("float", dataType) || StringUtil.equalsIgnoreCase("real", dataType)) {
                        if (precision >= 1 && precision <= 24) {
                            scale = 7;
                        } else if (precision >= 25) {
                            scale = 15;
                        }
                    }

                    args.add(new NamedParam(new TypedValue(SqlKind.NUMBER, "" + precision)));
                    args.add(new NamedParam(new TypedValue(SqlKind.NUMBER, "" + scale)));

                    // The alias of the CONVERT call is carried over to the CAST.
                    return new FunctionCall("CAST", node.getAlias(), args);
                }
            }
        }
        return super.rewriteExpression(node);
    }

    @Override
    protected TableRef rewriteTable(TableRef table) throws Exception {
        // A plain table is rebuilt with tableName added and the subquery slot left null, keeping
        // hints, options and the link to the next table.
        if (table.getSubquery() == null) {
            return new TableRef(null, tableName, table.getTableName(), table.getAlias(), table.getHints(),
                    table.getNext(), null, table.getOptions());
        } else {
            StatementNode query = table.getSubquery();
            // Only complex paged subqueries are rewritten here; simple ones and other statement
            // kinds take the default path.
            if (query instanceof PagedQuery && !QueryHelper.isSimpleQuery((PagedQuery) query)) {
                // rewrite the subquery, dropping table qualifiers from its columns
                ConvertToCastRewriter rewriter = new ConvertToCastRewriter(tableName, true);
                QueryStatement stmt = new QueryStatement(null, query, SqlCommandType.SELECT);
                // The rewriter changes the statement wrapper in place, so the rewritten subquery
                // is read back from stmt afterwards.
                rewriter.rewrite(stmt);
                return new TableRef(null, tableName, table.getTableName(), table.getAlias(), table.getHints(),
                        table.getNext(), stmt.getQuery(), table.getOptions());
            } else {
                return super.rewriteTable(table);
            }
        }
    }

    @Override
    protected AbstractSqlExpression rewriteColumn(AbstractSqlExpression col) throws Exception {
        if (col instanceof FunctionCall) {
            FunctionCall f = (FunctionCall) col;
            if (StringUtil.equalsIgnoreCase(f.getName(), "CONVERT") && f.getArguments().size() >= 2) {
                // The second argument replaces the call and is returned as it is, without the
                // default rewrite.
                col = f.getArguments().get(1);
            } else {
                col = super.rewriteColumn(col);
            }
        } else {
            col = super.rewriteColumn(col);
        }
        return col;
    }

}
