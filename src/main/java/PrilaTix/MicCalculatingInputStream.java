package PrilaTix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that computes a MIC digest over the headers and the data read through it
 */
public class MicCalculatingInputStream extends InputStream
{
  private int hashAlgorithm = 0;
  private int position;
  private int length = 0;
  private boolean finished = false;
  private byte[] buffer = new byte[65536];
  private byte[] digest = null;
  private String directory = "";
  private String mdnOptions = "";
  private String fileName = "";
  private String customData = "";
  private InputStream source = null;
  private MessageDigester digester = null;

  /**
   * Constructor
   *
   * @param source inbound data stream
   * @param headers headers to be prepended to the data stream
   * @param hashAlgorithm hash algorithm
   */
  public MicCalculatingInputStream(InputStream source, String headers, int hashAlgorithm)
  {
    this.source = source;
    this.hashAlgorithm = hashAlgorithm;

    // Make sure we have a valid Digest
    initDigester();

    // Make sure headers have a rule placed after
    if (headers.length() > 0 && !headers.endsWith("\r\n\r\n"))
    {
      if (headers.endsWith("\r\n"))
      {
        headers += "\r\n";
      }
      else
      {
        headers += "\r\n\r\n";
      }
    }
    // Headers are hashed and then served from the buffer ahead of source data. They must encode to
    // at most 65536 bytes, the buffer size.
    byte[] chunk = CodecUtil.stringToBytes(headers);
    updateDigest(chunk);
    System.arraycopy(chunk, 0, this.buffer, 0, chunk.length);
    this.length = chunk.length;
  }

  /**
   * Get digest
   *
   * @return digest bytes, or null before the end of the stream
   */
  public byte[] getDigest()
  {
    return this.digest;
  }

  /**
   * Get digest bytes
   *
   * @return digest bytes
   */
  public byte[] getDigestBytes()
  {
    return (this.digest == null ? null : CodecUtil.convert(this.digest, false));
  }

  @Override
  public int read() throws IOException
  {
    if (this.position >= this.length)
    {
      fillBuffer();
    }
    // A length of zero or less marks end of stream. The digest has been finished by then.
    if (this.length <= 0)
    {
      return -1;
    }
    else
    {
      return this.buffer[this.position++] & 0xff;
    }
  }

