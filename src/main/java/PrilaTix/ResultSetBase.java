package PrilaTix;

/** Base of the result sets: the statement they were read for, and closing. */
public abstract class ResultSetBase implements ResultSet2 {
  protected ParseVisitor visitor;

  public ParseVisitor getVisitor() {
    return this.visitor;
  }
}
