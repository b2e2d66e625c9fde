// Stand-in for the Paper server API (not the real one): a settings tree read from a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;

public class YamlConfiguration extends FileConfiguration {
	public YamlConfiguration() {
		super(new LinkedHashMap<>());
	}

	public YamlConfiguration(Map<String, Object> root) {
		super(root);
	}

	/** A missing, unreadable or invalid file gives an empty configuration; the last two are only logged. */
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration configuration = new YamlConfiguration();
		try {
			configuration.load(file);
		} catch (NoSuchFileException missing) {
			// Nothing to read yet.
		} catch (IOException | InvalidConfigurationException exception) {
			Logger.getLogger("Minecraft").severe("Cannot load " + file + ": " + exception.getMessage());
		}
		return configuration;
	}
}
