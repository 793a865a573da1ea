/*
 * Formatter that returns a random 32-hex-digit identifier in 8-4-4-4-12 groups. The hyphens are
 * dropped unless the first argument parses as true. The row data is ignored. All instances draw
 * from one SecureRandom, created on first use.
 */
package PrilaTix;

import java.security.SecureRandom;
import java.util.Random;

public class GuidFormatter extends FormatterBase implements Formatter
{	
  public GuidFormatter () {}

  @Override
  public String getInfo()
  { 
    return 
      "<rsb:info title='[rss:attr | guid([printslashes])]' desc='Returns a new GUID.  If true is specified as a parameter, the slashes will be included.'>"+
        "<ns prefix='Miscellaneous'    name='http://www.formatters.example/formatters/misc' />"+
        "<input name='printslashes' desc='The optional boolean value specifying whether to include slashes in the new GUID.' default='False'/>"+
        "<output desc='The new GUID.'/>"+
      "</rsb:info>";
  }

  @Override
  public String format(String rowData, String[] arguments) throws QueryException
  {
    boolean printSlashes = false;
    // A missing or empty argument list keeps hyphens off. An unparsable flag also falls back to
    // false.
    if (arguments != null && arguments.length > 0) {
      printSlashes = StringUtil.toBoolean(arguments[0], false);
    }
    
    String guid = generateGuid();
    if (printSlashes == false) {
      guid = guid.replaceAll("-","");
    }
    return guid;
  }
  
  private static Random random;
  private static String generateGuid() {
    if (random==null) {
      random = new SecureRandom();
    }
    
    String result = "";
    
    // Eight random 16-bit groups, each left-padded to four hex digits (0xaf becomes "00af"). A
    // hyphen after groups 1 to 4 yields the 8-4-4-4-12 layout.
    for (int i=0; i<8; i++) {
      String hex = Integer.toHexString(random.nextInt(0x10000));
      while (hex.length() < 4) {
        hex = "0" + hex;
      }
      result += hex;
      if (i==1 || i==2 || i==3 || i==4) {
        result += "-";
      }
    }
    
    return result;
  }

}
