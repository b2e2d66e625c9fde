/*
 * Keeps the one-time request history in requests.yml in the plugin data folder, as two indexes:
 * completed.discord-users.<id> lists the names an author completed, and
 * completed.minecraft-usernames.<lower-cased name> maps each name back to the author's id. load
 * reads the file into memory and must succeed before the getters, which read that in-memory data.
 * The two mutators update both indexes, write the file through a temporary copy, and undo their
 * in-memory changes if writing fails.
 */
package dev.smp.discordwhitelist;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class WhitelistState {
	private final DiscordWhitelistPlugin plugin;
	private final File file;
	private YamlConfiguration data;
	/**
	 * True only after the last load succeeded; the mutators change nothing while it is false.
	 */
	private boolean loaded;

	public WhitelistState(DiscordWhitelistPlugin plugin) {
		this.plugin = plugin;
		this.file = new File(plugin.getDataFolder(), "requests.yml");
	}

	public boolean load() {
		try {
			if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
				this.plugin.getLogger().severe("Could not create the plugin data folder.");
				return false;
			}
			// A missing file yields empty history; one that cannot be read or parsed stops loading.
			YamlConfiguration history = new YamlConfiguration();
			if (this.file.exists()) {
				history.load(this.file);
			}
			this.data = history;
			this.loaded = true;
			return true;
		} catch (IOException | InvalidConfigurationException | RuntimeException exception) {
			this.plugin.getLogger().severe("Could not read requests.yml: " + exception.getMessage());
			this.loaded = false;
			return false;
		}
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * Names come back in the case they were recorded with.
	 */
	public List<String> getCompletedNames(String discordId) {
		return this.data.getStringList("completed.discord-users." + discordId);
	}

	public String getDiscordIdForMinecraftName(String username) {
		return this.data.getString("completed.minecraft-usernames." + username.toLowerCase(Locale.ROOT));
	}

	/**
	 * Clears the author's list and only those name entries that still point to this author, so a
	 * name since recorded for another id is left alone.
	 */
	public boolean resetDiscordUser(String discordId) {
		if (!this.loaded) {
			return false;
		}
		String discordPath = "completed.discord-users." + discordId;
		List<String> names = this.data.getStringList(discordPath);
		this.data.set(discordPath, null);
		List<String> clearedNames = new ArrayList<>();
		for (String username : names) {
			String namePath = "completed.minecraft-usernames." + username.toLowerCase(Locale.ROOT);
			if (discordId.equals(this.data.getString(namePath))) {
				this.data.set(namePath, null);
				clearedNames.add(username);
			}
		}
		if (saveAtomically()) {
			return true;
		}
		// Saving failed: restore the in-memory entries that were cleared
		this.data.set(discordPath, names);
		for (String username : clearedNames) {
			this.data.set("completed.minecraft-usernames." + username.toLowerCase(Locale.ROOT), discordId);
		}
		return false;
	}

	public boolean recordSuccessfulWhitelist(String discordId, String username) {
		if (!this.loaded) {
			return false;
		}
		String discordPath = "completed.discord-users." + discordId;
		String namePath = "completed.minecraft-usernames." + username.toLowerCase(Locale.ROOT);
		// Raw previous values, null when absent, are kept so a failed save restores the exact
		// prior state; setting null removes the key again.
		Object previousNames = this.data.get(discordPath);
		Object previousOwner = this.data.get(namePath);
		List<String> completed = this.data.getStringList(discordPath);
		// The same name in the same case is not added twice.
		if (!completed.contains(username)) {
			completed.add(username);
		}
		this.data.set(discordPath, completed);
		this.data.set(namePath, discordId);
		if (saveAtomically()) {
			return true;
		}
		// Saving failed: restore the in-memory entries, as resetDiscordUser does
		this.data.set(discordPath, previousNames);
		this.data.set(namePath, previousOwner);
		return false;
	}

	/**
	 * Writes requests.yml.tmp, then moves it over requests.yml atomically where the file system
	 * allows, so the file is replaced whole. If the atomic move throws, a plain replacing move is
	 * tried, and a failure there returns false.
	 */
	private boolean saveAtomically() {
		try {
			File tempFile = new File(this.plugin.getDataFolder(), "requests.yml.tmp");
			this.data.save(tempFile);
			try {
				Files.move(tempFile.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException atomicMoveUnsupported) {
				Files.move(tempFile.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException exception) {
			this.plugin.getLogger().severe("Could not save whitelist request history: " + exception.getMessage());
			return false;
		}
	}
}
