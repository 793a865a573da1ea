package PrilaTix;

/**
 * Walks through the results of several statements one after another.
 * Most of the methods simply delegate to the current result.
 */
public class MultiResultSet implements MultipleResults, DataReader {

    private DataStatement statement;
    private DataReader current;

    /**
     * Creates a new multiple resultset for the given statement.
     *
     * @param statement The statement whose results are traversed.
     * @param current   The current resultset associated with the statement.
     */
    public MultiResultSet(DataStatement statement, DataReader current)  throws SqlException {
        this.statement = statement;
        this.current = current;
    }

    /**
     * Moves to the result of the next statement.
     *
     * @return true if there is a next result, false otherwise.
     */
    @Override
    public boolean nextResult() throws SqlException {
        try
        {
            if (current != null)
                current.close();
            current = null;
            if (!statement.moveNext())
            {
                return false;
            }

            PreparedQuery query = statement.getCurrentQuery();

            if (query == null)
            {
                throw new SqlException("CDataStatement", MessageFormatter.localize("No statement to execute."));
            }

            DataReader result = query.execute(statement);

            if (result == null)
            {
                return false;
            }

            current = result;
            return true;
        }
        catch(Exception e)
        {
            throw new SqlException("MultipleResultSet", SqlError.describe(e));
        }
    }

    @Override
    public boolean isScrollable()
    {
        return false;
    }

    @Override
    public boolean next() throws SqlException {
        try {
            return current == null ? false : current.next();
        } catch (Exception e) {
            throw new SqlException("MultipleResultSet", SqlError.describe(e));
        }
    }

    @Override
    public boolean previous() throws SqlException {
        try {
            return current == null ? false : current.previous();
        } catch (Exception e) {
            throw new SqlException("MultipleResultSet", SqlError.describe(e));
        }
    }

    @Override
    public boolean moveTo(int row) throws SqlException {
        try {
            return (current == null ? false : current.moveTo(row));
        } catch (Exception e) {
            throw new SqlException("MultipleResultSet", SqlError.describe(e));
        }
    }

    @Override
    public void close() throws SqlException {
        try {
            if (current != null)
                current.close();
        } catch (Exception e) {
            throw new SqlException("MultipleResultSet", SqlError.describe(e));
        }
    }

    @Override
    public ColumnInfo[] getColumns() throws SqlException {
        try {
            return (current == null ? null : current.getColumns());
        } catch (Exception e) {
            throw new SqlException("MultipleResultSet", SqlError.describe(e));
        }
    }

    @Override
    public Object getValue(int i) throws SqlException {
        try {
            return current.getValue(i);
        } catch (Exception e) {
            throw new SqlException("MultipleResultSet", SqlError.describe(e));
        }
    }

    @Override
    public Object getValue(int row, int col) throws Exception {
        try {
            return current.getValue(row, col);
        } catch (Exception e) {
            throw new SqlException("MultipleResultSet", SqlError.describe(e));
        }
    }

    @Override
    public int getColumnCount() {
        return current != null ? current.getColumnCount() : 0;
    }

    @Override
    public int getRowCount() {
        return (current != null ? current.getRowCount() : -1);
    }

    @Override
    public void setListener(ResultSetListener listener) {
        current.setListener(listener);
    }

    public DataReader getCurrent() { return current; }
}
