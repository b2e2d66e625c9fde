/*
 * Turns each message in the configured Discord request channel into a Minecraft whitelist request.
 * On the JDA event thread, onMessageReceived applies a channel-wide sliding-window limit, a
 * per-author cooldown, a username format check and a minimum account age. It then reserves both
 * the author and the lower-cased name in two shared sets under one lock. The rest runs on the
 * server main thread through the Bukkit scheduler: history checks in WhitelistState, the console
 * whitelist command, persistence, and an optional role grant, with the reservations released in a
 * finally block. Every outcome goes through sendResponse, which reacts, broadcasts, logs and
 * replies as configured for that outcome key.
 */
package dev.smp.discordwhitelist;

import java.awt.Color;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.restaction.MessageCreateAction;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class WhitelistMessageListener extends ListenerAdapter {
	/**
	 * Vanilla-style names of 3 to 16 letters, digits or underscores, matched against the whole
	 * trimmed message, so "Steve" passes and "Steve!" or "me" do not.
	 */
	private static final Pattern USERNAME_PATTERN = Pattern.compile("[A-Za-z0-9_]{3,16}");
	private final DiscordWhitelistPlugin plugin;
	private final String requestChannelId;
	/**
	 * Reservations for requests queued on the main thread, keyed by Discord id and by lower-cased
	 * Minecraft name; both sets are changed together under reservationLock.
	 */
	private final Set<String> inFlightDiscordUsers = ConcurrentHashMap.newKeySet();
	private final Set<String> inFlightMinecraftNames = ConcurrentHashMap.newKeySet();
	/**
	 * Last accepted request time per Discord id; 0 means none yet, and this class never removes
	 * entries.
	 */
	private final ConcurrentHashMap<String, AtomicLong> lastRequestAt = new ConcurrentHashMap<>();
	private final Object reservationLock = new Object();
	/**
	 * Arrival times of admitted messages, oldest first, guarded by channelRateLock.
	 */
	private final ArrayDeque<Long> channelRequestTimes = new ArrayDeque<>();
	private final Object channelRateLock = new Object();
	/**
	 * Time of the last server-rate-limit notice; starting at 0 lets the first notice through.
	 */
	private final AtomicLong lastChannelRateNoticeAt = new AtomicLong();

	public WhitelistMessageListener(DiscordWhitelistPlugin plugin, String requestChannelId) {
		this.plugin = plugin;
		this.requestChannelId = requestChannelId;
	}

	@Override
	public void onMessageReceived(MessageReceivedEvent event) {
		// Ignores bots, direct messages and every channel other than the configured one.
		if (event.getAuthor().isBot() || !event.isFromGuild() || !event.getChannel().getId().equals(this.requestChannelId)) {
			return;
		}
		// A blank guild-id accepts any guild that has the channel; otherwise the guild must match
		// as well.
		String requiredGuildId = this.plugin.getConfig().getString("discord.guild-id", "").trim();
		if (!requiredGuildId.isEmpty() && !event.getGuild().getId().equals(requiredGuildId)) {
			return;
		}
		Message message = event.getMessage();
		String username = message.getContentDisplay().trim();
		// The channel limit is checked before the per-user cooldown, so a refused message never
		// sets the author's cooldown, and while notices are throttled it gets no reply or reaction
		// at all.
		if (!admitChannelRequest()) {
			if (shouldSendChannelRateNotice()) {
				sendResponse(message, "server-rate-limit", username, null);
			}
			return;
		}
		String discordId = event.getAuthor().getId();
		// Negative seconds clamp to zero, which turns the cooldown off.
		long cooldownMillis = Math.max(0L, this.plugin.getConfig().getLong("security.cooldown-seconds", 5L)) * 1000L;
		AtomicLong previousRequest = this.lastRequestAt.computeIfAbsent(discordId, ignored -> new AtomicLong());
		long now = System.currentTimeMillis();
		// Only a message that passes the cooldown stores its time, so waiting the seconds in the
		// reply is enough. With 5 s and 1200 ms elapsed, the reply says 4 seconds: (3800 + 999) / 1000.
		long previous = previousRequest.get();
		if (previous > 0L && now - previous < cooldownMillis) {
			// Round the remaining time up to whole seconds
			long remainingSeconds = Math.max(1L, (cooldownMillis - (now - previous) + 999L) / 1000L);
			sendResponse(message, "cooldown", username, Long.toString(remainingSeconds));
			return;
		}
		// Stored before the format and age checks, so a message with an invalid name still starts
		// the author's cooldown.
		previousRequest.set(now);
		if (!USERNAME_PATTERN.matcher(username).matches()) {
			// No username is passed, so {username} in the invalid-username reply becomes empty.
			sendResponse(message, "invalid-username", null, null);
			return;
		}
		long minimumAgeDays = Math.max(0L, this.plugin.getConfig().getLong("security.minimum-discord-account-age-days", 0L));
		// Whole days, rounded down: an account 6 days 23 hours old counts as 6 and fails a 7-day
		// minimum.
		long accountAgeDays = Duration.between(event.getAuthor().getTimeCreated().toInstant(), Instant.now()).toDays();
		if (minimumAgeDays > 0L && accountAgeDays < minimumAgeDays) {
			// The day count travels in the seconds argument, which sendResponse also uses for
			// {days}.
			sendResponse(message, "account-too-new", username, Long.toString(minimumAgeDays));
			return;
		}
		String normalizedName = username.toLowerCase(Locale.ROOT);
		// Checking the author and adding the name happen as one step, so two messages cannot both
		// pass. The name is added first and the author only once that succeeds, so a rejected
		// message leaves no reservation behind.
		synchronized (this.reservationLock) {
			if (this.inFlightDiscordUsers.contains(discordId)) {
				sendResponse(message, "processing", username, null);
				return;
			}
			if (!this.inFlightMinecraftNames.add(normalizedName)) {
				sendResponse(message, "username-claimed", username, null);
				return;
			}
			this.inFlightDiscordUsers.add(discordId);
		}
		// Whitelist changes must run on the server's main thread
		Bukkit.getScheduler().runTask(this.plugin, () -> processWhitelistRequest(message, discordId, username, normalizedName));
	}

	/**
	 * Runs on the main thread. Checks go from cheap rejections to the actual change: loaded
	 * history, per-user quota, name ownership and the current whitelist. After that come the
	 * console command, a re-check that the name really appears, and persistence. The finally block
	 * frees both reservations on every return path and on exceptions.
	 */
	private void processWhitelistRequest(Message message, String discordId, String username, String normalizedName) {
		try {
			WhitelistState state = this.plugin.getWhitelistState();
			if (state == null || !state.isLoaded()) {
				sendResponse(message, "failed", username, null);
				return;
			}
			// Zero or a negative value disables the quota; with 1, an author who already has one
			// completed name gets already-used.
			int maximumRequests = this.plugin.getConfig().getInt("security.whitelists-per-discord-user", 1);
			if (maximumRequests > 0 && state.getCompletedNames(discordId).size() >= maximumRequests) {
				sendResponse(message, "already-used", username, null);
				return;
			}
			String existingOwner = state.getDiscordIdForMinecraftName(username);
			// A name already recorded for this same author is allowed through to the whitelist
			// check.
			if (existingOwner != null && !existingOwner.equals(discordId)) {
				sendResponse(message, "username-claimed", username, null);
				return;
			}
			if (isAlreadyWhitelisted(username)) {
				sendResponse(message, "already-whitelisted", username, null);
				return;
			}
			boolean commandDispatched = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist add " + username);
			// The command's return value alone is not relied on; the whitelist is read again to
			// confirm the name was added.
			if (!commandDispatched || !isAlreadyWhitelisted(username)) {
				this.plugin.getLogger().warning("Whitelist command did not add the requested username: " + username);
				sendResponse(message, "failed", username, null);
				return;
			}
			// If this fails the player stays whitelisted, yet the author is told the request
			// failed and the history lacks the entry.
			if (!state.recordSuccessfulWhitelist(discordId, username)) {
				sendResponse(message, "failed", username, null);
				this.plugin.getLogger().severe("The player was whitelisted, but their one-time request could not be persisted. Check disk permissions and requests.yml.");
				return;
			}
			sendResponse(message, "success", username, null);
			// The role is granted only after the history has been saved.
			assignDiscordRole(message, discordId);
		} finally {
			synchronized (this.reservationLock) {
				this.inFlightDiscordUsers.remove(discordId);
				this.inFlightMinecraftNames.remove(normalizedName);
			}
		}
	}

	/**
	 * Case-insensitive linear scan of the server whitelist; entries whose name is unknown are
	 * skipped.
	 */
	private boolean isAlreadyWhitelisted(String username) {
		for (OfflinePlayer player : Bukkit.getWhitelistedPlayers()) {
			if (player.getName() != null && player.getName().equalsIgnoreCase(username)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The reaction, the plugin broadcast and the optional log line happen even when the text
	 * response is disabled or its template is blank. The seconds argument fills both {seconds} and
	 * {days}.
	 */
	private void sendResponse(Message message, String key, String username, String seconds) {
		String legacyTemplate = this.plugin.getConfig().getString("discord.replies." + key, "");
		// A per-outcome message under discord.outcomes.<key> overrides the older
		// discord.replies.<key> text.
		String template = outcomeString(key, "response.message", legacyTemplate);
		boolean responseEnabled = outcomeBoolean(key, "response.enabled", true);
		// invalid-username can also be silenced by a global switch, on top of its own
		// response.enabled.
		if (key.equals("invalid-username")
				&& !this.plugin.getConfig().getBoolean("discord.reply-to-invalid-messages", true)) {
			responseEnabled = false;
		}
		reactToRequest(message, key);
		this.plugin.broadcastOutcome(key, username == null ? "" : username, message.getAuthor().getId());
		if (outcomeBoolean(key, "logging.enabled", false)) {
			this.plugin.getLogger().info("Whitelist request outcome: " + key + ".");
		}
		if (!responseEnabled || template == null || template.isBlank()) {
			return;
		}
		String response = template.replace("{username}", username == null ? "" : username)
				.replace("{seconds}", seconds == null ? "" : seconds).replace("{days}", seconds == null ? "" : seconds)
				.replace("{discordMention}", "<@" + message.getAuthor().getId() + ">");
		String defaultMode = this.plugin.getConfig().getString("discord.response-mode", "REPLY");
		String configuredMode = outcomeString(key, "response.mode", defaultMode);
		if (configuredMode == null || configuredMode.isBlank()) {
			configuredMode = defaultMode;
		}
		// Mode is case- and space-insensitive, so " both " acts as BOTH and sends a reply and a
		// channel message. NONE sends nothing, and any other value logs a warning and sends
		// nothing.
		String mode = configuredMode.trim().toUpperCase(Locale.ROOT);
		if (mode.equals("REPLY") || mode.equals("BOTH")) {
			// Sending is asynchronous; a failure only logs a warning.
			createResponseAction(message, response, key, true).queue(null,
					error -> this.plugin.getLogger().warning("Could not send Discord reply: " + error.getMessage()));
		}
		if (mode.equals("CHANNEL") || mode.equals("BOTH")) {
			createResponseAction(message, response, key, false).queue(null, error -> this.plugin.getLogger()
					.warning("Could not send Discord channel response: " + error.getMessage()));
		} else if (!mode.equals("REPLY") && !mode.equals("NONE")) {
			this.plugin.getLogger().warning("Invalid response mode for discord.outcomes." + key
					+ ".response.mode; expected REPLY, CHANNEL, BOTH, or NONE.");
		}
	}

	/**
	 * Embeds need both the global switch and the outcome's embed.enabled. The empty
	 * allowed-mentions list and the disabled replied-user ping keep the text, {discordMention}
	 * included, from notifying anyone.
	 */
	private MessageCreateAction createResponseAction(Message message, String response, String key, boolean reply) {
		boolean useEmbeds = this.plugin.getConfig().getBoolean("discord.embeds.enabled", true)
				&& outcomeBoolean(key, "embed.enabled", true);
		MessageCreateAction action = useEmbeds ? reply ? message.replyEmbeds(buildEmbed(response, key))
				: message.getChannel().sendMessageEmbeds(buildEmbed(response, key))
				: reply ? message.reply(response) : message.getChannel().sendMessage(response);
		return action.mentionRepliedUser(false).setAllowedMentions(Collections.emptyList());
	}

	private MessageEmbed buildEmbed(String response, String key) {
		// Only the success key gets the success title, color and image; every other outcome,
		// processing included, uses the error settings.
		boolean success = key.equals("success");
		String legacyStatus = success ? "success" : "error";
		String title = outcomeString(key, "embed.title",
				this.plugin.getConfig().getString("discord.embeds." + legacyStatus + "-title",
						success ? "Whitelist approved" : "Whitelist request"));
		String configuredColor = outcomeString(key, "embed.color", this.plugin.getConfig()
				.getString("discord.embeds." + legacyStatus + "-color", success ? "#45D6A2" : "#F05A72"));
		String footer = outcomeString(key, "embed.footer",
				this.plugin.getConfig().getString("discord.embeds.footer", ""));
		String thumbnail = outcomeString(key, "embed.thumbnail-url",
				this.plugin.getConfig().getString("discord.embeds.thumbnail-url", ""));
		String image = outcomeString(key, "embed.image-url",
				this.plugin.getConfig().getString("discord.embeds." + legacyStatus + "-image-url", ""));
		EmbedBuilder builder = new EmbedBuilder().setDescription(response);
		if (title != null && !title.isBlank()) {
			builder.setTitle(title);
		}
		// A value Color.decode rejects, such as a color name, falls back to the same colors as the
		// default hex strings: #45D6A2 is 69, 214, 162 and #F05A72 is 240, 90, 114.
		try {
			builder.setColor(Color.decode(configuredColor));
		} catch (RuntimeException exception) {
			builder.setColor(success ? new Color(69, 214, 162) : new Color(240, 90, 114));
			this.plugin.getLogger().warning("Invalid Discord embed color for discord.outcomes." + key + ".embed.color.");
		}
		if (footer != null && !footer.isBlank()) {
			builder.setFooter(footer);
		}
		if (isHttpUrl(thumbnail)) {
			builder.setThumbnail(thumbnail);
		}
		if (isHttpUrl(image)) {
			builder.setImage(image);
		}
		return builder.build();
	}

	private boolean isHttpUrl(String value) {
		if (value == null || value.isBlank()) {
			return false;
		}
		try {
			URI uri = URI.create(value);
			return uri.getHost() != null && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()));
		} catch (IllegalArgumentException exception) {
			this.plugin.getLogger().warning("Ignored an invalid Discord embed image URL.");
			return false;
		}
	}

	/**
	 * Reactions need both the global switch and the outcome's reaction.enabled. The emoji category
	 * is success, processing, or failure for every other key. Each category has a built-in
	 * default, which the legacy discord.reactions setting and then the per-outcome emoji can
	 * replace. A blank value skips the reaction.
	 */
	private void reactToRequest(Message message, String key) {
		if (!this.plugin.getConfig().getBoolean("discord.reactions.enabled", true)) {
			return;
		}
		if (!outcomeBoolean(key, "reaction.enabled", true)) {
			return;
		}
		String legacyReactionKey = key.equals("success") ? "success-emoji" : key.equals("processing") ? "processing-emoji" : "failure-emoji";
		String defaultEmoji = legacyReactionKey.equals("success-emoji") ? "\u2705"
				: legacyReactionKey.equals("processing-emoji") ? "\u23f3" : "\u274c";
		String legacyEmoji = this.plugin.getConfig().getString("discord.reactions." + legacyReactionKey, defaultEmoji);
		String formattedEmoji = outcomeString(key, "reaction.emoji", legacyEmoji);
		if (formattedEmoji == null || formattedEmoji.isBlank()) {
			return;
		}
		// Emoji.fromFormatted throws for text it cannot parse; catching it here keeps the rest of
		// the outcome handling going.
		try {
			message.addReaction(Emoji.fromFormatted(formattedEmoji)).queue(ignored -> {
			}, error -> this.plugin.getLogger()
					.warning("Could not react to the Discord request. Check Add Reactions permission."));
		} catch (IllegalArgumentException exception) {
			this.plugin.getLogger().warning("Invalid configured reaction emoji at discord.outcomes." + key + ".reaction.emoji.");
		}
	}

	/**
	 * contains with ignoreDefault true means only values present in the loaded config override the
	 * fallback, never configuration defaults.
	 */
	private boolean outcomeBoolean(String outcome, String setting, boolean fallback) {
		String path = "discord.outcomes." + outcome + "." + setting;
		return this.plugin.getConfig().contains(path, true) ? this.plugin.getConfig().getBoolean(path, fallback)
				: fallback;
	}

	/**
	 * Same explicit-value rule as outcomeBoolean, for text settings.
	 */
	private String outcomeString(String outcome, String setting, String fallback) {
		String path = "discord.outcomes." + outcome + "." + setting;
		return this.plugin.getConfig().contains(path, true) ? this.plugin.getConfig().getString(path, fallback)
				: fallback;
	}

	/**
	 * Zero or a negative limit disables the channel limit. Only admitted messages are timestamped,
	 * so with a limit of 60 the 61st message inside one minute is refused and takes no slot. A
	 * slot opens once the oldest stored time is 60 seconds old.
	 */
	private boolean admitChannelRequest() {
		int maxRequests = this.plugin.getConfig().getInt("security.max-channel-requests-per-minute", 60);
		if (maxRequests <= 0) {
			return true;
		}
		long now = System.currentTimeMillis();
		synchronized (this.channelRateLock) {
			// Sliding one-minute window: drop timestamps older than 60 seconds
			while (!this.channelRequestTimes.isEmpty() && now - this.channelRequestTimes.peekFirst() >= 60000L) {
				this.channelRequestTimes.removeFirst();
			}
			if (this.channelRequestTimes.size() >= maxRequests) {
				return false;
			}
			this.channelRequestTimes.addLast(now);
			return true;
		}
	}

	/**
	 * Only one thread can win the compareAndSet for a given previous value, so concurrent refusals
	 * inside one cooldown produce a single notice. The cooldown is at least one second; with 15 s,
	 * refusals at 0 s and 10 s give one notice, and the next can come at 15 s or later.
	 */
	private boolean shouldSendChannelRateNotice() {
		long noticeCooldown = Math.max(1L,
				this.plugin.getConfig().getLong("security.server-rate-limit-notice-cooldown-seconds", 15L)) * 1000L;
		long now = System.currentTimeMillis();
		long previous = this.lastChannelRateNoticeAt.get();
		return now - previous >= noticeCooldown && this.lastChannelRateNoticeAt.compareAndSet(previous, now);
	}

	private void assignDiscordRole(Message message, String discordId) {
		if (!this.plugin.getConfig().getBoolean("discord.assign-role-on-success", true)) {
			return;
		}
		String roleId = this.plugin.getConfig().getString("discord.role-id", "").trim();
		if (roleId.isEmpty()) {
			return;
		}
		Guild guild = message.getGuild();
		Role role = guild.getRoleById(roleId);
		if (role == null) {
			this.plugin.getLogger()
					.warning("Configured Discord role was not found in the request guild; role assignment skipped.");
			return;
		}
		// A managed role, or one at or above the bot's highest role, only draws a warning; the
		// grant is still attempted and a failure is logged. A bot with no roles gives -1, so every
		// role triggers the warning.
		if (role.isManaged() || role.getPosition() >= guild.getSelfMember().getRoles().stream().mapToInt(Role::getPosition).max().orElse(-1)) {
			this.plugin.getLogger()
					.warning("The configured role may be above the bot's highest role. Check the bot role hierarchy.");
		}
		// User.fromId only wraps the id, so the member need not be cached.
		guild.addRoleToMember(User.fromId(discordId), role).queue(
				ignored -> this.plugin.getLogger().info("Assigned the configured Discord role after a successful whitelist."),
				error -> this.plugin.getLogger()
						.warning("Whitelist succeeded, but Discord role assignment failed. Check Manage Roles and role order."));
	}

	/**
	 * Drops every reservation, so authors and names still being processed can be submitted again.
	 */
	public void clearPendingRequests() {
		this.inFlightDiscordUsers.clear();
		this.inFlightMinecraftNames.clear();
	}
}
