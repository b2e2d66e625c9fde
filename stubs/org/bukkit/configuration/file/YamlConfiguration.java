// Stand-in for the Paper server API (not the real one): a settings tree read from a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

public class YamlConfiguration extends FileConfiguration {
	public YamlConfiguration(Map<String, Object> root) {
		super(root);
	}

	/** A missing file gives an empty configuration; unreadable or invalid YAML throws. */
	public static YamlConfiguration loadConfiguration(File file) {
		try {
			return new YamlConfiguration(parse(file.exists() ? Files.readString(file.toPath()) : ""));
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}
}
