package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** Reads the rsb:info items (info:name, info:type, info:default, ...) of an embedded script. */
public class RsdLoader {
  private AbstractJiraConnection session;

  public RsdLoader(Object owner) {
  }

  public void setSession(AbstractJiraConnection session) {
    this.session = session;
  }

  /** The items of the script's rsb:info, the inputs too when asked; an unknown script is an error. */
  public List<ColumnDefinition> load(String rsd, boolean includeInputs) throws QueryException {
    RsbScript script = RsbScript.load(rsd);
    if (script == null) {
      throw new QueryException("ScriptException", "The script [{0}] does not exist.", rsd);
    }
    List<ColumnDefinition> items = new ArrayList<>();
    for (EntityMetadata item : script.getInfo()) {
      if (includeInputs || !"input".equals(item.get("info:kind"))) {
        items.add(item);
      }
    }
    return items;
  }
}
