package PrilaTix;

public class PathCombineFunction extends FormatterBase implements Formatter
{
  /**
   * Returns the formatter description.
   * @return the formatter description as an XML string
   */
  @Override
  public String getInfo()
  {
    return "<rsb:info title='[rss:attr | pathcombine(path)]' " +
            "desc='Combines two path strings.'>" +
            "<ns prefix='Path'" +
            "           name='http://formatters.example/formatters/path' />" +
            "<input name='path' " +
            "desc='The path to be combined with the path represented by the " +
            "attribute value.' required='true'/>" +
            "<output desc='The combined path.' /></rsb:info>";
  }

  /**
   * Combines the attribute value path with the given path.
   * @param value the value
   * @param options the options
   * @return the combined path.
   */
  @Override
  public String format(String value, String[] options)
    throws QueryException
  {
    // At least one option is required. value must be non-null, since it is dereferenced below.
    if (options.length < 1)
    {
      throw new QueryException(StringUtil.nameOf(this),
                               "You must set one parameter.");
    }

    String path = value;
    String filePath = options[0];
    String result = null;

    // An absolute second path replaces the value entirely.
    if (filePath.startsWith("/"))
    {
      return filePath;
    }
    else if (path.startsWith("~"))
    {
      // Segments are applied by hand for "~" paths. For example, "~/a/b/" plus "../c" gives
      // "~/a/c".
      result = this.trimTrailing(path, '/');

      String[] filePathList = filePath.split("/");
      for (int i = 0; i < filePathList.length; i++)
      {
        // ".." drops the last segment unless none remains or the result already ends in "/..". For
        // example, "~" plus "../.." gives "~/../..".
        if (filePathList[i].equals("..") && result.lastIndexOf('/') >= 0 && !result.endsWith("/.."))
        {
          result = result.substring(0, result.lastIndexOf('/'));
        }
        else
        {
          result += "/" + filePathList[i];
        }
      }

      // A trailing slash on the second path is carried over to the result.
      if (filePath.endsWith("/") && !result.endsWith("/"))
        result += "/";
    }
    else
    {
      result = StringUtil.combinePaths(path, filePath);
    }

    return result;
  }

  /**
   * @param value the value
   * @param ch the character to trim
   */
  private String trimTrailing(String value, char ch)
  {
    // Strips every trailing ch, not just one; for example, "a//" becomes "a".
    String result = value;
    
    for (int i = value.length() - 1; i >= 0; i--)
    {
      if (value.charAt(i) == ch)
        result = result.substring(0, result.length() - 1);
      else
        break;
    }

    return result;
  }
}
