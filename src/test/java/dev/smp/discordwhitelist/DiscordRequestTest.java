/*
 * Sends member messages through DiscordStandIn to the plug-in's JDA bot and waits on the server
 * output for its replies, reactions, role grants and broadcasts. TestServer with Discord points
 * the bot at the local REST and gateway addresses and returns once status shows it connected.
 * Config edits then set the cooldown, age limit, rate limit and response mode. Because the bot
 * answers on other threads, each check first notes the output position and then waits with
 * waitFor, or sleeps a fixed time when no answer is expected. User ids are snowflakes, so an id
 * also sets the account's age.
 */
package dev.smp.discordwhitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.dv8tion.jda.api.utils.TimeUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordStandIn;

class DiscordRequestTest {
	/** Old enough accounts; each test uses its own so that cooldowns do not meet. */
	private static final String MEMBER = "100000000000000000";
	private static final String OTHER_MEMBER = "100000000000000001";

	@TempDir
	Path folder;

	private static String text(List<String> lines) {
		return String.join("\n", lines);
	}

	/** Waits for the reply and the failure reaction of a refused request. */
	private static void assertRefused(TestServer test, String userId, String name, String reply) throws Exception {
		// Output size before the post, so only lines printed afterwards are searched.
		int start = test.server.output().size();
		// A refusal is expected as a reply embed titled "Whitelist request" followed by the
		// reaction; waiting for both keeps the reaction line from landing among the next check's
		// lines.
		test.post(userId, name, "reply: [embed Whitelist request #F05A72] " + reply);
		test.waitFor(start, "bot reaction \u274c");
	}

	/** Gives JDA time to answer a request that should get no answer. */
	private static List<String> quietAfterPost(TestServer test, String userId, String text) throws Exception {
		int start = test.server.output().size();
		// The expected text is DiscordStandIn's own "posted:" line, so this returns as soon as the
		// message is sent, whether or not the bot answers.
		test.post(userId, text, "posted: " + text);
		// A bot line that appears more than 700 ms after the post is not seen.
		Thread.sleep(700L);
		List<String> lines = test.server.output();
		return lines.subList(start, lines.size());
	}

	@Test
	void postedNameIsWhitelistedRecordedAnsweredAndAnnounced() throws Exception {
		try (TestServer test = new TestServer(this.folder, true)) {
			test.console("join Alex");
			// The role grant is awaited first; the reaction and reply are then searched for from
			// the start of output.
			List<String> lines = test.post(MEMBER, "Steve", "gave role " + DiscordStandIn.ROLE_ID + " to " + MEMBER);
			String shown = text(test.waitFor(0, "bot reaction \u2705"));
			assertTrue(lines.contains("Added Steve to the whitelist"), lines::toString);
			assertTrue(shown.contains("bot reply: [embed Whitelist approved #45D6A2] Steve is now whitelisted. Welcome!"), shown);
			assertTrue(shown.contains("[to Alex] Steve joined the whitelist through Discord!"), shown);
			// The claim is keyed by the lowercased name.
			assertTrue(Files.readString(new File(test.dataFolder, "requests.yml").toPath()).contains("steve: '" + MEMBER + "'"));
			assertTrue(text(test.console("dwl lookup Steve")).contains("claimed by Discord account " + MEMBER));
		}
	}

