package PrilaTix;

class TreeNode
{
  public TreeNode(int weight, int symbol)
  {
    // Creates a leaf node, which contains a symbol and a weight.
    this.weight = weight;
    this.symbol = symbol;

    this.left = null;
    this.right = null;
  }

  public TreeNode(TreeNode left, TreeNode right)
  {
    // Creates an internal node, which contains two children and no symbol.
    // Its weight is the sum of the children's weights.
    this.left = left;
    this.right = right;

    // Both children must be non-null.
    this.weight = left.weight + right.weight;
    this.symbol = -1;
  }

  /**
   * Leaves are detected by left alone, so an internal node always needs both children. output must
   * be longer than the largest symbol, and depths above 127 wrap when cast to byte.
   */
  public void writeCodes(byte[] output, int code)
  {
    // Recursively records, for each symbol, the depth of its leaf in the
    // tree (the length of its code).
    if (this.left == null)
    {
      // Leaf node: store the depth reached for this symbol.
      output[this.symbol] = (byte)code;
    }
    else
    {
      // Both children lie one level deeper.
      this.left.writeCodes(output, code + 1);

      this.right.writeCodes(output, code + 1);
    }
  }

  public int weight;
  public int symbol;

  public TreeNode left;
  public TreeNode right;
}
