package PrilaTix;

/** Type systems values are mapped to. */
public enum TypeSystem {
  JSON
}
