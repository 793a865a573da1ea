/*
 * Builds the opening tags of a connector's info XML, escaping each attribute value to sit inside
 * single quotes.
 */
package PrilaTix;

/**
 * The parts of a connector's .info XML.
 */
class ConnectorXml {
    static String connectorHeader(ConnectionConfig cfg, String path) {
        return "<rsb:connector xmlns:rsb='http://www.rssbus.com/ns/rsbscript/2' path='" + escape(path) + "'>\n";
    }

    static String operationHeader(String name, String creator, String version) {
        return "<rsb:operation name='" + escape(name) + "' creator='" + escape(creator) + "' version='"
                + escape(version) + "'>\n";
    }

    /**
     * & is replaced first so the entities added after it are not escaped twice. A null text throws
     * NullPointerException.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }
}
