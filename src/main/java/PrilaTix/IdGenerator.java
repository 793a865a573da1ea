package PrilaTix;

import java.util.UUID;

/** Unique ids for connection instances. */
public class IdGenerator {
  public static String newId() {
    return UUID.randomUUID().toString();
  }
}
