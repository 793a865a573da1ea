package PrilaTix;

/** Completes an op's settings from the connection: the service url without its trailing '/'. */
public class ConnectionHelper {
  public static void applySettings(RequestContext context, ColumnDefinition settings) {
    String url = settings.get("url");
    while (url != null && url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    settings.put("url", url);
  }
}
