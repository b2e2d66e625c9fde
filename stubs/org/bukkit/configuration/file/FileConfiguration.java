// Stand-in for the Paper server API (not the real one): a YAML settings tree addressed by dotted
// paths, with an optional defaults layer.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> root;
	private FileConfiguration defaults;
	private boolean copyDefaults;

	protected FileConfiguration(Map<String, Object> root) {
		this.root = root;
	}

	/** Reads YAML text into a tree whose keys are all strings; invalid YAML throws. */
	public static Map<String, Object> parse(String yaml) {
		Object loaded = new Yaml().load(yaml);
		if (loaded != null && !(loaded instanceof Map)) {
			throw new IllegalArgumentException("top level is not a mapping");
		}
		return toTree((Map<?, ?>) loaded);
	}

	private static Map<String, Object> toTree(Map<?, ?> map) {
		Map<String, Object> tree = new LinkedHashMap<>();
		if (map != null) {
			map.forEach((key, value) -> tree.put(String.valueOf(key), value instanceof Map<?, ?> child ? toTree(child) : value));
		}
		return tree;
	}

	/** Replaces the tree with the file's; the tree is kept when the file is unreadable or invalid. */
	public void load(File file) throws IOException, InvalidConfigurationException {
		String yaml = Files.readString(file.toPath());
		try {
			Map<String, Object> loaded = parse(yaml);
			this.root.clear();
			this.root.putAll(loaded);
		} catch (RuntimeException exception) {
			throw new InvalidConfigurationException(exception.getMessage());
		}
	}

	public void setDefaults(FileConfiguration defaults) {
		this.defaults = defaults;
	}

	public Options options() {
		return new Options();
	}

	public final class Options {
		public Options copyDefaults(boolean value) {
			FileConfiguration.this.copyDefaults = value;
			return this;
		}
	}

	public boolean contains(String path, boolean ignoreDefault) {
		return ignoreDefault ? find(this.root, path) != null : get(path) != null;
	}

	public Object get(String path) {
		Object value = find(this.root, path);
		return value == null && this.defaults != null ? this.defaults.get(path) : value;
	}

	private static Object find(Map<String, Object> tree, String path) {
		Object node = tree;
		for (String key : path.split("\\.")) {
			if (!(node instanceof Map<?, ?> map)) {
				return null;
			}
			node = map.get(key);
		}
		return node;
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> section = this.root;
		for (int i = 0; i < keys.length - 1; i++) {
			Object child = section.get(keys[i]);
			if (!(child instanceof Map)) {
				if (value == null) {
					return;
				}
				child = new LinkedHashMap<String, Object>();
				section.put(keys[i], child);
			}
			section = (Map<String, Object>) child;
		}
		if (value == null) {
			section.remove(keys[keys.length - 1]);
		} else {
			section.put(keys[keys.length - 1], value);
		}
	}

	public String getString(String path) {
		return getString(path, null);
	}

	public String getString(String path, String fallback) {
		Object value = get(path);
		// A value that is a section gives the fallback in this stub, while Bukkit returns the
		// section's text.
		return value == null || value instanceof Map ? fallback : value.toString();
	}

	public boolean getBoolean(String path, boolean fallback) {
		return get(path) instanceof Boolean value ? value : fallback;
	}

	public int getInt(String path, int fallback) {
		return get(path) instanceof Number value ? value.intValue() : fallback;
	}

	public long getLong(String path, long fallback) {
		return get(path) instanceof Number value ? value.longValue() : fallback;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (get(path) instanceof List<?> values) {
			// Every element becomes text here, maps and lists too, while Bukkit keeps only strings
			// and primitive wrappers.
			values.forEach(value -> list.add(String.valueOf(value)));
		}
		return list;
	}

	/** Writes the tree, with the defaults it lacks when copyDefaults is on. */
	public void save(File file) throws IOException {
		Map<String, Object> written = this.root;
		if (this.copyDefaults && this.defaults != null) {
			written = toTree(this.defaults.root);
			merge(written, this.root);
		}
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		// This stub does not create missing parent folders, whereas Bukkit's save creates them
		// first.
		Files.writeString(file.toPath(), new Yaml(options).dump(written));
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> target, Map<String, Object> source) {
		source.forEach((key, value) -> {
			if (value instanceof Map && target.get(key) instanceof Map) {
				merge((Map<String, Object>) target.get(key), (Map<String, Object>) value);
			} else {
				target.put(key, value);
			}
		});
	}
}
