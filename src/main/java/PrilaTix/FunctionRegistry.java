package PrilaTix;

import java.util.Hashtable;

/** The functions registered on a connection, found by name ignoring case. */
public class FunctionRegistry implements FunctionSource {
  private final Hashtable<String, FunctionDefinition> functions = new Hashtable<>();
  private boolean customAllowed;

  public void add(FunctionDefinition definition) {
    this.functions.put(definition.getName().toUpperCase(), definition);
  }

  public void setCustomAllowed(boolean customAllowed) {
    this.customAllowed = customAllowed;
  }

  public boolean isCustomAllowed() {
    return this.customAllowed;
  }

  @Override
  public FunctionDefinition lookup(String name) throws QueryException {
    return (name == null) ? null : this.functions.get(name.toUpperCase());
  }
}