	@Test
	void refusalsGetTheirOwnReplies() throws Exception {
		// Records OTHER_MEMBER as already holding Bob, for the already-requested and already-used
		// refusals.
		TestServer.writeDataFile(this.folder, "requests.yml", "completed:\n  discord-users:\n    '" + OTHER_MEMBER
				+ "': [Bob]\n  minecraft-usernames:\n    bob: '" + OTHER_MEMBER + "'\n");
		try (TestServer test = new TestServer(this.folder, true,
				"minimum-discord-account-age-days: 0=>minimum-discord-account-age-days: 30")) {
			test.console("whitelist add Alex");
			// An invalid post still starts MEMBER's cooldown, so the valid name right after it is
			// refused with the default five seconds.
			assertRefused(test, MEMBER, "not a name!", "Post only your Minecraft username");
			assertRefused(test, MEMBER, "Steve", "Please wait 5 seconds before sending another request.");
			// An id built from a time one day (86400000 ms) ago makes an account younger than the
			// 30 days set above.
			String newAccount = Long.toString(TimeUtil.getDiscordTimestamp(System.currentTimeMillis() - 86400000L));
			assertRefused(test, newAccount, "Steve", "Your Discord account must be at least 30 days old");
			// Each refusal after the cooldown one uses a new id, so only the refusal being tested
			// can apply.
			assertRefused(test, "100000000000000002", "Bob", "Bob has already been requested by another Discord account.");
			assertRefused(test, OTHER_MEMBER, "Carl", "You have already used your whitelist request.");
			// Alex was whitelisted as "Alex" and "alex" is still refused, so the whitelist check
			// ignores case.
			assertRefused(test, "100000000000000003", "alex", "alex is already whitelisted.");
			assertFalse(text(test.console("whitelist list")).contains("Steve"));
		}
	}

	@Test
	void waitingTheSecondsOfTheCooldownReplyIsEnough() throws Exception {
		try (TestServer test = new TestServer(this.folder, true, "cooldown-seconds: 5=>cooldown-seconds: 2")) {
			assertRefused(test, MEMBER, "not a name!", "Post only your Minecraft username");
			Thread.sleep(1200L);
			// After 1.2 of the 2 seconds, the reply asks for 1 more second.
			assertRefused(test, MEMBER, "Steve", "Please wait 1 seconds");
			Thread.sleep(1000L);
			// This succeeds 2.2 seconds after the first post, so the cooldown refusal did not
			// restart the timer.
			test.post(MEMBER, "Steve", "Steve is now whitelisted");
		}
	}

	@Test
	void failedSaveCountsNothingAgainstTheUser() throws Exception {
		try (TestServer test = new TestServer(this.folder, true, "cooldown-seconds: 5=>cooldown-seconds: 0")) {
			// A directory at this path is expected to make saving the request history fail.
			File blocker = new File(test.dataFolder, "requests.yml.tmp");
			assertTrue(blocker.mkdir());
			assertRefused(test, MEMBER, "Steve", "Something went wrong while whitelisting Steve.");
			assertTrue(text(test.console("dwl lookup Steve")).contains("No Discord request is recorded"));
			assertTrue(blocker.delete());
			// The same member can then claim a name, so the failed save counted neither a claim
			// nor a cooldown.
			test.post(MEMBER, "Alex", "Alex is now whitelisted");
		}
	}

	@Test
	void secondRequestWhileTheFirstWaitsForTheMainThreadIsProcessing() throws Exception {
		try (TestServer test = new TestServer(this.folder, true, "cooldown-seconds: 5=>cooldown-seconds: 0")) {
			CountDownLatch release = new CountDownLatch(1);
			// This task holds the main server thread until release counts down, so the first
			// request cannot finish.
			test.server.runTask(null, () -> {
				try {
					release.await();
				} catch (InterruptedException exception) {
					Thread.currentThread().interrupt();
				}
			});
			test.post(MEMBER, "Steve", "posted: Steve");
			// The same member's second post, made while the first is still pending, is expected to
			// get the still-processing reply and the hourglass reaction.
			test.post(MEMBER, "Steve", "reply: [embed Whitelist request #F05A72] Your previous request is still being processed.");
			test.waitFor(0, "bot reaction \u23f3");
			// Freeing the main thread lets the first request complete.
			release.countDown();
			test.waitFor(0, "Steve is now whitelisted");
		}
	}

