package PrilaTix;

/**
 * A byte stream processor that data is written into and read back from.
 */
public interface ByteStreamCodec
{
  /**
   * Indicates whether the CODEC has finished processing the data.
   * @return true if the CODEC is done
   */
  public boolean isDone();

  /**
   * Reads processed data from the CODEC.
   * @param output An array of bytes into which to place the data
   * @param offset The offset in <i>output</i> at which to begin placing data
   * @param maxLength The maximum number of bytes to output to <i>output</i>
   * @return The number of bytes output to <i>output</i>
   */
  public int read(byte[] output, int offset, int maxLength);

  /**
   * Writes data into the CODEC for processing.
   * @param data An array of bytes containing data to be processed
   * @param offset An offset into <i>data</i>
   * @param length The number of bytes in <i>data</i> to read beginning at byte <i>offset</i>
   * @throws CryptoException If an error occurs during data processing
   */
  public void write(byte[] data, int offset, int length)
    throws CryptoException;

  /**
   * Writes data into the CODEC at the given place.
   * @param data An array of bytes containing the data
   * @param offset The offset into <i>data</i> of the first byte
   * @param length The number of bytes
   * @param kind A value which indicates the place at which to write
   * @throws CryptoException If the operation fails
   */
  public void writeAt(byte[] data, int offset, int length, int kind)
    throws CryptoException;

  /**
   * Returns the result value from the CODEC.
   * @return The result value
   */
  public Object getResult();

  /**
   * Sets the key for the CODEC.
   * @param key The key object
   * @throws CryptoException if the key is rejected
   */
  public void setKey(KeyValue key)
    throws CryptoException;

  /**
   * Sets the limit value.
   * @param limit The limit value
   */
  public void setLimit(int limit);

  /**
   * Flushes the CODEC.
   */
  public void flush();

  /**
   * Sets settings for the CODEC.
   * @param settings The Settings object to set
   */
  public void setSettings(Settings settings);

  /**
   * Sets the mode in which the CODEC operates.
   * @param mode The mode value to set
   */
  public void setMode(Mode mode);

  /**
   * Sets an option object for the CODEC.
   * @param option The option
   */
  public void setOption(Object option);

  /**
   * Sets a text parameter for the CODEC.
   * @param text The parameter string
   */
  public void setText(String text);

  /**
   * Sets a label value for the CODEC.
   * @param labelValue The label value
   */
  public void setLabel(String labelValue);

  /**
   * Sets a boolean flag on the CODEC.
   * @param flag The flag value
   */
  public void setFlag(boolean flag);

  /**
   * Enables or disables the CODEC.
   * @param enabled true to enable, false to disable
   */
  public void setEnabled(boolean enabled);

  /**
   * Sets a handler on the CODEC.
   * @param handler The handler to set
   */
  public void setHandler(Handler handler);
}
