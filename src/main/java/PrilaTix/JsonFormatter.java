package PrilaTix;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Renders query results as JSON, optionally wrapped in a sanitized callback call. writeHeader
 * resolves the current operation, loads the column names and types, and opens the data array. Each
 * writeData appends one row as an array of escaped strings. writeFooter closes the data array and
 * appends the columnnames and columntypes arrays. The column list and the firstRow flag are
 * instance state carried across these calls, so they must run as header, rows, footer on one
 * instance.
 */
public class JsonFormatter extends OutputFormatter implements ServiceListener {

  /**
   * The MIME type of the output for JSON.
   */
  public static final String CONTENT_TYPE = "application/javascript";

  /**
   * The document obtained from the connection when the header is written.
   */
  public EntityMetadata document = null;
  private OperationXml table = null;
  private boolean allColumns = false;
  private Vector columnNames = new Vector();
  private Hashtable columnTypes = new Hashtable();
  private boolean firstRow = true;

  @Override
  public void writeData(ConnectionConfig document, EntityMetadata metadata) throws QueryException {
    // Include an extra comma to separate for more than one row
    if (!firstRow) {
      output.append(",");
    }

    output.append("[");

    // When * was selected, columns are taken from each row as they first appear and appended to
    // the list. A later row can therefore hold more values than earlier rows, and the footer lists
    // the final, longest set.
    if (allColumns) {
      Vector mdCols = metadata.getAttributeNames((String) null, false);
      for (int i = 0; i < mdCols.size(); i++) {
        if (!columnNames.contains(mdCols.get(i))) {
          columnNames.add(mdCols.get(i));
        }
      }
    }

    for (int i = 0; i < columnNames.size(); i++) {
      if (i > 0) {
        output.append(",");
      }

      output.append("\"");
      // Every value is written as a quoted JSON string, whatever its column type.
      output.append(escape(metadata.get((String) columnNames.get(i))));
      output.append("\"");
    }

    output.append("]");
    firstRow = false;
    flush(document);
  }

  @Override
  public void writeHeader(ConnectionConfig document) throws QueryException {
    if (this.document == null) {
      this.document = document.getDocument();
    }

    // The operation comes from the innermost open container when one exists. Otherwise it is
    // looked up by the _opname attribute of the document.
    if (document.state.containers.size() > 0) {
      OperationScope currentContainer = document.state.containers.peek();
      if (currentContainer != null) {
        table = currentContainer.getOperation();
      }
    } else {
      String opname = this.document.findAttribute("_opname", false);
      if (opname != null) {
        table = document.state.operations.get(opname);
      }
    }

    loadColumnDefinitions();
    output.append(callbackName(document.state.callback));
    // For callback "my-cb", the output starts with mycb({"data":[, and writeFooter later closes it
    // with ]}).
    output.append(document.state.callback == null ? "{\"data\":[" : "({\"data\":[");
  }

  @Override
  public void writeFooter(ConnectionConfig document) throws QueryException {
    output.append("],");

    output.append("\"columnnames\":[");
    for (int i = 0; i < columnNames.size(); i++) {
      if (i > 0) {
        output.append(",");
      }

      output.append("\"");
      output.append(escape(columnNames.get(i).toString()));
      output.append("\"");
    }

    output.append("],\"columntypes\":[");
    for (int i = 0; i < columnNames.size(); i++) {
      if (i > 0) {
        output.append(",");
      }

      // A column with no known type is reported as "string".
      String colTypeStr = "string";
      String colName = (String) columnNames.get(i);
      if (columnTypes.containsKey(colName)) {
        colTypeStr = (String) columnTypes.get(colName);
      }

      output.append("\"");
      output.append(escape(colTypeStr));
      output.append("\"");
    }

    output.append(document.state.callback == null ? "]}" : "]})");
    flush(document);
  }

  @Override
  public void writeError(ConnectionConfig document, QueryException err) throws QueryException {
    output.append(callbackName(document.state.callback));
    // The error body written by the superclass is placed between the callback's parentheses, so it
    // is delivered as the callback's argument.
    output.append(document.state.callback == null ? "" : "(");
    super.writeError(document, err);
    output.append(document.state.callback == null ? "" : ")");
    flush(document);
  }

  private static String callbackName(String callback) {
    if (callback == null) {
      return "";
    }
    StringBuilder name = new StringBuilder();
    // Only letters, digits, underscore, dollar and dot are kept, so "a-b(c)" becomes "abc". A null
    // callback yields an empty name.
    for (int i = 0; i < callback.length(); i++) {
      char c = callback.charAt(i);
      if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.') {
        name.append(c);
      }
    }
    return name.toString();
  }

  private void loadColumnDefinitions() throws QueryException {
    // Load columns
    if (table == null) {
      return;
    }

    Vector defaultCols = new Vector();
    // Explicitly selected columns take precedence over the operation's outputs. If neither exists,
    // the list stays empty.
    if (table.selectedColumns != null && table.selectedColumns.size() > 0) {
      defaultCols = table.selectedColumns;
    } else if (table.outputs != null) {
      defaultCols = table.outputs;
    }

    for (int i = 0; i < defaultCols.size(); i++) {
      SchemaColumn col = (SchemaColumn) defaultCols.get(i);
      String colName = col.name.toLowerCase();
      if (colName.equals("*")) {
        allColumns = true;
      } else {
        columnNames.add(colName);
        if (col.type != null && col.type.length() > 0) {
          columnTypes.put(colName, col.type);
        }
      }
    }

    // When the first child of the document carries attributes matching prov:*@type, they replace
    // the column list built above. Types already known from the operation are kept ahead of these.
    if (document.getChildren().size() > 0) {
      EntityMetadata metadata = document.getChildren().elementAt(0);
      Vector metaCols = metadata.findAttributeNames("prov:*@type");

      if (metaCols.size() > 0) {
        columnNames.clear();

        for (int i = 0; i < metaCols.size(); i++) {
          String colName = (String) metaCols.elementAt(i);
          // The 5-character prov: prefix and @type suffix are cut off, so prov:title@type becomes
          // title.
          colName = colName.substring(5, colName.length() - 5);

          columnNames.add(colName);
          if (!columnTypes.containsKey(colName)) {
            columnTypes.put(colName, metadata.get((String) metaCols.elementAt(i)));
          }
        }
      }
    }
  }
}
