package PrilaTix;

/**
 * Base of the connection settings beans; they can be cloned.
 */
public abstract class ConnectionBase implements Cloneable
{
  /**
   * Returns the name of the component, used in its messages.
   */
  public String getComponentName()
  {
    return getClass().getSimpleName();
  }
}
