package PrilaTix;

/** A result column as TDS describes it: name, TDS type code, length, nullability, precision, scale, key. */
public class TdsColumn {
  public String name;
  public int typeCode;
  public int length;
  public boolean nullable;
  public int precision;
  public int scale;
  public boolean isKey;
}
