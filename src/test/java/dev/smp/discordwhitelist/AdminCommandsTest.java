/*
 * Drives the plug-in's /dwl admin command through the TestServer console without a Discord
 * connection, and checks the printed lines and the files in the data folder. Files that a test
 * writes with writeDataFile before the server starts are read at start-up. Config edits in
 * TestServer's "old=>new" form change the bundled config.yml before it is written. Each console
 * call gives back a list of lines, which text joins so that contains can match across them.
 */
package dev.smp.discordwhitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandsTest {
	/**
	 * JUnit gives each test a new empty directory and deletes it afterwards, so no requests.yml or
	 * config.yml carries over from one test to the next.
	 */
	@TempDir
	Path folder;

	/**
	 * Joining with newlines lets contains find text on any printed line, and lets assertEquals
	 * check that a reply is exactly one line.
	 */
	private static String text(List<String> lines) {
		return String.join("\n", lines);
	}

	@Test
	void helpListsTheCommandsAndAnUnknownSubCommandSaysSo() throws Exception {
		try (TestServer test = new TestServer(this.folder, false)) {
			// The bare command and the long label "discordwhitelist help" are both expected to
			// print the same help list.
			assertTrue(text(test.console("dwl")).contains("/dwl status, /dwl reload, /dwl broadcast-test username"));
			assertTrue(text(test.console("discordwhitelist help")).contains("/dwl reset discord-id"));
			// assertEquals rather than contains, so the answer to an unknown sub-command must be
			// this single line and nothing more.
			assertEquals("[Whitelist] Unknown command. Use /dwl help.", text(test.console("dwl nonsense")));
		}
	}

	@Test
	void startWithoutTokenLeavesTheBotDisconnectedWithHistoryReady() throws Exception {
		try (TestServer test = new TestServer(this.folder, false)) {
			// TestServer blanks bot-token-env, and the bundled bot-token is empty, so start-up
			// must log the missing token instead of connecting.
			assertTrue(text(test.server.output()).contains("Discord bot token is missing"));
			assertTrue(new File(test.dataFolder, "config.yml").isFile());
			// channel-id stays empty without Discord, which leaves nothing between "Channel:" and
			// the bar; history counts as ready even though no requests.yml was written.
			assertEquals("[Whitelist] Discord: disconnected | Channel:  | Request history: ready | Broadcasts: on",
					text(test.console("dwl status")));
		}
	}

	@Test
	void startWithTokenButNoChannelSaysTheChannelIsMissing() throws Exception {
		// The edit supplies a token but leaves channel-id empty, so the log must name the channel
		// setting, not the token.
		try (TestServer test = new TestServer(this.folder, false, "bot-token: ''=>bot-token: some-token")) {
			assertTrue(text(test.server.output()).contains("discord.channel-id is missing or invalid"));
		}
	}

	@Test
	void historyIsUnavailableWhenRequestsFileIsNotYaml() throws Exception {
		// An unclosed flow sequence makes the file invalid YAML; it must exist before start
		// because TestServer writes only config.yml.
		TestServer.writeDataFile(this.folder, "requests.yml", "completed: [unclosed");
		try (TestServer test = new TestServer(this.folder, false)) {
			assertTrue(text(test.console("dwl status")).contains("Request history: unavailable"));
			assertTrue(text(test.console("dwl lookup Steve")).contains("Request history is unavailable"));
		}
	}

	@Test
	void lookupFindsTheClaimAndResetClearsItButNotTheWhitelist() throws Exception {
		// A claim is stored both ways: discord-users maps an id to its list of names, and
		// minecraft-usernames maps the lowercased name back to the id.
		File requests = TestServer.writeDataFile(this.folder, "requests.yml", """
				completed:
				  discord-users:
				    '123456789012345678': [Steve]
				  minecraft-usernames:
				    steve: '123456789012345678'
				""");
		try (TestServer test = new TestServer(this.folder, false)) {
			// Whitelisting Steve on the server lets the last check show that reset clears the
			// claim but leaves the whitelist alone.
			test.console("whitelist add Steve");
			assertTrue(text(test.console("dwl lookup St!ve")).contains("Usage: /dwl lookup username"));
			assertTrue(text(test.console("dwl lookup Alex")).contains("No Discord request is recorded for Alex."));
			assertTrue(text(test.console("dwl lookup steve")).contains("steve is claimed by Discord account 123456789012345678."));
			// A five-digit id gets the usage text, while the 18-digit id below is accepted.
			assertTrue(text(test.console("dwl reset 12345")).contains("Usage: /dwl reset discord-id"));
			assertTrue(text(test.console("dwl reset 123456789012345678")).contains("Request history cleared for 123456789012345678."));
			assertTrue(text(test.console("dwl lookup Steve")).contains("No Discord request is recorded"));
			// Reset must rewrite requests.yml on disk, not just forget the claim in memory.
			assertFalse(Files.readString(requests.toPath()).contains("Steve"));
			assertTrue(text(test.console("whitelist list")).contains(": Steve"));
		}
	}

	@Test
	void broadcastTestReachesOnlinePlayers() throws Exception {
		try (TestServer test = new TestServer(this.folder, false)) {
			// A name with angle brackets gets the usage text and no broadcast.
			assertTrue(text(test.console("dwl broadcast-test <red>")).contains("Usage: /dwl broadcast-test username"));
			assertTrue(text(test.console("dwl broadcast-test Steve")).contains("delivered to no players"));
			// "join" is a TestServer console command that brings Alex online; a message to that
			// player prints as "[to Alex] ...".
			test.console("join Alex");
			List<String> lines = test.console("dwl broadcast-test Steve");
			// lines::toString builds the failure message only when needed, showing every printed
			// line.
			assertTrue(lines.contains("[to Alex] Steve joined the whitelist through Discord! (test)"), lines::toString);
			assertTrue(text(lines).contains("Broadcast test delivered to 1 player(s)."));
		}
	}

	@Test
	void reloadRereadsTheConfig() throws Exception {
		try (TestServer test = new TestServer(this.folder, false)) {
			File config = new File(test.dataFolder, "config.yml");
			// Turns broadcasts off and adds a legacy broadcast.message; the replace works only
			// while the bundled file has exactly this two-line block.
			Files.writeString(config.toPath(), Files.readString(config.toPath()).replace(
					"broadcast:\n  enabled: true", "broadcast:\n  enabled: false\n  message: legacy"));
			assertTrue(text(test.console("dwl reload")).contains("Config reloaded."));
			assertTrue(text(test.console("dwl status")).contains("Broadcasts: off"));
			// The reload is expected to migrate the legacy key away and save config.yml again.
			assertFalse(Files.readString(config.toPath()).contains("legacy"));
			// A tab in the indentation makes the YAML invalid; after the reload the file must stay
			// exactly as written.
			Files.writeString(config.toPath(), "discord:\n\tchannel-id: '1'\n");
			test.console("dwl reload");
			assertEquals("discord:\n\tchannel-id: '1'\n", Files.readString(config.toPath()));
		}
	}

	@Test
	void tabCompletesSubCommandsThenWhitelistedNames() throws Exception {
		try (TestServer test = new TestServer(this.folder, false)) {
			test.console("whitelist add Steve");
			test.console("whitelist add Stella");
			test.console("whitelist add Bob");
			// "tab" prints the completions joined by ", "; an empty argument gives all six
			// sub-commands in this order.
			assertEquals(List.of("Completions: help, status, reload, broadcast-test, lookup, reset"), test.console("tab dwl "));
			// Sub-commands match by prefix, ignoring case, so "RE" gives reload and reset.
			assertEquals(List.of("Completions: reload, reset"), test.console("tab dwl RE"));
			// After lookup, whitelisted names are offered sorted and matched by prefix ignoring
			// case: "st" gives Stella and Steve but not Bob.
			assertEquals(List.of("Completions: Stella, Steve"), test.console("tab dwl lookup st"));
			assertEquals(List.of("Completions: Bob, Stella, Steve"), test.console("tab dwl broadcast-test "));
			// reset takes a Discord id, so it offers no names.
			assertEquals(List.of("Completions: "), test.console("tab dwl reset "));
		}
	}

	@Test
	void legacyConfigIsMigratedAtStart() throws Exception {
		File config = TestServer.writeDataFile(this.folder, "config.yml", """
				discord:
				  replies:
				    cooldown: 'Old wait {seconds}'
				    success: Old success
				  reactions:
				    failure-emoji: 'X'
				  embeds:
				    error-title: Old error
				  outcomes:
				    success:
				      response:
				        message: Explicit success
				broadcast:
				  message: '<yellow>Old broadcast <username>'
				""");
		try (TestServer test = new TestServer(this.folder, false)) {
			// The migration count is the plug-in's own and is checked exactly.
			assertTrue(text(test.server.output()).contains("Migrated 19 existing config value(s)"));
		}
		// Read after the server has closed, so this sees what the plug-in saved.
		YamlConfiguration saved = YamlConfiguration.loadConfiguration(config);
		assertEquals("Old wait {seconds}", saved.getString("discord.outcomes.cooldown.response.message"));
		// A value already under outcomes wins over the legacy success reply.
		assertEquals("Explicit success", saved.getString("discord.outcomes.success.response.message"));
		assertEquals("X", saved.getString("discord.outcomes.failed.reaction.emoji"));
		// Passing true ignores defaults, so this checks the file only: the failure emoji is
		// written to the failed outcome alone.
		assertFalse(saved.contains("discord.outcomes.processing.reaction.emoji", true));
		assertEquals("Old error", saved.getString("discord.outcomes.already-used.embed.title"));
		assertEquals("<yellow>Old broadcast <username>", saved.getString("broadcast.outcomes.success.message"));
		for (String legacy : List.of("discord.replies.cooldown", "discord.reactions.failure-emoji", "discord.embeds.error-title", "broadcast.message")) {
			assertFalse(saved.contains(legacy, true), legacy);
		}
	}
}
