package PrilaTix;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Writes the rows of a response as JSON text: a header, one call per row, a footer.
 * The text gathers in output and goes to the writer on each flush.
 */
public abstract class OutputFormatter {
    protected final StringBuilder output = new StringBuilder();
    /**
     * Until setWriter is called, flushed text stays in an internal StringWriter.
     */
    private Writer writer = new StringWriter();

    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    public abstract void writeHeader(ConnectionConfig document) throws QueryException;

    public abstract void writeData(ConnectionConfig document, EntityMetadata metadata) throws QueryException;

    public abstract void writeFooter(ConnectionConfig document) throws QueryException;

    /** Writes {"error":{"code":...,"message":...}}. */
    public void writeError(ConnectionConfig document, QueryException err) throws QueryException {
        // Only appends to output; a later flush sends it. A null code or message becomes "".
        output.append("{\"error\":{\"code\":\"").append(escape(err.getCode())).append("\",\"message\":\"")
                .append(escape(err.getMessage())).append("\"}}");
    }

    /** Escapes the text for a JSON string; null gives "". */
    protected String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /** Sends the text gathered so far to the writer. */
    protected void flush(ConnectionConfig document) throws QueryException {
        try {
            writer.write(output.toString());
            writer.flush();
            // Cleared only after a successful write, so text kept after an IOException goes out
            // with the next flush.
            output.setLength(0);
        } catch (IOException e) {
            throw new QueryException("IOError", "Cannot write the output: " + e.getMessage());
        }
    }
}
