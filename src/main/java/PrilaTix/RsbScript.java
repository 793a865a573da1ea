package PrilaTix;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An embedded RSD table script and the interpreter of its rsb: vocabulary. rsb:info describes the table (attr =
 * column, input = filter-only pseudo column); a run walks the script for one method: rsb:set sets an input of the
 * ops, rsb:script runs its body for its method (GET, POST, MERGE, DELETE), rsb:call runs an op and, with an
 * rsb:push inside, outputs the op's rows; rsb:push with an op runs the op and outputs its rows.
 */
public class RsbScript {
  private static final Hashtable<String, Class<? extends OperationInfo>> OPS = new Hashtable<>();

  static {
    OPS.put("jiraadotestconnection", TestConnectionAction.class);
    OPS.put("jiraadolisttables", ListTablesAction.class);
    OPS.put("jiraadolistcolumns", JiraIssueColumns.class);
    OPS.put("jiraadodelete", DeleteRequestAction.class);
    OPS.put("jiraadoselect", SelectRequestAction.class);
    OPS.put("jiraadoinsert", InsertRequestAction.class);
    OPS.put("jiraadoupdate", UpdateRequestAction.class);
  }

  private final Element root;

  public RsbScript(String xml) throws QueryException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      this.root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    } catch (Exception e) {
      throw new QueryException("ScriptException", "The script could not be parsed: {0}", CodedException.messageOf(e));
    }
  }

  /** The script "NAME.RSD" of the JIRA schema, or null. */
  public static RsbScript load(String name) throws QueryException {
    String xml = RsbSchemaRegistry.forJira().getTable(name);
    return (xml == null) ? null : new RsbScript(xml);
  }

  private Element info() {
    for (Element e : children(this.root)) {
      if (e.getTagName().equals("rsb:info")) {
        return e;
      }
    }
    return null;
  }

  public String getTitle() {
    Element info = info();
    return (info == null) ? null : info.getAttribute("title");
  }

  /**
   * The attr and input items of rsb:info: their attributes as written, plus info:name, info:type (xs:type),
   * info:default, info:desc and info:kind (attr or input).
   */
  public List<EntityMetadata> getInfo() {
    List<EntityMetadata> items = new ArrayList<>();
    Element info = info();
    if (info == null) {
      return items;
    }
    for (Element e : children(info)) {
      if (!e.getTagName().equals("attr") && !e.getTagName().equals("input")) {
        continue;
      }
      EntityMetadata item = new EntityMetadata();
      NamedNodeMap attributes = e.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        item.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
      }
      item.put("info:name", e.getAttribute("name"));
      item.put("info:type", e.hasAttribute("xs:type") ? e.getAttribute("xs:type") : "string");
      item.put("info:default", e.hasAttribute("default") ? e.getAttribute("default") : null);
      item.put("info:desc", e.hasAttribute("desc") ? e.getAttribute("desc") : e.getAttribute("description"));
      item.put("info:kind", e.getTagName());
      items.add(item);
    }
    return items;
  }

  /** True when the script has a body for the method. */
  public boolean hasMethod(String method) {
    for (Element e : children(this.root)) {
      if (e.getTagName().equals("rsb:script") && method.equalsIgnoreCase(e.getAttribute("method"))) {
        return true;
      }
    }
    return false;
  }

  /** Runs the script for the method with the inputs; the pushed rows and the outputs are in the context returned. */
  public RequestContext run(String method, ColumnDefinition inputs, Hashtable<String, Object> attributes) throws QueryException {
    EntityMetadata settings = new EntityMetadata();
    for (String name : inputs.getKeys()) {
      settings.put(name, inputs.get(name));
    }
    RequestContext result = new RequestContext(settings, attributes);
    walk(this.root, method, settings, result, attributes);
    return result;
  }

  private void walk(Element element, String method, EntityMetadata settings, RequestContext result, Hashtable<String, Object> attributes) throws QueryException {
    for (Element e : children(element)) {
      String tag = e.getTagName();
      if (tag.equals("rsb:set")) {
        settings.put(e.getAttribute("attr"), e.getAttribute("value"));
      } else if (tag.equals("rsb:script")) {
        if (method != null && method.equalsIgnoreCase(e.getAttribute("method"))) {
          walk(e, method, settings, result, attributes);
        }
      } else if (tag.equals("rsb:call")) {
        boolean push = false;
        for (Element c : children(e)) {
          push |= c.getTagName().equals("rsb:push");
        }
        runOp(e.getAttribute("op"), settings.copy(), push, result, attributes);
      } else if (tag.equals("rsb:push") && e.hasAttribute("op")) {
        runOp(e.getAttribute("op"), settings.copy(), true, result, attributes);
      }
    }
  }

  private static void runOp(String name, EntityMetadata settings, boolean push, RequestContext result, Hashtable<String, Object> attributes) throws QueryException {
    Class<? extends OperationInfo> type = OPS.get(name.toLowerCase());
    if (type == null) {
      throw new QueryException("ScriptException", "The operation [{0}] is not supported.", name);
    }
    OperationInfo op;
    try {
      op = type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new QueryException("ScriptException", "The operation [{0}] could not be created: {1}", name, CodedException.messageOf(e));
    }
    RequestContext context = new RequestContext(settings, attributes);
    op.execute(context);
    if (push) {
      for (ConfigSource row : context.getRows()) {
        result.addRow(row);
      }
    }
    for (String key : context.getOutput().getKeys()) {
      result.setOutput(key, context.getOutput().get(key));
    }
  }

  private static List<Element> children(Element parent) {
    List<Element> elements = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        elements.add((Element)n);
      }
    }
    return elements;
  }
}
