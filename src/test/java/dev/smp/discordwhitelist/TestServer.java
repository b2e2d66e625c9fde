package dev.smp.discordwhitelist;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.DiscordStandIn;
import standin.StandInServer;

/**
 * Starts the stand-in server on a folder, as its console does, optionally beside the Discord
 * stand-in, and waits for what the plug-in does asynchronously.
 */
final class TestServer implements AutoCloseable {
	final StandInServer server;
	final DiscordStandIn discord;
	final File dataFolder;
	private boolean stopped;

	/**
	 * Writes the bundled config.yml with each "old=>new" edit into the data folder, unless a test
	 * wrote its own; with Discord, the bot is pointed at the stand-in and waited for.
	 */
	TestServer(Path folder, boolean withDiscord, String... edits) throws Exception {
		this.dataFolder = folder.resolve("plugins/DiscordWhitelist").toFile();
		this.dataFolder.mkdirs();
		String config;
		try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
			config = new String(bundled.readAllBytes(), StandardCharsets.UTF_8).replace("bot-token-env: DISCORD_BOT_TOKEN", "bot-token-env: ''");
		}
		this.server = new StandInServer(folder.toFile());
		this.discord = withDiscord ? new DiscordStandIn(0, 0, this.server::print) : null;
		if (withDiscord) {
			config = config.replace("bot-token: ''", "bot-token: test-token")
					.replace("channel-id: ''", "channel-id: '" + DiscordStandIn.CHANNEL_ID + "'")
					.replace("role-id: ''", "role-id: '" + DiscordStandIn.ROLE_ID + "'")
					.replace("api-url: ''", "api-url: " + this.discord.apiUrl())
					.replace("gateway-url: ''", "gateway-url: " + this.discord.gatewayUrl());
		}
		for (String edit : edits) {
			String[] parts = edit.split("=>", 2);
			if (!config.contains(parts[0])) {
				fail("config.yml has no " + parts[0]);
			}
			config = config.replace(parts[0], parts[1]);
		}
		File configFile = new File(this.dataFolder, "config.yml");
		if (!configFile.exists()) {
			Files.writeString(configFile.toPath(), config);
		}
		Thread main = new Thread(this.server::run, "Server thread");
		main.setDaemon(true);
		main.start();
		// The plug-in is enabled by the first task, so this returns once it ran.
		console("");
		if (withDiscord) {
			long deadline = System.currentTimeMillis() + 15000L;
			while (!String.join("\n", console("dwl status")).contains("Discord: connected")) {
				if (System.currentTimeMillis() > deadline) {
					fail("The bot did not connect: " + this.server.output());
				}
				Thread.sleep(100L);
			}
		}
	}

	/** Writes a file into the plug-in's data folder under the server folder before the server starts. */
	static File writeDataFile(Path folder, String name, String text) throws IOException {
		File file = folder.resolve("plugins/DiscordWhitelist/" + name).toFile();
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	List<String> console(String line) {
		return this.server.console(line);
	}

	/** Posts as a member and returns the lines printed until one contains the expected text. */
	List<String> post(String userId, String text, String expected) throws InterruptedException {
		int start = this.server.output().size();
		this.discord.post(userId, text);
		return waitFor(start, expected);
	}

	List<String> waitFor(int start, String expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000L;
		while (System.currentTimeMillis() < deadline) {
			List<String> lines = this.server.output();
			List<String> since = lines.subList(start, lines.size());
			if (since.stream().anyMatch(line -> line.contains(expected))) {
				return since;
			}
			Thread.sleep(50L);
		}
		return fail("Nothing printed contains '" + expected + "': " + this.server.output());
	}

	@Override
	public void close() throws InterruptedException, IOException {
		if (!this.stopped) {
			console("stop");
			this.stopped = true;
		}
		if (this.discord != null) {
			this.discord.stop();
		}
	}
}
