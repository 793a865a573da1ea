package PrilaTix;

/** A parameter of a TDS RPC request: its name ("@name", or null when sent by position) and value. */
public class RpcParam {
  public String name;
  public Object value;

  public RpcParam(String name, Object value) {
    this.name = name;
    this.value = value;
  }
}
