// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit.configuration;

/** A configuration file that cannot be read as one. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
