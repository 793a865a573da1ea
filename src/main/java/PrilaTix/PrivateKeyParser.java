package PrilaTix;

import java.math.BigInteger;

/**
 * PrivateKeyParser; parses encoded private keys
 */
class PrivateKeyParser extends KeyBaseEc
{
  protected PrivateKeyParser() {}

  /**
   * Constructor
   *
   * @param data  - key data
   * @param password - keypair password
   */
  public PrivateKeyParser(byte[] data, String password)
  {
    this.parseKey(data, password, null);
  }

  /**
   * Parse an ASN.1 encoded private key and apply the password.
   *
   * @param data - raw key data
   * @param password - keypair password
   * @param algOid - algorithm identifier; replaced by the one found in the key, if any
   * @throws AsnException if the key cannot be decoded
   */
  protected void parseKey(byte[] data,
                          String password,
                          String algOid)
  {
    AsnWriter ans = new AsnWriter(data);
    AsnWriter ans_s;
    AsnWriter ans_e;

    // Outer sequence
    try
    {
      ans.enterSequence();
      // Version
      ans.skipVersion();   // VERSION
    }
    catch (Exception ex)
    {
      // Indicate likely password failure
      throw new AsnException(280, "Error decoding key: " +
                             "password was incorrect.");
    }
    try
    {
      // Private key
      this.privateValue = new BigInteger(1, ans.readBytes());       // PRIVATE KEY
    }
    catch (Exception ex)
    {
      // Indicate likely password failure
      throw new AsnException(280, "Error decoding key: " +
                             "password was incorrect.");
    }
    // Read the next element, if any
    byte[]  first_value = null;
    if (!ans.isEnd())
    {
      first_value = ans.readBytes();
    }
    if (first_value != null)
    {
      // Constructed context-specific [0] element: parameters, the curve OID
      if ((ans.lastTag() & 0x20) == 0x20 && (ans.lastTag() & 0x0f) == 0x00)
      {
        ans_e = new AsnWriter(first_value);
        algOid = ans_e.readOid();
        this.curve = decodeCurve(algOid);
        // Read ahead so the [1] check below sees the next element. If [0] was last, lastTag still
        // shows [0] and no public key is read.
        if (!ans.isEnd())
        {
          first_value = ans.readBytes();
        }
      }
    }
    if (first_value != null)
    {
      // Constructed context-specific [1] element: public key
      if ((ans.lastTag() & 0x20) == 0x20 && (ans.lastTag() & 0x0f) == 0x01)
      {
        ans_s = new AsnWriter(first_value);
        byte[]  key_data = ans_s.readValue();
        // algOid is the OID from [0] when present. Otherwise it is the caller's value, which is
        // null from the public constructor.
        this.publicPoint = decodePublicPoint(key_data, algOid);
      }
    }
    // The password is applied only after the structure has been fully decoded.
    this.applyPassword(password);
  }
}
