/*
 * Parameter set whose constructor applies fixed configuration values and type 3; it adds no
 * behaviour of its own.
 */
package PrilaTix;

class DefaultParameters extends ParameterBase
{

  public DefaultParameters()
  {
    configure(16, 3, false);
    type = 3;
  }
}
