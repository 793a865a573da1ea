package PrilaTix;

/**
 * A handler that reports schema events to its listener.
 */
public class HandlerBase
{
  protected SchemaEventListener listener;

  public HandlerBase(SchemaEventListener listener)
  {
    this.listener = listener;
  }
}
