package PrilaTix;

/**
 * Pseudorandom generator wrapper with a selectable algorithm.
 */
public class RandomGenerator implements RandomEventListener
{

  /** ISAAC generator */
  public static final int ALGORITHM_ISAAC            = 0;
   /** MSCRYPTO_API generator */
  public static final int ALGORITHM_MSCRYPTO_API     = 1;
   /** Platform generator */
  public static final int ALGORITHM_PLATFORM  = 2;
   /** Secure platform generator */
  public static final int ALGORITHM_SECURE_PLATFORM = 3;
  /** RC4 based generator */
  public static final int ALGORITHM_RC4RANDOM   = 4;

  private RandomEngine generator  = null;
  private StatusReporter listener = null;

  /**
   * Constructor; uses the ISAAC algorithm.
   */
  public RandomGenerator()
  {
    this(null);
  }
  /**
   * Constructor; uses the ISAAC algorithm.
   */
  public RandomGenerator(StatusReporter listener)
  {
    this.listener = listener;
    try
    {
      // Defaults: ISAAC, no auto seed, reseed count 100, seed length 0, counter 16 and an empty
      // seed. The initializing flag is true only while these are applied.
      generator = new RandomEngine(this, this);
      this.generator.initializing = true;
      this.generator.setAutoSeed(false);
      this.generator.setAlgorithm(ALGORITHM_ISAAC);
      this.generator.setReseedCount(100);
      this.generator.setSeedLength(0);
      this.generator.setCounter(16);
      this.generator.setSeed(new byte[0]);
    }
    catch (AsnException ex){}
    this.generator.initializing = false;
  }
  /**
   * Set the status listener which can be called at various points
   */
  public void setListener(StatusReporter listener)
  {
    this.listener = listener;
  }

  /**
   * Get algorithm implementation in use
   *
   * @return algorithm code
   */
  public int getAlgorithm()
  {
    return this.generator.getAlgorithm();
  }

  /**
   * Get algorithm implementation in use (name)
   *
   * @return Algorithm name
   */
  public String getAlgorithmName()
  {
    try
    {
      int enumValue = this.getAlgorithm();
      // Codes outside 0 to 4 are reported as an AsnRuntimeException.
      switch (enumValue)
      {
        case ALGORITHM_ISAAC:
          return "ISAAC";
        case ALGORITHM_MSCRYPTO_API:
          return "MSCRYPTO_API";
        case ALGORITHM_PLATFORM:
          return "PLATFORM";
        case ALGORITHM_SECURE_PLATFORM:
          return "SECURE_PLATFORM";
        case ALGORITHM_RC4RANDOM:
          return "RC4RANDOM";
        default:
          throw new AsnException("The Enum value '" + enumValue +
                                 "' is invalid.");
      }
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  /**
   * Set algorithm implementation to use
   *
   * @param algorithm code
   */
  public void setAlgorithm(int algorithm)
  {
    try
    {
      this.generator.setAlgorithm(algorithm);
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  /**
   * Set algorithm implementation to use
   *
   * @param value algorithm name
   */
  public void setAlgorithmName(String value)
  {
    try
    {
      // Names match case-insensitively. Null or an unknown name throws an AsnRuntimeException.
      if (value == null)
      {
        throw new AsnException("The Enum string value can't be null.");
      }
      if (value.equalsIgnoreCase("ISAAC"))
      {
        this.setAlgorithm(this.ALGORITHM_ISAAC);
      }
      else if (value.equalsIgnoreCase("MSCRYPTO_API"))
      {
        this.setAlgorithm(this.ALGORITHM_MSCRYPTO_API);
      }
      else if (value.equalsIgnoreCase("PLATFORM"))
      {
        this.setAlgorithm(this.ALGORITHM_PLATFORM);
      }
      else if (value.equalsIgnoreCase("SECURE_PLATFORM"))
      {
        this.setAlgorithm(this.ALGORITHM_SECURE_PLATFORM);
      }
      else if (value.equalsIgnoreCase("RC4RANDOM"))
      {
        this.setAlgorithm(this.ALGORITHM_RC4RANDOM);
      }
      else
      {
        throw new AsnException("The Enum string value '" + value + "' is invalid.");
      }
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  /**
   * Get reseed count
   *
   * @return integer
   */
  public int getReseedCount()
  {
    return this.generator.getReseedCount();
  }

  /**
   * Set reseed count
   *
   * @param count reseed count
   */
  public void setReseedCount(int count)
  {
    try
    {
      this.generator.setReseedCount(count);
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  /**
   * Get seed length
   *
   * @return integer
   */
  public int getSeedLength()
  {
    return this.generator.getSeedLength();
  }

  /**
   * Set seed length
   *
   * @param length seed length
   */
  public void setSeedLength(int length)
  {
    try
    {
      this.generator.setSeedLength(length);
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  /**
   * Get seed
   *
   * @return byte array
   */
  public byte[] getSeed()
  {
    return this.generator.getSeed();
  }

  /**
   * Get counter
   *
   * @return int
   */
  public int getCounter()
  {
    return this.generator.getCounter();
  }

  /**
   * Set counter
   *
   * @param counter counter value
   */
  public void setCounter(int counter)
  {
    try
    {
      this.generator.setCounter(counter);
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  /**
   * Get count
   *
   * @return int
   */
  public int getCount()
  {
    return this.generator.getCount();
  }

  /**
   * Get engine state
   *
   * @return byte[]
   */
  public byte[] getState()
  {
    return this.generator.getState();
  }

  /**
   * Set seed
   *
   * @param seed seed bytes; copied
   */
  public void setSeed(byte[] seed)
  {
    try
    {
      // The seed is copied, so later changes to the caller's array do not reach the engine. Null
      // is passed through.
      this.generator.setSeed((seed != null ? seed.clone() : null));
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  /**
   * Set seed from byte array subset
   *
   * @param buf source bytes
   * @param offset start offset
   * @param length number of bytes
   */
  public void setSeed(byte[] buf, int offset, int length)
  {
    try
    {
      this.generator.setSeed(CodecUtil.subBytes(buf, offset, length));
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  /**
   * Set seed from string
   *
   * @param s seed string
   */
  public void setSeedString(String s)
  {
    try
    {
      // The string is encoded with the engine's own seed charset.
      this.generator.setSeed(CodecUtil.encodeString(s, this.generator.getSeedCharset()));
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  /**
   * Generate a pseudorandom string
   *
   * @param type the character type to use
   * @return String
   */
  public String nextString(String type)
  {
    try
    {
      return this.generator.nextString(type);
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  public void reseed()
  {
    try
    {
      this.generator.reseed();
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  public void nextBytes()
  {
    try
    {
      this.generator.nextBytes();
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  public void nextInts()
  {
    try
    {
      this.generator.nextInts();
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  public void close()
  {
    try
    {
      if (this.generator != null)
      {
        this.generator.close();
      }
    }
    catch (AsnException ex)
    {
      throw new AsnRuntimeException(ex);
    }
  }

  /**
   * Status events from the engine are forwarded to the listener. They are dropped while no
   * listener is set.
   */
  public void reportStatus(int eventType, String data)
  {
	  if (listener != null)
		  listener.report(eventType, data);
  }

}
