/*
 * Serves a server-side cursor over a SELECT on one table reference to a TDS client. The
 * constructor keeps the query text and a resolved copy whose select list is widened with the
 * table's included columns. open runs the original text and sends rows, the table name, column
 * metadata and return values that include the handle. fetch and fetchPage page the resolved text
 * by offset and limit and, while sending rows, record a Predicate per zero-based absolute row
 * index. cursorUpdate uses those predicates, reloading one row when needed, to build a positioned
 * UPDATE, or builds an INSERT from named parameters.
 */
package PrilaTix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class CursorProcedure extends ProcedureBase {
    /**
     * Shared by all instances; nextHandle advances it once for every new instance.
     */
    private static int handleCounter = 0;
    /**
     * Bit values for the operation argument of cursorUpdate; only INSERT alone and UPDATE combined
     * with SETPOSITION (0x21) are accepted there.
     */
    private static int CURSOR_OP_UPDATE = 0x000001;
    private static int CURSOR_OP_DELETE = 0x000002;
    private static int CURSOR_OP_INSERT = 0x000004;
    private static int CURSOR_OP_REFRESH = 0x000008;
    private static int CURSOR_OP_LOCK = 0x000010;
    private static int CURSOR_OP_SETPOSITION = 0x000020;
    private static int CURSOR_OP_ABSOLUTE = 0x000040;
    private static int FETCH_1 = 0x000001;
    private static int FETCH_2 = 0x000002;
    private static int FETCH_3 = 0x000003;
    private static int FETCH_4 = 0x000004;
    private static int FETCH_5 = 0x000005;
    private static int FETCH_6 = 0x000006;
    private static int POS_1 = 0x000001;
    private static int POS_2 = 0x000002;
    private static int POS_4 = 0x000004;
    private static int POS_8 = 0x000008;
    private static int KIND_1 = 0x000001;
    private static int KIND_2 = 0x000002;
    private static int KIND_4 = 0x000004;
    private static final int MAX_HANDLE = 0x7fffffff;
    /**
     * FETCHTYPE_* are bits tested in fetchPage; only ABSOLUTE and INFO select a path.
     */
    public static final int FETCHTYPE_FIRST = 0x00000001;
    public static final int FETCHTYPE_NEXT = 0x00000002;
    public static final int FETCHTYPE_PREV = 0x00000004;
    public static final int FETCHTYPE_LAST = 0x00000008;
    public static final int FETCHTYPE_ABSOLUTE = 0x00000010;
    public static final int FETCHTYPE_RELATIVE = 0x00000020;
    public static final int FETCHTYPE_REFRESH = 0x00000080;
    public static final int FETCHTYPE_INFO = 0x00000100;
    public static final int FETCHTYPE_PREV_NOADJUST = 0x00000200;
    public static final int FETCHTYPE_SKIP_UPDT_CNCY = 0x00000400;
    /**
     * SCROLLOPT_* are bits of the flags argument; open reads the dynamic and keyset *_ACCEPTABLE
     * bits to choose the scroll option it returns to the client.
     */
    public static final int SCROLLOPT_KEYSET = 0x00000001;
    public static final int SCROLLOPT_DYNAMIC = 0x00000002;
    public static final int SCROLLOPT_FORWARD_ONLY = 0x00000004;
    public static final int SCROLLOPT_STATIC = 0x00000008;
    public static final int SCROLLOPT_FAST_FORWARD = 0x00000010;
    public static final int SCROLLOPT_PARAMETERIZED_STMT = 0x00001000;
    public static final int SCROLLOPT_AUTO_FETCH = 0x00002000;
    public static final int SCROLLOPT_AUTO_CLOSE = 0x00004000;
    public static final int SCROLLOPT_CHECK_ACCEPTED_TYPES = 0x00008000;
    public static final int SCROLLOPT_KEYSET_ACCEPTABLE = 0x00010000;
    public static final int SCROLLOPT_DYNAMIC_ACCEPTABLE = 0x00020000;
    public static final int SCROLLOPT_FORWARD_ONLY_ACCEPTABLE = 0x00040000;
    public static final int SCROLLOPT_STATIC_ACCEPTABLE = 0x00080000;
    public static final int SCROLLOPT_FAST_FORWARD_ACCEPTABLE = 0x00100000;
    private SessionContext session;
    private int handleId;
    private String queryText;
    /**
     * Query after expandStar; every fetch and row reload parses this text, while open parses
     * queryText.
     */
    private String resolvedText;
    /**
     * Scroll option bitmask from parameter 2, 0 when absent or null.
     */
    private int flags;
    private int rowCount;
    private int position;
    private long sessionId;
    /**
     * Zero-based absolute index of the row last positioned by a fetch or reload, -1 until the
     * first fetch; cursorUpdate adds its row numbers to this base.
     */
    private int currentCursorId = -1;
    /**
     * Maps a zero-based absolute row index to the Predicate that identifies that row; entries come
     * from writeFetchedRows and fetchRange and are replaced when the same index is loaded again.
     */
    private Hashtable<Integer, Predicate> cursors = new Hashtable<Integer, Predicate>();
    /**
     * Set only by open from the opened result; writeFetchedRows writes this many values per row,
     * so open must run before a positioned fetch.
     */
    private int columnCount;

    /**
     * Parameter 1 holds the query text; parameters 2, 3 and 4 optionally hold flags, row count and
     * position, each 0 when absent or null. More than five parameters are rejected with code 16.
     */
    public CursorProcedure(SessionContext session, RpcParam[] params) throws ProcedureException {
        this.session = session;
        if (params.length > 5) {
            throw new ProcedureException(16, "Parameters are invalid.");
        }
        try {
            this.sessionId = this.session.getSessionId();
            this.handleId = nextHandle();
            this.queryText = (String)params[1].value;
            // expandStar looks up table metadata, so an unknown catalog makes construction fail.
            this.resolvedText = this.expandStar((String)params[1].value);
            if (params.length > 2) {
                this.flags = params[2].value == null ? 0 : (Integer)params[2].value;
            }
            if (params.length > 3) {
                this.rowCount = params[3].value == null ? 0 : (Integer)params[3].value;
            }
            if (params.length > 4) {
                this.position = params[4].value == null ? 0 : (Integer)params[4].value;
            }
            this.currentCursorId = -1;
        }
        catch (Exception ex) {
            // Other failures, such as fewer than two parameters, a non-String query, a non-Integer
            // option, or a parse or lookup error, are rethrown with code 16.
            throw new ProcedureException(16, StringUtil.describe(ex));
        }
    }

    /**
     * Parses the SELECT, reads the columns of its FROM table, appends each included column the
     * select list does not already cover, and renders the query back to SQL with the default
     * dialect. For example, "SELECT a FROM t" over included columns a, b and c yields a query
     * selecting a, b and c. Text that StringUtil.isEmpty accepts comes back unchanged.
     */
    private String expandStar(String queryText) throws Exception {
        if (!StringUtil.isEmpty(queryText)) {
            QueryStatement qstmt = QueryStatement.parse(queryText);
            ColumnList clause = qstmt.getQuery().getColumns();
            TableRef stmt = qstmt.getQuery().getFrom();
            AbstractJiraConnection connection = this.session.getConnection(stmt.getCatalog());
            if (connection == null) {
                throw new ProcedureException(0, Messages.format("The database '{0}' doesn't exist.", new Object[]{stmt.getCatalog()}));
            }
            ColumnInfo2[] columns = connection.getColumns(stmt.getCatalog(), stmt.getSchema(), stmt.getTableName());
            for (int i = 0; i < columns.length; ++i) {
                // Skips columns marked as not included and columns the select list already covers,
                // so no column is added twice.
                if (!columns[i].isIncluded() || this.containsColumn(columns[i], clause)) continue;
                clause.add(new ColumnExpr(columns[i].getColumnName()));
                qstmt.getQuery().setColumns(clause);
            }
            SqlDialect dialect = SqlDialect.getInstance();
            queryText = dialect.toSql(qstmt.getQuery());
        }
        return queryText;
    }

    /**
     * Returns true as soon as any select item has exactly the column's name or passes
     * StringUtil.isLike against "*".
     */
    private boolean containsColumn(ColumnInfo2 column, ColumnList<ColumnItem> clause) {
        for (int i = 0; i < clause.size(); ++i) {
            if (!column.getColumnName().equals(clause.get(i).getName()) && !StringUtil.isLike("*", clause.get(i).getName())) continue;
            return true;
        }
        return false;
    }

    /**
     * Parses the original text, not resolvedText, then streams rows, table name and column
     * metadata. It follows them with return values: the handle as ordinal 0, the scroll option as
     * 2, then 4 and Integer.MAX_VALUE as ordinals 3 and 4.
     */
    public void open() throws ProcedureException {
        try {
            QueryStatement qstmt = QueryStatement.parse(this.queryText, ParseOptions.DEFAULT);
            TableRef stmt = qstmt.getQuery().getFrom();
            AbstractJiraConnection connection = this.session.getConnection(stmt.getCatalog());
            if (connection == null) {
                throw new ProcedureException(0, Messages.format("The database '{0}' doesn't exist.", new Object[]{stmt.getCatalog()}));
            }
            CursorResult cursorResult = this.openCursor(this.session, qstmt, 2, connection, null);
            // Remembered for writeFetchedRows, which writes this many values per row in later
            // fetches.
            this.columnCount = cursorResult.getColumns().length;
            TdsPacketBuffer buf = new TdsPacketBuffer();
            this.writeRowsWithStatus(this.session, cursorResult, buf);
            this.writeTableNames(this.session, stmt, buf);
            this.writeColumnInfo(this.session, cursorResult, buf);
            PacketWriter.writeDoneInProc(buf, this.sessionId, (short)17, (short)193, 0L);
            PacketWriter.writeReturnStatus(buf, 0);
            TypeInfo intType = TypeInfo.of((short)4);
            PacketWriter.writeReturnValue(buf, this.sessionId, (short)0, null, (byte)1, 0, (short)0, intType, this.session.getEncoder(), this.handleId);
            // Dynamic wins when both acceptable bits are set; for example, flags 0x30000 return 2
            // (SCROLLOPT_DYNAMIC). When neither bit is set, no value with ordinal 2 is written.
            if ((this.flags & SCROLLOPT_DYNAMIC_ACCEPTABLE) > 0) {
                PacketWriter.writeReturnValue(buf, this.sessionId, (short)2, null, (byte)1, 0, (short)0, intType, this.session.getEncoder(), SCROLLOPT_DYNAMIC);
            } else if ((this.flags & SCROLLOPT_KEYSET_ACCEPTABLE) > 0) {
                PacketWriter.writeReturnValue(buf, this.sessionId, (short)2, null, (byte)1, 0, (short)0, intType, this.session.getEncoder(), SCROLLOPT_KEYSET);
            }
            PacketWriter.writeReturnValue(buf, this.sessionId, (short)3, null, (byte)1, 0, (short)0, intType, this.session.getEncoder(), 4);
            PacketWriter.writeReturnValue(buf, this.sessionId, (short)4, null, (byte)1, 0, (short)0, intType, this.session.getEncoder(), Integer.MAX_VALUE);
            PacketWriter.writeDoneProc(buf, this.sessionId, (short)0, (short)224, 0L);
            // This send passes true; the earlier sends in writeTableNames and writeColumnInfo pass
            // false.
            this.sendPacket(this.session, (short)4, buf, true);
        }
        catch (Exception ex) {
            throw new ProcedureException(0, StringUtil.describe(ex));
        }
    }

    /**
     * Only replies with status 0 and a done token; the handle, the cursors map and the current id
     * are left as they are.
     */
    public void close() throws ProcedureException {
        try {
            TdsPacketBuffer buf = new TdsPacketBuffer();
            PacketWriter.writeReturnStatus(buf, 0);
            PacketWriter.writeDoneProc(buf, this.sessionId, (short)0, (short)224, 0L);
            this.sendPacket(this.session, (short)4, buf, true);
        }
        catch (Exception ex) {
            throw new ProcedureException(0, StringUtil.describe(ex));
        }
    }

    /**
     * Reads the fetch type from parameter 1 and keeps FETCH_1 when it is missing or not an
     * Integer, because that exception is swallowed. Only type 1 is served, by fetching one row
     * from row number 1 with positions recorded; any other value raises code 16.
     */
    public void fetch(RpcParam[] params) throws ProcedureException {
        int fetchType = FETCH_1;
        try {
            fetchType = (Integer)params[1].value;
        }
        catch (Exception ex) {
        }
        if (FETCH_1 == fetchType) {
            TdsPacketBuffer buf = new TdsPacketBuffer();
            PacketWriter.writeReturnStatus(buf, 0);
            PacketWriter.writeDoneProc(buf, this.sessionId, (short)129, (short)224, 0L);
            try {
                QueryStatement qstmt = QueryStatement.parse(this.resolvedText);
                // Only SELECT statements can be paged; other statements raise an error.
                if (qstmt.getQuery() instanceof SelectQuery) {
                    this.fetchRows(qstmt, 1, 1, true);
                } else {
                    throw new ProcedureException(0, "Not support TDS Exception");
                }
            }
            catch (Exception ex) {
                throw new ProcedureException(0, StringUtil.describe(ex));
            }
        } else {
            throw new ProcedureException(16, "Parameters are invalid.");
        }
    }

    /**
     * Parameters 1 to 3 are fetch type, row number and row count, each 0 when null. ABSOLUTE is
     * tested before INFO, so 0x110 takes the fetch path. INFO alone echoes the row number and
     * count back as return values 0 and 1 without reading data.
     */
    public void fetchPage(RpcParam[] params, boolean usePosition) throws ProcedureException {
        try {
            int fetchType = params[1].value == null ? 0 : (Integer)params[1].value;
            int rowNumber = params[2].value == null ? 0 : (Integer)params[2].value;
            int rowCount = params[3].value == null ? 0 : (Integer)params[3].value;
            QueryStatement qstmt = QueryStatement.parse(this.resolvedText, ParseOptions.DEFAULT);
            // Masking with 0x10 gives 16 or 0, so this holds exactly when the ABSOLUTE bit is set.
            if ((fetchType & FETCHTYPE_ABSOLUTE) > 1) {
                if (qstmt.getQuery() instanceof SelectQuery) {
                    this.fetchRows(qstmt, rowNumber, rowCount, usePosition);
                } else {
                    throw new ProcedureException(0, "Not support TDS Exception");
                }
            } else if ((fetchType & FETCHTYPE_INFO) > 0) {
                TypeInfo intType = TypeInfo.of((short)4);
                TdsPacketBuffer buf = new TdsPacketBuffer();
                PacketWriter.writeDoneInProc(buf, this.sessionId, (short)17, (short)193, 0L);
                PacketWriter.writeReturnStatus(buf, 0);
                PacketWriter.writeReturnValue(buf, this.sessionId, (short)0, null, (byte)1, 0, (short)0, intType, this.session.getEncoder(), rowNumber);
                PacketWriter.writeReturnValue(buf, this.sessionId, (short)1, null, (byte)1, 0, (short)0, intType, this.session.getEncoder(), rowCount);
                PacketWriter.writeDoneProc(buf, this.sessionId, (short)0, (short)224, 0L);
                this.sendPacket(this.session, (short)4, buf, true);
            } else {
                throw new ProcedureException(0, "Not support TDS Exception");
            }
        }
        catch (Exception ex) {
            throw new ProcedureException(0, StringUtil.describe(ex));
        }
    }

    /**
     * Parameter 1 is the operation, 2 the row number within the last fetched page and 3 the table
     * name. Parameters from 4 on carry column values, and the first character of each name is
     * stripped to get the column.
     */
    public void cursorUpdate(RpcParam[] params) throws ProcedureException {
        try {
            TdsPacketBuffer buf = new TdsPacketBuffer();
            int cursorOperation = (Integer)params[1].value;
            int rowNumber = (Integer)params[2].value;
            TableRef stmt = TableNameParser.parse((String)params[3].value);
            AbstractJiraConnection connection = this.session.getConnection(stmt.getCatalog());
            if (connection == null) {
                throw new ProcedureException(0, Messages.format("The database '{0}' doesn't exist.", new Object[]{stmt.getCatalog()}));
            }
            // Each value is renamed p_0, p_1 and so on in parameter order and bound through @p_n;
            // for example, @name and @age become columns name and age bound to @p_0 and @p_1.
            if (cursorOperation == CURSOR_OP_INSERT) {
                if (params.length < 5) {
                    throw new ProcedureException(0, "Invalid parameters of cursor operation insert.");
                }
                ArrayList<ParameterValue> cmdParams = new ArrayList<ParameterValue>();
                StringBuffer values = new StringBuffer();
                InsertStatement select = new InsertStatement(null);
                ColumnList clause = new ColumnList();
                int n = 0;
                for (int i = 4; i < params.length; ++i, ++n) {
                    String cname = params[i].name.substring(1);
                    Object value = params[i].value;
                    String newName = "p_" + n;
                    cmdParams.add(new ParameterValue(newName, value));
                    NamedParam parameter = new NamedParam("@" + newName);
                    clause.add(new ColumnExpr(cname, parameter));
                }
                select.setColumns(clause);
                select.setFrom(stmt);
                SqlDialect dialect = SqlDialect.getInstance();
                // The insert is rendered with the default dialect and parsed again, because
                // executeUpdate runs the statement's text.
                QueryStatement qstmt = QueryStatement.parse(dialect.toSql(select));
                int[] res = new int[1];
                this.executeUpdate(qstmt, connection, cmdParams, res);
                // res[0] holds the affected row count that executeUpdate read from the result.
                PacketWriter.writeDoneInProc(buf, this.sessionId, (short)17, (short)195, res[0]);
            } else if (cursorOperation == (CURSOR_OP_UPDATE | CURSOR_OP_SETPOSITION)) {
                if (params.length < 5) {
                    throw new ProcedureException(0, "Invalid parameters of cursor operation update.");
                }
                // Row numbers are 1-based within the page. After fetching from row 11 the current
                // id is 10, so row number 3 looks up key 10 + 3 - 1 = 12.
                Predicate predicate = this.cursors.get(this.getCurrentId() + rowNumber - 1);
                if (predicate == null) {
                    // When no predicate was stored for that row, reloads just that row with limit
                    // 1. fetchRange leaves the current id on it, so currentCursor returns its
                    // predicate and the current id has moved.
                    this.fetchRange(this.session, this.getCurrentId() + rowNumber - 1, 1);
                    predicate = this.currentCursor();
                }
                if (predicate == null) {
                    throw new ProcedureException(0, "Invalid cursor state.");
                }
                ArrayList<ParameterValue> cmdParams = new ArrayList<ParameterValue>();
                StringBuffer cmdText = new StringBuffer();
                // Column names serve as both SET targets and parameter names, as in "UPDATE t SET
                // a=@a,b=@b WHERE ...". Only the bare table name goes into the text, while the
                // catalog picks the connection.
                cmdText.append("UPDATE ").append(stmt.getTableName()).append(" SET ");
                for (int i = 4; i < params.length; ++i) {
                    String cname = params[i].name.substring(1);
                    Object value = params[i].value;
                    cmdParams.add(new ParameterValue(cname, value));
                    cmdText.append(cname);
                    cmdText.append("=@").append(cname);
                    // Leaves out the comma after the last column.
                    if (i >= params.length - 1) continue;
                    cmdText.append(",");
                }
                cmdText.append(" WHERE ");
                cmdText.append(predicate.getWhereClause());
                // The predicate's own parameters follow the SET values so its where clause can be
                // bound.
                cmdParams.addAll(predicate.getParameters());
                QueryStatement qstmt = QueryStatement.parse(cmdText.toString());
                int[] res = new int[1];
                this.executeUpdate(qstmt, connection, cmdParams, res);
                PacketWriter.writeDoneInProc(buf, this.sessionId, (short)17, (short)195, res[0]);
            } else {
                throw new ProcedureException(0, "Unsupported cursor command.");
            }
            PacketWriter.writeReturnStatus(buf, 0);
            PacketWriter.writeDoneProc(buf, this.sessionId, (short)0, (short)224, 0L);
            this.sendPacket(this.session, (short)4, buf, true);
        }
        catch (Exception ex) {
            throw new ProcedureException(0, StringUtil.describe(ex));
        }
    }

    /**
     * Has no body, so calls through the base type's execute produce no output.
     */
    @Override
    public void execute(SessionContext ctx, QueryStatement stmt, Object[] parameters) throws ProcedureException {
    }

    /**
     * Handle taken from nextHandle at construction; open also sends it to the client as return
     * value 0.
     */
    public int getHandle() {
        return this.handleId;
    }

    /**
     * Converts the 1-based row number to a zero-based offset, runs the resolved query paged by
     * that offset and rowCount, streams the rows, and reports their count in the done token.
     */
    private void fetchRows(QueryStatement qstmt, int rowNumber, int rowCount, boolean usePosition) throws Exception {
        // Row number 1 gives offset 0 and 5 gives 4; 0 or a negative number is used as is.
        int rowStart = rowNumber > 0 ? rowNumber - 1 : rowNumber;
        QueryStatement paged = QueryStatement.parse(this.buildPagedQuery((SelectQuery)qstmt.getQuery(), rowCount, rowStart));
        TableRef stmt = qstmt.getQuery().getFrom();
        AbstractJiraConnection connection = this.session.getConnection(stmt.getCatalog());
        if (connection == null) {
            throw new ProcedureException(16, Messages.format("The database '{0}' doesn't exist.", new Object[]{stmt.getCatalog()}));
        }
        CursorResult cursorResult = this.openCursor(this.session, paged, 0, connection, null);
        TdsPacketBuffer buf = new TdsPacketBuffer();
        int rows = this.writeFetchedRows(this.session, cursorResult, buf, rowStart, usePosition);
        // writeFetchedRows advanced the current id row by row; this resets it to the page's first
        // row, so cursorUpdate row numbers count from there.
        this.setCurrentId(rowStart);
        PacketWriter.writeDoneInProc(buf, this.sessionId, (short)17, (short)193, rows);
        PacketWriter.writeReturnStatus(buf, 0);
        PacketWriter.writeDoneProc(buf, this.sessionId, (short)0, (short)224, 0L);
        this.sendPacket(this.session, (short)4, buf, true);
    }

    /**
     * Appends a non-nullable ROWSTAT column, typed from ROW_STATUS_TYPE, to a copy of the cursor's
     * columns. It then passes the widened list and the cursor key to writeRows, leaving the
     * cursor's own array unchanged.
     */
    private void writeRowsWithStatus(SessionContext session, ResultCursor cursor, TdsPacketBuffer buf) throws IOException, ProcedureException {
        TdsColumn[] newColumns = Arrays.copyOf(cursor.getColumns(), cursor.getColumns().length + 1);
        TdsColumn newColumn = new TdsColumn();
        newColumn.name = "ROWSTAT";
        newColumn.typeCode = TypeInfo.ROW_STATUS_TYPE.typeCode;
        newColumn.length = TypeInfo.ROW_STATUS_TYPE.typeLength;
        newColumn.nullable = false;
        newColumn.precision = TypeInfo.ROW_STATUS_TYPE.typePrecision;
        newColumn.scale = TypeInfo.ROW_STATUS_TYPE.typeScale;
        newColumns[newColumns.length - 1] = newColumn;
        this.writeRows(session, cursor.getKey(), newColumns, buf);
    }

    /**
     * Serves only usePosition true; false throws. Each row is flushed with sendPacketWithOffset as
     * soon as it is written, and the returned count feeds the caller's done token.
     */
    private int writeFetchedRows(SessionContext session, ResultCursor cursor, TdsPacketBuffer buf, int rowStart, boolean usePosition) throws IOException, ProcedureException {
        long sessionId = session.getSessionId();
        RowCodec encoder = session.getEncoder();
        int rowCount = 0;
        TdsColumn[] columns = cursor.getColumns();
        int columnCount = this.columnCount;
        if (usePosition) {
            buf.writeByte(-127);
            buf.writeShort(65535);
            try {
                while (cursor.hasMoreRows()) {
                    buf.writeByte(-47);
                    Object[] row = new Object[columnCount];
                    // For each row, a predicate built from the cursor's current row is stored
                    // under its absolute index rowStart + n before the row's values are written.
                    this.setCurrentId(rowStart + rowCount);
                    Predicate condition = this.newWhereClause(cursor, columns);
                    this.storeCursor(condition);
                    for (int i = 0; i < columnCount; ++i) {
                        Object value = cursor.getValue(i);
                        row[i] = value;
                        int blobSize = 0;
                        // Values with type codes 99, 35 and 34 are not written; only a 65535
                        // length field is sent for them.
                        if (this.columnTypes[i] == 99) {
                            blobSize = 1;
                        } else if (this.columnTypes[i] == 35) {
                            blobSize = 1;
                        } else if (this.columnTypes[i] == 34) {
                            blobSize = 1;
                        }
                        if (blobSize != 0) {
                            buf.writeLength(65535);
                            continue;
                        }
                        PacketWriter.writeValue(buf, sessionId, this.columnTypes[i], encoder, this.columnFlags[i], (short)this.columnLengths[i], (short)this.columnScales[i], value);
                    }
                    // Every row ends with a row status value of 1 for the ROWSTAT column.
                    PacketWriter.writeValue(buf, sessionId, TypeInfo.ROW_STATUS_TYPE.typeCode, encoder, 0, (short)TypeInfo.ROW_STATUS_TYPE.typeLength, TypeInfo.ROW_STATUS_TYPE.typeScale, 1);
                    ++rowCount;
                    this.sendPacketWithOffset(session, (short)4, buf, 0);
                }
            }
            catch (Exception ex) {
                // Any error inside the loop is rethrown with code 16.
                throw new ProcedureException(16, CryptoException.messageOf(ex));
            }
        } else {
            throw new ProcedureException(0, "Unsupported fetch command");
        }
        return rowCount;
    }

    /**
     * Writes the catalog, schema and table name of the FROM reference, then sends with false as
     * the last argument, as writeColumnInfo does.
     */
    private void writeTableNames(SessionContext ctx, TableRef stmt, TdsPacketBuffer buf) throws ProcedureException {
        String[] names = new String[]{stmt.getCatalog(), stmt.getSchema(), stmt.getTableName()};
        PacketWriter.writeTableName(buf, this.session.getSessionId(), names);
        this.sendPacket(ctx, (short)4, buf, false);
    }

    /**
     * Column definitions are first written to a separate buffer so their total byte length can be
     * written ahead of them.
     */
    private void writeColumnInfo(SessionContext ctx, ResultCursor cursor, TdsPacketBuffer buf) throws ProcedureException {
        try {
            TdsColumn[] cols = cursor.getColumns();
            int count = cols.length;
            buf.writeByte(-91);
            TdsPacketBuffer colbuf = new TdsPacketBuffer();
            for (int i = 0; i < count; ++i) {
                byte flags = 0;
                // Flag value 8 is set only for nullable columns.
                if (cols[i].nullable) {
                    flags = (byte)(flags + 8);
                }
                PacketWriter.writeColumnDef(colbuf, (byte)(i + 1), (byte)1, flags);
            }
            // Extra entry numbered count + 1 for the ROWSTAT column that writeRowsWithStatus
            // appends.
            PacketWriter.writeColumnDef(colbuf, (byte)(count + 1), (byte)0, (byte)20);
            byte[] colbytes = colbuf.toBytes();
            buf.writeShort(colbytes.length);
            buf.writeBytes(colbytes);
            this.sendPacket(ctx, (short)4, buf, false);
        }
        catch (Exception ex) {
            throw new ProcedureException(0, StringUtil.describe(ex));
        }
    }

    /**
     * Copies every part of the SELECT, including its existing limit, into a new query with numeric
     * limit and offset parameters, and renders it with the dialect named in configuration. For
     * example, rowStart 10 and rowCount 5 give offset 10 and limit 5.
     */
    private String buildPagedQuery(SelectQuery query, int rowCount, int rowStart) throws ProcedureException {
        try {
            ColumnList columns = query.getColumns();
            Condition where = query.getWhere();
            Condition having = query.getHaving();
            ColumnList orderBy = query.getOrderBy();
            ColumnList groupBy = query.getGroupBy();
            ColumnList params = query.getNamedParams();
            ColumnList tables = query.getFromItems();
            boolean distinct = query.isDistinct();
            NamedParam offset = new NamedParam(new TypedValue(SqlKind.NUMBER, rowStart + ""));
            NamedParam limit = new NamedParam(new TypedValue(SqlKind.NUMBER, rowCount + ""));
            SelectQuery select = new SelectQuery(columns, where, having, orderBy, groupBy, query.getLimit(), params, tables, distinct, limit, offset, query.getOptions(), QueryStatement.empty());
            SqlDialect dialect = SqlDialect.forName(Config.source.getString(ConfigKey.Dialect));
            return dialect.toSql(select);
        }
        catch (Exception ex) {
            throw new ProcedureException(0, StringUtil.describe(ex));
        }
    }

    /**
     * Re-runs the resolved query for rowCount rows from zero-based rowStart and stores a predicate
     * for each row without sending anything. The current id ends on the last row read, or stays
     * unchanged when no row comes back.
     */
    private void fetchRange(SessionContext session, int rowStart, int rowCount) throws ProcedureException, QueryException {
        QueryStatement qstmt = QueryStatement.parse(this.resolvedText, ParseOptions.DEFAULT);
        if (qstmt.getQuery() instanceof SelectQuery) {
            try {
                QueryStatement paged = QueryStatement.parse(this.buildPagedQuery((SelectQuery)qstmt.getQuery(), rowCount, rowStart), ParseOptions.DEFAULT);
                TableRef stmt = qstmt.getQuery().getFrom();
                AbstractJiraConnection connection = session.getConnection(stmt.getCatalog());
                if (connection == null) {
                    throw new ProcedureException(0, Messages.format("The database '{0}' doesn't exist.", new Object[]{stmt.getCatalog()}));
                }
                CursorResult cursorResult = this.openCursor(this.session, paged, 0, connection, null);
                int rows = 0;
                TdsColumn[] columns = cursorResult.getColumns();
                while (cursorResult.hasMoreRows()) {
                    this.setCurrentId(rowStart + rows);
                    Predicate condition = this.newWhereClause(cursorResult, columns);
                    this.storeCursor(condition);
                    ++rows;
                }
            }
            catch (Exception ex) {
                throw new ProcedureException(0, StringUtil.describe(ex));
            }
        } else {
            throw new ProcedureException(0, "Not support TDS Exception");
        }
    }

    /**
     * Increments the shared counter and wraps to 0 when it reaches 0xFFFFFF, so handles run from 1
     * to 0xFFFFFE, then 0, 1 and onward.
     */
    private static int nextHandle() {
        ++handleCounter;
        if (handleCounter == 0xFFFFFF) {
            handleCounter = 0;
        }
        return handleCounter;
    }

    /**
     * Prepares the statement's text on the connection, runs it with the parameters, and writes the
     * row count to res[0] when res is non-null and non-empty. Failures are rethrown with code 15.
     */
    private void executeUpdate(QueryStatement query, AbstractJiraConnection connection, List<ParameterValue> parameters, int[] res) throws ProcedureException {
        try {
            PreparedQuery pstmt = this.openPrepared(connection, 1, query.getText());
            pstmt.setFetchSize(0);
            ResultSet2 rs = pstmt.execute(parameters);
            if (res != null && res.length > 0) {
                res[0] = rs.getRowCount();
            }
        }
        catch (Exception ex) {
            throw new ProcedureException(15, CryptoException.messageOf(ex));
        }
    }

    /**
     * Keyed by currentCursorId, so callers set the id for the row first; an earlier entry for that
     * index is replaced.
     */
    private void storeCursor(Predicate condition) {
        if (this.cursors.containsKey(this.currentCursorId)) {
            this.cursors.remove(this.currentCursorId);
        }
        this.cursors.put(this.currentCursorId, condition);
    }

    /**
     * Returns null when no predicate is stored for the current id, including -1 before any fetch.
     */
    private Predicate currentCursor() {
        if (this.cursors.containsKey(this.currentCursorId)) {
            return this.cursors.get(this.currentCursorId);
        }
        return null;
    }

    private int getCurrentId() {
        return this.currentCursorId;
    }

    private void setCurrentId(int currentId) {
        this.currentCursorId = currentId;
    }

    /**
     * Wraps the cursor's current row and column list in a WhereClauseBuilder, which serves as that
     * row's Predicate.
     */
    private Predicate newWhereClause(ResultCursor cursor, TdsColumn[] columns) throws ProcedureException {
        return new WhereClauseBuilder(cursor, columns);
    }
}
