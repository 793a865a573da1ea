package PrilaTix;

/** Unchecked carrier of an AsnException, with its code and message. */
public class AsnRuntimeException extends CodedException {
  public AsnRuntimeException(AsnException cause) {
    super(cause, cause.getCode(), cause.getMessage());
  }
}
