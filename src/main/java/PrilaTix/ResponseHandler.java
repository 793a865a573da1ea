package PrilaTix;

import java.util.ArrayList;

/** Told of the parameters and of each input row of a response being read. */
public interface ResponseHandler {
  void setParameters(ArrayList<ColumnDefinition> parameters);

  void setInput(ColumnDefinition row);
}
