/*
 * Holds connection settings that are shared across the class: two date parsers and a log path. It
 * also acts as a per-query context that picks result fields by table. configure and
 * configureLogging fill the static state from connection properties, and getDateParser and log
 * read it. Instances keep parameter values, an execution context, and a field list that setFields
 * must supply before getFieldsByName is called.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DateConversionSettings implements ContextSource {

    private static DateParser localDateParser;
    private static DateParser utcDateParser;
    private static String logFilePath;
    /**
     * Logging is enabled only when the configured verbosity reaches this value.
     */
    private static int verbosityThreshold = 5;

    public static DateParser getDateParser(boolean local) {
        return local ? localDateParser : utcDateParser;
    }

    public static void configure(ConnectionInfo connInfo) throws QueryException {
        // The parsers are set up only once, since this check returns early on later calls; the
        // first connection's locale and flags stay in effect for the class.
        if (localDateParser != null)
            return;
        // Each parser is a non-lenient copy of the default, so changes here do not alter
        // DateParser.DEFAULT_PARSER.
        localDateParser = DateParser.DEFAULT_PARSER.clone();
        localDateParser.setLenient(false);
        utcDateParser = DateParser.DEFAULT_PARSER.clone();
        utcDateParser.setLenient(false);
        Locale locale = Locale.getDefault();
        Locale gmtLocale = locale;
        // Only the connection type checked here supplies its own locales: the current locale for
        // local parsing and the culture locale for the UTC parser. Other connections use the JVM
        // default for both.
        if (connInfo instanceof AbstractJiraConnection) {
            locale = ((AbstractJiraConnection) connInfo).getConnectionStringBuilder().getCurrentLocale();
            gmtLocale = ((AbstractJiraConnection) connInfo).getConnectionStringBuilder().getCultureLocale();
        }
        localDateParser.setLocale(locale);
        localDateParser.setReplaceInvalidDatesWithNull(readBoolean(connInfo, "replaceinvaliddateswithnull"));
        localDateParser.setConvertDateTimeToGmt(readBoolean(connInfo, "convertdatetimetogmt"));
        utcDateParser.setLocale(gmtLocale);
        utcDateParser.setReplaceInvalidDatesWithNull(readBoolean(connInfo, "replaceinvaliddateswithnull"));
        utcDateParser.setConvertDateTimeToGmt(readBoolean(connInfo, "convertdatetimetogmt"));
    }

    public static void configureLogging(ConnectionInfo connInfo) throws QueryException {
        int verbosity;
        try {
            // A missing or non-numeric verbosity counts as 0, which turns logging off.
            verbosity = Integer.parseInt(connInfo.getProperty("verbosity"));
        } catch (Exception ex) {
            verbosity = 0;
        }
        String logFile = connInfo.getProperty("logfile");
        if (logFile == null || logFile.isEmpty())
            logFile = null;

        // For example, verbosity 5 with a log file enables logging, while verbosity 3 or an empty
        // log file leaves the path null.
        logFilePath = verbosity >= verbosityThreshold ? logFile : null;
    }

    public static boolean isLogging() {
        return logFilePath != null;
    }

    public static void log(String message) {
        if (!isLogging())
            return;
        // The writer is opened by path on every call rather than kept open.
        LogWriter logFile = LogWriter.open(logFilePath);
        logFile.write(5, message);
    }

    private static boolean readBoolean(ConnectionInfo connInfo, String propName) {
        try {
            // A QueryException from reading the property is treated the same as an absent property
            // and gives false.
            return StringUtil.toBoolean(connInfo.getProperty(propName), false);
        } catch (QueryException ex) {
            return false;
        }
    }

    private List<ParameterValue> columns;
    private ExecutionContext context;
    private List<ResultColumn> fields;

    public DateConversionSettings(List<ParameterValue> columns, ExecutionContext context) {
        this.context = context;
        this.columns = columns;
    }

    @Override
    public ExecutionContext getContext() {
        return context;
    }

    @Override
    public List<ParameterValue> getColumns() {
        return columns;
    }

    @Override
    public List<ResultColumn> getFieldsByName(String tableName) throws Exception {
        Map<String, ResultColumn> localColumnMap = new HashMap<>();

        // A null table name keeps fields from every table; otherwise tables are matched ignoring
        // case.
        for (ResultColumn f : fields) {
            Checks.check(f.getTable() != null);

            if (tableName != null && !StringUtil.equalsIgnoreCase(f.getTable().getName(), tableName))
                continue;

            String colName = f.getColumnName();
            if (colName != null)
                colName = colName.toUpperCase();

            // Server-evaluated fields that are optional and not pseudo-columns are dropped
            // quietly; the required function, expression, computed, derived or pseudo-column kinds
            // stop the query with an exception.
            if (f.isServerEvaluated()) {
                if (f.isOptional() && !f.isPseudoColumn()) {
                    continue;
                } else if (f.isServerFunction() || f.isServerExpression() || f.isComputedValue()
                        || f.isDerivedValue() || f.isPseudoColumn()) {
                    throw new Exception(
                            "Query cannot be executed since there are no results for server function or pseudo-column value: "
                                    + f.getDisplayText());
                }

            }

            // Names are compared in upper case, so "Name" and "NAME" collide and the first field
            // seen wins; fields without a column name share one null key.
            if (localColumnMap.containsKey(colName))
                continue;

            localColumnMap.put(colName, f);
        }

        ArrayList<ResultColumn> fields = new ArrayList<>();
        // Results come from a HashMap, so their order is not the input order.
        for (ResultColumn c : localColumnMap.values()) {
            fields.add(c);
        }
        return fields;
    }

    public void setFields(List<ResultColumn> fields) {
        this.fields = fields;
    }
}
