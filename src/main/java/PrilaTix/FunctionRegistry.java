/*
 * Keeps SQL functions in tables keyed by upper-cased name. The constructor registers seven
 * built-ins and then snapshots them, so a function added later is found only once custom functions
 * are allowed.
 */
package PrilaTix;

import java.util.Hashtable;

/** The built-in SQL functions and those registered on a connection, found by name ignoring case. */
public class FunctionRegistry implements FunctionSource {
  private final Hashtable<String, FunctionDefinition> functions = new Hashtable<>();
  private final Hashtable<String, FunctionDefinition> builtIns = new Hashtable<>();
  private boolean customAllowed;

  /** A registry of the built-in functions. */
  public FunctionRegistry() {
    for (FunctionBase f : new FunctionBase[] { new AcosFunction(), new CosFunction(), new PiFunction(), new MonthFunction(),
        new LastDayOfQuarterFunction(), new StartsWithFunction(), new JsonExtractFunction() }) {
      add(f);
    }
    // The snapshot is taken after the built-ins are added, so later add calls reach functions but
    // never builtIns.
    this.builtIns.putAll(this.functions);
  }

  public void add(FunctionDefinition definition) {
    // A definition whose name matches an earlier one, in any case, replaces that entry in
    // functions only.
    this.functions.put(definition.getName().toUpperCase(), definition);
  }

  public void setCustomAllowed(boolean customAllowed) {
    this.customAllowed = customAllowed;
  }

  @Override
  public FunctionDefinition lookup(String name) throws QueryException {
    // With customAllowed false, which is the default, only the snapshot is searched; e.g.
    // lookup("cos") finds COS either way, while a custom function is found only once customAllowed
    // is true.
    return (name == null) ? null : (this.customAllowed ? this.functions : this.builtIns).get(name.toUpperCase());
  }
}
