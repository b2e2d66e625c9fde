// Stand-in for the Paper server API (not the real one): a plug-in with its data folder, logger and
// config.yml, whose defaults are the config.yml bundled with it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
	private File dataFolder;
	private Logger logger;
	private FileConfiguration config;

	/** Called by the stand-in server before onEnable. */
	public final void initialize(Logger logger, File dataFolder) {
		this.logger = logger;
		this.dataFolder = dataFolder;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		return null;
	}

	public Logger getLogger() {
		return this.logger;
	}

	public File getDataFolder() {
		return this.dataFolder;
	}

	public FileConfiguration getConfig() {
		if (this.config == null) {
			reloadConfig();
		}
		return this.config;
	}

	public void reloadConfig() {
		this.config = YamlConfiguration.loadConfiguration(new File(this.dataFolder, "config.yml"));
		try (InputStream bundled = bundledConfig()) {
			this.config.setDefaults(new YamlConfiguration(YamlConfiguration.parse(new String(bundled.readAllBytes(), StandardCharsets.UTF_8))));
		} catch (IOException exception) {
			// Without a bundled config.yml this stub logs an error, while Bukkit's reloadConfig
			// silently leaves defaults unset.
			this.logger.severe("Could not read the bundled config.yml: " + exception.getMessage());
		}
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(this.dataFolder, "config.yml"));
		} catch (IOException exception) {
			this.logger.severe("Could not save config.yml: " + exception.getMessage());
		}
	}

	public void saveDefaultConfig() {
		File file = new File(this.dataFolder, "config.yml");
		if (file.exists()) {
			return;
		}
		try (InputStream bundled = bundledConfig()) {
			this.dataFolder.mkdirs();
			Files.copy(bundled, file.toPath());
		} catch (IOException exception) {
			// A missing bundled config.yml is only logged here, whereas Bukkit's saveResource
			// throws IllegalArgumentException.
			this.logger.severe("Could not save the default config.yml: " + exception.getMessage());
		}
	}

	private InputStream bundledConfig() throws IOException {
		InputStream stream = getClass().getClassLoader().getResourceAsStream("config.yml");
		if (stream == null) {
			throw new IOException("config.yml is not bundled with the plug-in");
		}
		return stream;
	}
}
