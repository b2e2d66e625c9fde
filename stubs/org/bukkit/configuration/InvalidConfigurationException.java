// Stand-in for the Paper server API (not the real one): a settings file that is not valid YAML.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
	public InvalidConfigurationException(String message) {
		super(message);
	}
}
