package PrilaTix;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An operation and its rsb:info: description, inputs and output columns.
 */
public class OperationXml {
    /**
     * Opening tags are matched by pattern, not parsed as XML; self-closing tags match too.
     */
    private static final Pattern TAG = Pattern.compile("<(rsb:info|input|attr|output)\\b([^>]*)>");
    /**
     * Values may be in single or double quotes; entities are left undecoded.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\")");

    public final String name;
    public String description = "";
    public Vector inputs = new Vector();
    public Vector outputs = new Vector();
    /** The output columns of the operation. */
    /** The columns a request selected; empty for all. */
    public Vector selectedColumns = new Vector();
    private String info = "";
    private ConnectionConfig config;

    public OperationXml(String name) {
        this.name = name;
    }

    /** Sets the rsb:info XML and reads the description, inputs and outputs from it. */
    public void setInfo(String info) {
        this.info = info == null ? "" : info;
        // Inputs and outputs are rebuilt on each call. An earlier description stays if the new XML
        // has none.
        inputs.clear();
        outputs.clear();
        Matcher tag = TAG.matcher(this.info);
        while (tag.find()) {
            String name = null, type = "", columnName = null;
            Matcher a = ATTR.matcher(tag.group(2));
            while (a.find()) {
                String key = a.group(1), value = a.group(2) != null ? a.group(2) : a.group(3);
                if (key.equals("name")) {
                    name = value;
                } else if (key.equals("xs:type") || key.equals("type")) {
                    // When a tag has both forms, the later attribute wins.
                    type = value;
                } else if (key.equals("other:columnname")) {
                    columnName = value;
                } else if (key.equals("description") && tag.group(1).equals("rsb:info")) {
                    description = value;
                }
            }
            // Tags without a name are skipped. Attr and output tags both go to outputs.
            if (name != null && !tag.group(1).equals("rsb:info")) {
                SchemaColumn column = new SchemaColumn(name, type);
                column.columnName = columnName;
                (tag.group(1).equals("input") ? inputs : outputs).add(column);
            }
        }
    }

    /** The config the operation runs under. */
    public void setConfig(ConnectionConfig config) {
        this.config = config;
    }

    /** The rsb:info XML of the operation. */
    public String toXml() {
        return info;
    }
}
