/*
 * Holds a session's transaction flags: auto-commit starts on, no transaction is active, and
 * isolation level starts at 2. Setters store values unchecked.
 */
package PrilaTix;

/** The transaction state of a session. */
public class TransactionInfo {
  private boolean autoCommit = true;
  private boolean active;
  private int isolationLevel = 2;

  public boolean isAutoCommit() {
    return this.autoCommit;
  }

  public void setAutoCommit(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setIsolationLevel(int isolationLevel) {
    this.isolationLevel = isolationLevel;
  }
}
