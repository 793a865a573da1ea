package PrilaTix;

/**
 * The default handler.
 */
public class DefaultHandler extends HandlerBase
{
  /**
   * Creates a handler without a listener.
   */
  public DefaultHandler()
  {
    // The base handler receives a null listener.
    this(null);
  }

  /**
   * Creates a handler.
   * @param callback  The listener to pass to the base handler
   */
  public DefaultHandler(SchemaEventListener callback)
  {
    super(callback);
  }
}
