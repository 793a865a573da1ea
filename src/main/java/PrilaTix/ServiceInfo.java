package PrilaTix;

/**
 * Configuration of a service: where its script lives.
 */
public interface ServiceInfo {
    String getPath();
}
