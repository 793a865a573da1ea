package PrilaTix;

/** What a call of an Executor reads. */
public enum CallType {
  CALL_TABLE_DATA
}