  @Override
  public int read(byte[] buffer) throws IOException
  {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] buf, int off, int len) throws IOException
  {
    // Returns -1 only when not even one byte is left. Otherwise it returns the count copied, which
    // is below len when the stream ends first.
    int c = read();
    if (c == -1)
    {
      return -1;
    }
    buf[off] = (byte)c;
    int i = 1;

    while (i < len)
    {
      if (this.position >= this.length)
      {
        fillBuffer();
      }
      if (this.length <= 0)
      {
        break;
      }
      // Copy the larger part of what the buffer holds in one step, instead of byte by byte.
      c = Math.min(len - i, this.length - this.position);
      System.arraycopy(this.buffer, this.position, buf, off + i, c);
      i += c;
      this.position += c;
    }

    return i;
  }

  @Override
  public int available() throws IOException
  {
    return Math.max(this.length - this.position, 0) + this.source.available();
  }

  @Override
  public void close() throws IOException
  {
    this.source.close();
  }

  /**
   * Read more data from source stream into buffer
   *
   * @throws IOException I/O error
   */
  private void fillBuffer() throws IOException
  {
    // Only positive reads are hashed. The first end-of-stream read finishes the digest.
    this.length = this.source.read(this.buffer, 0, this.buffer.length);
    this.position = 0;
    if (this.length <= 0)
    {
      writeVerificationFile();
    }
    else
    {
      updateDigest(this.buffer, 0, this.length);
    }
  }

  /**
   * Initiate the digester
   *
   * @throws AsnException crypto error
   */
  private void initDigester() throws AsnException
  {
    try
    {
      // MD5 is used only when SecurityPolicy allows it. An unknown code, or MD5 when restricted,
      // leaves no digester, so the digest stays null and the MIC string is empty.
      if (hashAlgorithm == 2 && !SecurityPolicy.md5Restricted)
      {
        digester = new MessageDigester("md5");
      }
      if (hashAlgorithm == 1)
      {
        digester = new MessageDigester("sha1");
      }
      if (hashAlgorithm == 4)
      {
        digester = new MessageDigester("sha-256");
      }
      if (hashAlgorithm == 5)
      {
        digester = new MessageDigester("sha-384");
      }
      if (hashAlgorithm == 6)
      {
        digester = new MessageDigester("sha-512");
      }
      if (hashAlgorithm == 3)
      {
        digester = new MessageDigester("sha-224");
      }
      if (digester != null)
      {
        digester.init();
      }
    }
    catch (Exception e)
    {
      throw new AsnException(220, "Unknown crypto error: " + AsnException.messageOf(e));
    }
  }

  /**
   * Update the digester with data
   *
   * @param data data to update digester with
   * @throws AsnException crypto error
   */
  private void updateDigest(byte[] data) throws AsnException
  {
    if (digester != null)
    {
      digester.update(data);
    }
  }

  /**
   * Update the digester with data
   *
   * @param data data to update digester with
   * @param offset offset to start update at
   * @param len number of bytes to update
   * @throws AsnException crypto error
   */
  private void updateDigest(byte[] data, int offset, int len) throws AsnException
  {
    if (digester != null)
    {
      digester.update(data, offset, len);
    }
  }

  /**
   * Finish the digest and, if a directory is set, persist MIC and MDN options to disk
   *
   * @throws AsnException I/O error
   */
  private void writeVerificationFile() throws AsnException
  {
    // The guard makes finish run once, even though every read past the end calls back here.
    if (!this.finished)
    {
      this.finished = true;
      if (this.digester != null)
      {
        this.digest = this.digester.finish();
      }

      // Map MIC/MDN options to XML/file
      if (!this.directory.equals(""))
      {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("<AsyncMDNVerificationData>\n");
        sbuf.append("<OriginalContentMIC>" + getMicString() + "</OriginalContentMIC>\n");
        sbuf.append("<OriginalMDNOptions>" + this.mdnOptions + "</OriginalMDNOptions>\n");
        if (!CodecUtil.isEmpty(customData))
        {
          sbuf.append("<CustomData>" + this.customData + "</CustomData>\n");
        }
        sbuf.append("</AsyncMDNVerificationData>\n");

        // Write to disk
        File f = new File(directory, fileName);
        byte[] d = CodecUtil.stringToBytes(sbuf.toString());
        FileOutputStream out = null;
        try
        {
          out = new FileOutputStream(f);
          out.write(d, 0, d.length);
        }
        catch (IOException ioe)
        {
          // A failed write is raised as error 614. A failure while closing is ignored.
          throw new AsnException(ioe, 614, AsnException.messageOf(ioe));
        }
        finally
        {
          try
          {
            if (out != null)
            {
              out.close();
            }
          }
          catch (IOException ioex)
          {
          }
        }
      }
    }
  }

  /**
   * Get MIC in string form
   *
   * @return string
   */
  public String getMicString()
  {
    // The result has the form "<encoded digest>, <algorithm>\r\n". It is empty until the stream
    // has ended.
    String micText = "";
    if (this.digest != null)
    {
      micText += CodecUtil.encodeMic(getDigestBytes());
      if (this.hashAlgorithm == 2)
      {
        micText += ", md5\r\n";
      }
      else if (this.hashAlgorithm == 1)
      {
        micText += ", sha1\r\n";
      }
      else if (this.hashAlgorithm == 4)
      {
        micText += ", sha-256\r\n";
      }
      else if (this.hashAlgorithm == 5)
      {
        micText += ", sha-384\r\n";
      }
      else if (this.hashAlgorithm == 6)
      {
        micText += ", sha-512\r\n";
      }
      else if (this.hashAlgorithm == 3)
      {
        micText += ", sha-224\r\n";
      }
    }
    return micText;

  }
}
