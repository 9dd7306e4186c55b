package de.quavatra.realtime.app.util.configuration;

/**
 * Marker for the classes that Gson fills from the configuration files. Configuration hands
 * objects of this type to Gson as instance creators, so that the customer configuration is parsed
 * into the objects already filled from the default configuration.
 */
public interface ConfigEntity {
}
