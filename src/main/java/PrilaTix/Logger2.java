/*
 * Callback interface that receives errors, log messages and key/value pairs.
 */
package PrilaTix;

public interface Logger2 {
	public void onError(Exception ex);
	public void onMessage(String logMessage);
	public void onKeyValue(String key, String value);
}
