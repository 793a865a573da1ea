/*
 * Runs one HTTP request against the Jira REST API and feeds the JSON reply to an XmlReader that
 * turns it into rows. execute reads the request parameters, sets up the HttpClient and the reader,
 * fetches the body and reads it. afterExecute then either raises the errors the reader captured
 * or, for paged GET results, works out the next page URL, publishes it as rows@next and completes.
 * The two calls share state through the fields url, table, limit, resultsSoFar, derived,
 * attachmentTable and hasError, which execute sets and afterExecute reads, so afterExecute must
 * follow execute on the same instance.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.Hashtable;

public class JiraConnector implements RequestHandler, ResponseHandler, OperationInfo {
    /**
     * -1 means no row limit; any other value is compared with resultsSoFar to decide whether
     * fetching and paging go on.
     */
    private int limit = -1;
    private int offset = 0;
    private int unusedCount = 0;
    private int resultsSoFar = 0;
    private String url = "";
    private HttpClient httpClient;
    private XmlReader xmlReader;
    /**
     * Set by fetchResponse when Jira answers with an errorMessages JSON body; it switches both
     * execute and afterExecute onto the error path.
     */
    private boolean hasError = false;
    private static final String JSON_CONTENT_TYPE = "application/json";
    private String table = "";
    private boolean attachmentTable = false;
    private boolean derived = false;

    @Override
    public void execute(RequestContext context) throws QueryException {
        Hashtable xpaths = new Hashtable();
        Hashtable aggregates = new Hashtable();
        String method = "";
        String command = context.getParameter("requesttype");
        String repeatElementXpath = "/json";
        this.url = context.getParameter("url");
        this.table = context.getParameter("table");
        this.httpClient = new HttpClient(context.getSettings());
        this.httpClient.setAccept(JSON_CONTENT_TYPE);
        // The api_key parameter is used as the Basic credential exactly as given; no encoding is
        // applied here.
        this.httpClient.setAuthorization("Basic " + context.getParameter("api_key"));
        this.xmlReader = new XmlReader(context);
        this.xmlReader.setListener(this);
        String body;
        if (command.equals("GET")) {
            // Jira's paging fields are collected under the hidden names __total, __startat and
            // __maxresults, so afterExecute can tell whether another page exists.
            xpaths.put("/json/total", "__total");
            xpaths.put("/json/startAt", "__startat");
            xpaths.put("/json/maxResults", "__maxresults");
            this.derived = StringUtil.parseBoolean(context.getParameter("derived"), false);
            if (this.derived) {
                // Attachments and issue transitions are marked, so getTableBasePath yields no
                // nested paging path for them and afterExecute counts each of their pages as one
                // result.
                if (StringUtil.equalsIgnoreCase(this.table, "attachments") || StringUtil.equalsIgnoreCase(this.table, "issuetransitions")) {
                    this.attachmentTable = true;
                }
                // For comments, changelogs and worklogs, the nested collection's own total,
                // startAt and maxResults are mapped to tableTotal, tableStartAt and tableMax.
                String tableXpath = getTableBasePath(this.table);
                if (!StringUtil.isEmpty(tableXpath)) {
                    xpaths.put(tableXpath + "total", "tableTotal");
                    xpaths.put(tableXpath + "startAt", "tableStartAt");
                    xpaths.put(tableXpath + "maxResults", "tableMax");
                }
            }
            if (!StringUtil.isEmpty(this.table) && StringUtil.equalsIgnoreCase("issues", this.table)) {
                this.xmlReader.setIssueMode(true);
            }
            if (!StringUtil.isEmpty(context.getParameter("limit"))) {
                this.limit = Integer.parseInt(context.getParameter("limit"));
            }
            if (!StringUtil.isEmpty(context.getParameter("resultsSoFar"))) {
                this.resultsSoFar = Integer.parseInt(context.getParameter("resultsSoFar"));
            }
            // Once a limit is set and resultsSoFar has reached it, execute returns before any HTTP
            // call; for example, limit 100 with resultsSoFar 100 fetches nothing.
            if (this.limit == -1 || this.resultsSoFar < this.limit) {
                if (!StringUtil.isEmpty(context.getParameter("offset"))) {
                    this.offset = Integer.parseInt(context.getParameter("offset"));
                }
                for (int i = 0; i < context.getCount("aggregatexpaths"); i++) {
                    // Each aggregate xpath is paired by position with the name at the same index
                    // in aggregatenames, lowercased.
                    aggregates.put(context.getValue("aggregatexpaths", i), context.getValue("aggregatenames", i).toLowerCase());
                }
                if (!StringUtil.isEmpty(context.getParameter("repeatElementXpath"))) {
                    repeatElementXpath = context.getParameter("repeatElementXpath");
                }
                if (!StringUtil.isEmpty(context.getParameter("subRepeatElementXpath"))) {
                    this.xmlReader.setSubRepeatXpath(context.getParameter("subRepeatElementXpath"));
                }
                this.xmlReader.setValidate(false);
                this.xmlReader.jsonMode = true;
                this.xmlReader.setFormat("json");
                this.xmlReader.setAggregates(aggregates);
            } else {
                return;
            }
        } else if (StringUtil.equalsIgnoreCase("post", command) || StringUtil.equalsIgnoreCase("put", command)) {
            // POST and PUT send postdata as a JSON body. Any other command goes out with neither
            // body nor content type set here.
            this.httpClient.setBody(context.getParameter("postdata"));
            this.httpClient.setContentType(JSON_CONTENT_TYPE);
        }
        body = fetchResponse(command, context.getParameter("responsetype"));
        // An error reply is read against the single element list /json/ instead of the repeat
        // element xpath; its fields are later gathered by buildErrorMessage.
        if (this.hasError) {
            ArrayList<String> emptyElements = new ArrayList();
            emptyElements.add("/json/");
            this.xmlReader.read(body, xpaths, emptyElements, true);
            return;
        }
        this.xmlReader.read(body, xpaths, repeatElementXpath, true);
    }

    /**
     * Maps a derived table to the JSON path of its nested paging block, ending in a slash so field
     * names can be appended. It returns empty for marked attachment-style tables and unknown
     * names, and then no table paging xpaths are added.
     */
    private String getTableBasePath(String table) {
        if (this.attachmentTable) {
            return "";
        }
        if (StringUtil.equalsIgnoreCase(table, "comments")) {
            return "/json/issues/fields/comment/";
        }
        if (StringUtil.equalsIgnoreCase(table, "issuechangelogs")) {
            return "/json/issues/changelog/";
        }
        if (StringUtil.equalsIgnoreCase(table, "worklogs")) {
            return "/json/issues/fields/worklog/";
        }
        if (StringUtil.equalsIgnoreCase(table, "attachments")) {
            return "/json/issues/fields/attachment/";
        }
        return "";
    }

    private String fetchResponse(String command, String responseFormat) throws QueryException {
        try {
            String response = this.httpClient.fetch(command);
            if (StringUtil.equalsIgnoreCase(responseFormat, "attributeAsColumns")) {
                response = convertAttributeColumns(response);
            }
            // A body that starts with { after trimming is wrapped in [ ] so the reader gets a
            // one-element array. Empty responses, and bodies starting with any other character,
            // pass through unchanged.
            if (!(StringUtil.isEmpty(response) || response.trim().charAt(0) != '{')) {
                response = "[" + response + "]";
            }
            return response;
        } catch (QueryException ex) {
            // A failure whose last error body is a Jira errorMessages object is treated as a
            // readable reply and returned as the body. Any other failure is rethrown with the HTTP
            // status code as its code.
            if (this.httpClient.getLastError() == null || !this.httpClient.getLastError().startsWith("{\"errorMessages")) {
                throw new QueryException(this.httpClient.getStatusCode() + "", StringUtil.messageOf(ex));
            }
            this.hasError = true;
            return this.httpClient.getLastError();
        }
    }

    @Override
    public void afterExecute(RequestContext context) throws QueryException {
        if (this.hasError) {
            throw new QueryException(this.httpClient.getStatusCode() + "", buildErrorMessage(context.getData()));
        } else if (this.derived || StringUtil.equalsIgnoreCase(this.table, "issues")) {
            // Missing paging values default to 0, which makes startAt + maxResults < total false
            // and so stops paging.
            int total = StringUtil.toInt(context.getData().getString("__total", 0), 0);
            int startAt = StringUtil.toInt(context.getData().getString("__startat", 0), 0);
            int maxResults = StringUtil.toInt(context.getData().getString("__maxresults", 0), 0);
            int tableTotal = StringUtil.toInt(context.getData().get("tableTotal"), 0);
            // Another page is considered only when there is no limit, or when the rows so far plus
            // this page's nested total stay under a positive limit; a limit of 0 never pages.
            if (this.limit == -1 || (this.limit > 0 && this.resultsSoFar + tableTotal < this.limit)) {
                if (this.attachmentTable) {
                    // Attachment-style tables advance resultsSoFar by one per page, not by a row
                    // total.
                    this.resultsSoFar++;
                }
                // Example: startAt 0, maxResults 50 and total 120 give 50 < 120, so the next URL
                // asks for startAt=50. A URL already holding startAt=0 has that text replaced;
                // otherwise startAt=50 is appended after & or ?, depending on whether a query
                // string exists.
                if ((this.limit == -1 || this.resultsSoFar < this.limit) && startAt + maxResults < total) {
                    if (this.url.contains("startAt=")) {
                        this.offset = Integer.parseInt(this.url.substring(this.url.indexOf("startAt=") + 8).split("&")[0]);
                        this.url = StringUtil.replace(this.url, "startAt=" + startAt, "startAt=" + (startAt + maxResults));
                    } else if (this.url.contains("?")) {
                        this.url += "&startAt=" + (startAt + maxResults);
                    } else {
                        this.url += "?startAt=" + (startAt + maxResults);
                    }
                    // The running count passed on is resultsSoFar plus the nested total, or plus
                    // maxResults for issues; with resultsSoFar 0 and maxResults 50, an issues page
                    // reports 50.
                    int rowsSoFar = this.resultsSoFar + tableTotal;
                    if (StringUtil.equalsIgnoreCase(this.table, "issues")) {
                        rowsSoFar = this.resultsSoFar + maxResults;
                    }
                    // rows@next carries pipe-separated values in the order url, rows so far,
                    // startAt, maxResults, total, derived, from which a follow-up request can
                    // resume.
                    context.setOutput("rows@next", this.url + "|" + rowsSoFar + "|" + startAt + "|" + maxResults + "|" + total + "|" + this.derived);
                }
            }
            context.complete();
        } else if (this.limit <= 0 || this.resultsSoFar <= this.limit) {
            // Non-paged requests complete when there is no positive limit or resultsSoFar has not
            // passed it; above the limit, complete is not called.
            context.complete();
        }
    }

    /**
     * Collects every column named errors_* or errormessages into numbered lines: two matches give
     * Error 1: first, a newline, Error 2: second, a newline. No matches give an empty string.
     */
    private static String buildErrorMessage(ColumnDefinition row) throws QueryException {
        String errors = "";
        String[] names = row.getNames();
        int count = 1;
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("errors_") || StringUtil.equalsIgnoreCase("errormessages", names[i])) {
                errors = errors + "Error " + count + ": " + row.get(names[i]) + "\n";
                count++;
            }
        }
        return errors;
    }

    private static boolean isValidQuery(String query) {
        if (StringUtil.equalsIgnoreCase(query, "_op") || StringUtil.equalsIgnoreCase(query, "table")) {
        }
        return true;
    }

    /**
     * Rewrites a flat JSON object of name-to-URI pairs into an item array by text replacement:
     * {"a":"u1","b":"u2"} becomes {"item":[{"Name":"a","URI":"u1"},{"Name":"b","URI":"u2"}]}.
     */
    private static String convertAttributeColumns(String colStr) {
        return "{\"item\":[" + StringUtil.replace(StringUtil.replace(StringUtil.replace(colStr, ",", "},{"), "\":", "\",\"URI\":"), "{", "{\"Name\":") + "]}";
    }

    @Override
    public void setParameters(ArrayList<ColumnDefinition> arrayList) {
    }

    @Override
    public void setInput(ColumnDefinition row) {
    }

    @Override
    public String describe() {
        // Returns a fixed descriptor block that declares wildcard inputs and outputs.
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                     desc='Executes a request against Jira.'>");
        sb.append("<input name='*'               desc='Inputs may vary depending on the request being executed.' />");
        sb.append("<output name='*'              desc='Outputs may vary depending on the request being executed.' />");
        sb.append("</rsb:info>");
        return sb.toString();
    }
}
