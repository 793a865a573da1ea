/*
 * Keeps the statement and result of one named query and hands back its rows. getRows() returns a
 * row list only when the result is a ListResult, and null otherwise. fetchResults() returns those
 * rows only when the requested name equals the query name ignoring case; otherwise it returns a
 * new empty list. close() closes the statement, then the result, and ignores failures from either.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.List;

public class ResultFetcher
{
  private String queryName;
  private Connection2 connection;
  private ResultSet2 statement;
  private ResultSet2 result;
  private AbstractJiraConnection settings;

  public ResultFetcher(AbstractJiraConnection properties, 
    String queryName, Connection2 con)
  {
    this.settings = properties;
    this.queryName = queryName;
    this.connection = con;
  }

  public String getQueryName()
  {
    return queryName;
  }

  public void setResult(ResultSet2 rs)
  {
    this.result = rs;
  }

  public void setStatement(ResultSet2 st)
  {
    this.statement = st;
  }

  public List<ColumnDefinition> getRows()
  {
    List<ColumnDefinition> rows = null;

    if(result instanceof ListResult)
    {
      rows = ((ListResult)result).getRowList();
    }

     return rows;
  }

  public List<ColumnDefinition> fetchResults(String varName)
  {
    List<ColumnDefinition> rows = getRows();

    // A blank name, no rows or an empty row list all give an empty list, the same as a name
    // mismatch.
    if(StringUtil.isBlank(varName) ||
      rows == null || rows.size() < 1)
    {
      return new ArrayList<ColumnDefinition>();
    }
    else if(varName != null && !varName.equals(""))
    {
      if(!varName.equalsIgnoreCase(queryName))
      {
        return new ArrayList<ColumnDefinition>();
      }
    }

    int verbosity = settings.getIntProperty("Verbosity", 1);
    String logFile = settings.getLogFilePath();

    // At verbosity 5 or more with a log file set, the last row is logged as name : value pairs
    // joined by " ; ". A QueryException while reading drops the whole log line.
    if(verbosity >= 5 && !StringUtil.isBlank(logFile))
    {
      try
      {
        String block = "";
        ColumnDefinition row = rows.get(rows.size()-1);
        String names[] = row.getNames();

        for(int i=0; i<names.length; i++)
        {
          if(block.length() > 0)
          {
            block += " ; ";
          }

          block += names[i] + " : " + row.getString(names[i], 0);
        }

        settings.logMessage(
          "[LastResults] " + block + "\r\n", 5);
      }
      catch(QueryException ex)
      {        
      }
    }


    return rows;
  }

  public void close()
  {
    if(statement != null)
    {
      try
      {
        statement.close();
      }
      catch(Exception ex)
      {
      }
    }

    if(result != null)
    {
      try
      {
        result.close();
      }
      catch(Exception ex)
      {
      }
    }
  }
}
