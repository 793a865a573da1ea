package PrilaTix;

/** Security settings: MD5 is off limits when {@code md5Restricted} is set. */
final class SecurityPolicy {
  static boolean md5Restricted;

  private SecurityPolicy() {
  }
}
