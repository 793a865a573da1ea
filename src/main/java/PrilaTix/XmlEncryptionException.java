package PrilaTix;

/**
 * Error raised by the XML encryption code.
 */
class XmlEncryptionException extends AsnException {

  /**
   * @param code
   *          An error code.
   * @param description
   *          A short description of the error.
   */
  XmlEncryptionException(int code, String description) {
    // Both constructors only forward to AsnException; this type adds no state of its own.
    super(code, description);
  }

  /**
   * @param innerException
   *          The cause of this error, or null.
   * @param code
   *          An error code.
   * @param description
   *          A short description of the error.
   */
  XmlEncryptionException(Throwable innerException, int code,
      String description) {
    super(innerException, code, description);
  }
}
