package PrilaTix;

/**
 * The source a configuration value was read from.
 */
class ConfigSource {
}
