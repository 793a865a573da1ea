/*
 * QueryException that records where in a source file parsing failed. The file name is shortened,
 * and the position is the location's offset minus its context's start offset. Both are appended to
 * the message and kept for toHtml.
 */
package PrilaTix;

class SourceLocatedException extends QueryException
{
  String sourceText = "";
  int lineNumber = 0;
  ParserState location;

  public static String describeLocation(ParserState location)
  {
    String s = "";

    if (location != null && location.context != null && location.context.fileName != null)
    {
      // E.g. offset 120 with startOffset 100 gives "Line: 20".
      s = "\n File: " +
          NameUtils.shortName(location.context.fileName) +
          "\n Line: " + (location.offset - location.context.startOffset);
    }

    return s;
  }

  public SourceLocatedException(String code, String message, ParserState location)
  {
    super(code, message, describeLocation(location));

    // With a null location or context, sourceText stays empty and lineNumber stays 0.
    if (location != null && location.context != null)
    {
      this.sourceText = NameUtils.shortName(location.context.fileName);
      this.lineNumber = location.offset - location.context.startOffset;
    }

    this.location = location;
  }

  /**
   * Builds the HTML from the stored file and line values, inserting errorType and message as
   * given.
   */
  public String toHtml(String errorType, String message,
    ParserState location)
  {
    String html = "" +
      "\n<br><b>Code:</b>" + errorType + "<br>";

   html += "\n<br><b>File: </b>" + this.sourceText + "<br>";

   html += "\n<br><b>Line: </b>" + this.lineNumber + "<br>";

   html += "\n<br><b>Message: </b>" + message + "<br>";

    return html;
  }
}
