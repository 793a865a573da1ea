/*
 * Callback that receives an item as an index with its string value.
 */
package PrilaTix;

public interface TokenListener {
	 public void onItem(int index, String value);
}