	@Test
	void serverRateLimitNoticeIsSentOnceThenNothing() throws Exception {
		try (TestServer test = new TestServer(this.folder, true,
				"max-channel-requests-per-minute: 60=>max-channel-requests-per-minute: 1")) {
			test.post(MEMBER, "Steve", "Steve is now whitelisted");
			assertRefused(test, OTHER_MEMBER, "Alex", "Too many requests right now.");
			// The third request within the minute gets no bot line at all, so the
			// too-many-requests notice is sent only once.
			assertFalse(text(quietAfterPost(test, "100000000000000002", "Bob")).contains("bot "));
		}
	}

	@Test
	void requestFailsWhenHistoryIsUnavailable() throws Exception {
		File requests = TestServer.writeDataFile(this.folder, "requests.yml", "completed: [unclosed");
		try (TestServer test = new TestServer(this.folder, true)) {
			assertRefused(test, MEMBER, "Steve", "Something went wrong while whitelisting Steve.");
		}
		// Checked after close: the failed request left the invalid history file untouched.
		assertEquals("completed: [unclosed", Files.readString(requests.toPath()));
	}

	@Test
	void responseModeEmbedsAndRoleFollowTheConfig() throws Exception {
		try (TestServer test = new TestServer(this.folder, true, "response-mode: REPLY=>response-mode: CHANNEL",
				"embeds:\n    enabled: true=>embeds:\n    enabled: false", "reply-to-invalid-messages: true=>reply-to-invalid-messages: false",
				"role-id: '" + DiscordStandIn.ROLE_ID + "'=>role-id: ''")) {
			// In CHANNEL mode with embeds off, success is a plain channel message rather than an
			// embed reply.
			test.post(MEMBER, "Steve", "bot channel message: Steve is now whitelisted. Welcome!");
			List<String> invalid = quietAfterPost(test, OTHER_MEMBER, "not a name!");
			assertTrue(text(invalid).contains("bot reaction \u274c"), invalid::toString);
			// With reply-to-invalid-messages off, an invalid post gets the reaction but no
			// message.
			assertFalse(text(invalid).contains("message:"), invalid::toString);
			// An empty role-id means no role is granted.
			assertFalse(text(test.server.output()).contains("gave role"));
		}
	}

	@Test
	void messagesInAnotherGuildAreIgnored() throws Exception {
		// A guild-id other than DiscordStandIn's guild makes the bot ignore the channel's
		// messages.
		try (TestServer test = new TestServer(this.folder, true, "guild-id: ''=>guild-id: '123456789012345678'")) {
			assertFalse(text(quietAfterPost(test, MEMBER, "Steve")).contains("bot "));
		}
	}

	@Test
	void reloadReconnectsAndStopShutsTheBotDown() throws Exception {
		try (TestServer test = new TestServer(this.folder, true)) {
			int start = test.server.output().size();
			test.console("dwl reload");
			// The reload must reconnect the bot, which shows up as a new gateway connection.
			test.waitFor(start, "bot connected to the gateway");
			test.post(MEMBER, "Steve", "Steve is now whitelisted");
			start = test.server.output().size();
			// close sends stop; the later close from try-with-resources skips stop because the
			// stopped flag is set.
			test.close();
			test.waitFor(start, "bot disconnected from the gateway");
		}
	}

	@Test
	void startLogsThatTheBotCouldNotStartWhenTheApiAnswersNothing() throws Exception {
		int closedPort;
		// Taking a free port and closing the socket at once leaves an address where nothing
		// listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Discord is off, but the token, channel and api-url pointing at that port make the bot
		// try to start and fail on its first REST call.
		try (TestServer test = new TestServer(this.folder, false, "bot-token: ''=>bot-token: test-token",
				"channel-id: ''=>channel-id: '" + DiscordStandIn.CHANNEL_ID + "'",
				"api-url: ''=>api-url: http://127.0.0.1:" + closedPort + "/api/")) {
			// The SEVERE line must already be printed when the constructor returns.
			assertTrue(text(test.server.output()).contains("[SEVERE] [DiscordWhitelist] Could not start the Discord bot"), test.server.output()::toString);
			assertTrue(text(test.console("dwl status")).contains("Discord: disconnected"));
		}
	}
}
