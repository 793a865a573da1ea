/*
 * Implements the rfind string formatter. It returns the last index of the first parameter within
 * the value, searching backward from an optional start index that is clamped into the valid range,
 * and returns -1 when the text is not found.
 */
package PrilaTix;

/**
 * rfind(substring[,startindex])
 */
public class RfindFunction extends FormatterBase implements Formatter {

  /**
   * Returns the formatter documentation.
   */
  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | rfind(substring[, integer_startindex]) ]' desc='Returns the highest zero-based index at which the substring is found in the attribute value.'><ns prefix='String'         name='http://www.vendor.example/formatters/string' /><input name='substring' desc='The string to search for in the original value.' required='true' /><input name='startindex' desc='The optional index at which to start the search.' /><output desc='The index at which the substring is found.  If the substring is not found, -1 is returned.'/></rsb:info>";
  }

  /**
   * Returns the highest index at which the substring is found in the value.
   */
  @Override
  public String format(String value, String[] params) throws QueryException {
    if (params.length < 1) {
      throw new QueryException(StringUtil.nameOf(this), "You must set at least one parameter.");
    }

    // Without a second parameter, the search starts from the last character. value.length() - 1 is
    // also passed as parseInt's fallback.
    int startIndex = params.length > 1 ? StringUtil.parseInt(params[1], value.length() - 1) : value.length() - 1;
    // Clamping keeps the start within range. For "abcabc" with start 10, the start becomes 5 and
    // rfind of bc gives 4; with start 2 it gives 1. For an empty value, -1 is raised to 0.
    startIndex = Math.min(startIndex, value.length() - 1);
    startIndex = Math.max(startIndex, 0);

    // return the results
    return StringUtil.valueOf(value.lastIndexOf(params[0], startIndex));
  }
}
