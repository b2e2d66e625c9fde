/*
 * Runs a Bukkit plugin that links a Discord bot to the server whitelist. On enable it loads
 * config.yml and moves older settings into the per-outcome layout, loads the stored request
 * history, and starts a JDA bot whose message listener watches one configured channel.
 * broadcastOutcome is the public entry for announcing a request result in game; it moves to the
 * server thread and renders a MiniMessage template for each online player. The /dwl command covers
 * status, reload, broadcast previews, history lookup and per-account resets. connectDiscord and
 * disconnectDiscord share the jda and messageListener fields, and every connect first tears down
 * the previous bot.
 */
package dev.smp.discordwhitelist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class DiscordWhitelistPlugin extends JavaPlugin {

    /**
     * matches() tests the whole string, so a name must be 3 to 16 letters, digits or underscores
     * with nothing around it, e.g. "Steve_01" passes and "ab" fails.
     */
    private static final Pattern MINECRAFT_USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    /**
     * Any run of 15 to 22 digits counts as a Discord snowflake; this checks both channel IDs and
     * account IDs for /dwl reset.
     */
    private static final Pattern DISCORD_ID = Pattern.compile("\\d{15,22}");

    private WhitelistState whitelistState;
    /**
     * Null whenever no bot is running, which is how status reports "disconnected" and how
     * disconnectDiscord knows there is nothing to shut down.
     */
    private JDA jda;
    /**
     * Kept alongside jda so a disconnect can clear the listener's pending requests as well as
     * closing the bot.
     */
    private WhitelistMessageListener messageListener;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet, so the reload and migration below
        // always have a file to work from.
        saveDefaultConfig();
        reloadAndMigrateConfig();

        whitelistState = new WhitelistState(this);
        // A failed load is only logged; the bot still connects, and the status and lookup commands
        // report history as unavailable through isLoaded.
        if (!whitelistState.load()) {
            getLogger().severe("Could not load persistent whitelist request data. Discord requests are disabled.");
        }
        connectDiscord();
        getLogger().info("DiscordWhitelist enabled. Use /discordwhitelist status for connection status.");
    }

    @Override
    public void onDisable() {
        disconnectDiscord();
    }

    public WhitelistState getWhitelistState() {
        return whitelistState;
    }

    /**
     * Used by /dwl reload; it rereads config and rebuilds the bot but does not reload the request
     * history.
     */
    public void reloadIntegration() {
        reloadAndMigrateConfig();
        connectDiscord();
    }

    private void reloadAndMigrateConfig() {
        reloadConfig();
        // Migration runs before removal so the legacy values are copied into their new paths
        // before those legacy keys are set to null.
        int migratedSettings = migrateLegacyOutcomeSettings();
        removeMigratedLegacySettings();
        // With copyDefaults on, saveConfig below also writes any default keys the user's file
        // lacks.
        getConfig().options().copyDefaults(true);
        // reloadConfig reads a config.yml that is not valid YAML as empty; saving that would wipe it.
        File configFile = new File(getDataFolder(), "config.yml");
        try {
            if (configFile.exists()) {
                new YamlConfiguration().load(configFile);
            }
            saveConfig();
        } catch (IOException | InvalidConfigurationException exception) {
            getLogger().severe("config.yml could not be read, so it was left as it is: " + exception.getMessage());
        }
        // The count includes every per-outcome copy, so a single legacy key can add up to ten to
        // it.
        if (migratedSettings > 0) {
            getLogger().info("Migrated " + migratedSettings + " existing config value(s) into the per-outcome settings.");
        }
    }

    /**
     * Fills each outcome's new keys from the shared legacy keys, and returns how many keys were
     * set. With ten outcomes and seven keys each plus the broadcast message, at most 71 values can
     * move.
     */
    private int migrateLegacyOutcomeSettings() {
        List<String> outcomes = List.of(
                "success", "already-used", "already-whitelisted", "username-claimed", "invalid-username",
                "account-too-new", "cooldown", "processing", "server-rate-limit", "failed");
        int migrated = 0;

        for (String outcome : outcomes) {
            String root = "discord.outcomes." + outcome + ".";
            migrated += migrateLegacySetting(root + "response.message", "discord.replies." + outcome);

            // Only success and processing kept their own legacy emoji; all other outcomes inherit
            // failure-emoji, e.g. cooldown reads discord.reactions.failure-emoji.
            String legacyEmoji = outcome.equals("success") ? "success-emoji"
                    : outcome.equals("processing") ? "processing-emoji" : "failure-emoji";
            migrated += migrateLegacySetting(root + "reaction.emoji", "discord.reactions." + legacyEmoji);

            // Legacy embeds had only two styles, so every non-success outcome copies the error
            // title, color and image, e.g. account-too-new gets discord.embeds.error-title.
            String style = outcome.equals("success") ? "success" : "error";
            migrated += migrateLegacySetting(root + "embed.title", "discord.embeds." + style + "-title");
            migrated += migrateLegacySetting(root + "embed.color", "discord.embeds." + style + "-color");
            // The footer and thumbnail were shared, so the same legacy value is copied into all
            // ten outcomes.
            migrated += migrateLegacySetting(root + "embed.footer", "discord.embeds.footer");
            migrated += migrateLegacySetting(root + "embed.thumbnail-url", "discord.embeds.thumbnail-url");
            migrated += migrateLegacySetting(root + "embed.image-url", "discord.embeds." + style + "-image-url");
        }

        migrated += migrateLegacySetting("broadcast.outcomes.success.message", "broadcast.message");
        return migrated;
    }

    /**
     * The first argument is where the value goes and the second where it comes from.
     */
    private int migrateLegacySetting(String targetPath, String legacyPath) {
        // Passing true ignores bundled defaults, so an explicitly set new key is never overwritten
        // and a legacy key present only in defaults is never copied.
        if (!getConfig().contains(targetPath, true) && getConfig().contains(legacyPath, true)) {
            getConfig().set(targetPath, getConfig().get(legacyPath));
            return 1;
        }
        return 0;
    }

    /**
     * Setting a path to null deletes it, so these legacy keys are dropped from the saved file
     * after their values were copied.
     */
    private void removeMigratedLegacySettings() {
        List<String> outcomes = List.of(
                "success", "already-used", "already-whitelisted", "username-claimed", "invalid-username",
                "account-too-new", "cooldown", "processing", "server-rate-limit", "failed");
        for (String outcome : outcomes) {
            getConfig().set("discord.replies." + outcome, null);
        }
        for (String reaction : List.of("success-emoji", "failure-emoji", "processing-emoji")) {
            getConfig().set("discord.reactions." + reaction, null);
        }
        for (String style : List.of("success-title", "error-title", "success-color", "error-color", "footer",
                "thumbnail-url", "success-image-url", "error-image-url")) {
            getConfig().set("discord.embeds." + style, null);
        }
        getConfig().set("broadcast.message", null);
    }

    /**
     * Two switches gate the broadcast: the global broadcast.enabled, on unless set false, and the
     * per-outcome enabled flag, which defaults to on only for success.
     */
    public void broadcastOutcome(String outcome, String username, String discordId) {
        if (!getConfig().getBoolean("broadcast.enabled", true)) return;
        String outcomePath = "broadcast.outcomes." + outcome;
        boolean defaultEnabled = outcome.equals("success");
        if (!getConfig().getBoolean(outcomePath + ".enabled", defaultEnabled)) return;

        // Called off the server thread, the method reschedules itself there and returns; the rerun
        // checks the enable flags again, so a reload in between is respected.
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(this, () -> broadcastOutcome(outcome, username, discordId));
            return;
        }

        String messagePath = outcomePath + ".message";
        String template;
        // An explicitly set message wins even when blank; blank then leads to the warning branch,
        // not to the fallback.
        if (getConfig().contains(messagePath, true)) {
            template = getConfig().getString(messagePath, "");
        } else if (outcome.equals("success")) {
            // Compatibility with the previous success-only broadcast section.
            template = getConfig().getString("broadcast.message", "");
        } else {
            template = "";
        }
        // A missing or blank template sends nothing; the warning appears only when logging is
        // explicitly turned on for that outcome.
        if (template != null && !template.isBlank()) {
            broadcastTemplate(template, username, discordId, "outcome " + outcome, outcomeLoggingEnabled(outcome));
        } else if (outcomeLoggingEnabled(outcome)) {
            getLogger().warning("In-game broadcast is enabled for outcome '" + outcome
                    + "', but broadcast.outcomes." + outcome + ".message is empty.");
        }
    }

    /**
     * Sends a sample broadcast to all online players and returns how many got it, 0 on any
     * failure, which onCommand turns into its reply.
     */
    private int broadcastPreview(String username) {
        if (!getConfig().getBoolean("broadcast.enabled", true)) {
            getLogger().warning("Broadcast test not sent because broadcast.enabled is false.");
            return 0;
        }
        // Tries broadcast.test-message first, then the success outcome message, then the older
        // broadcast.message key.
        String template = getConfig().getString("broadcast.test-message", "");
        if (template == null || template.isBlank()) {
            if (getConfig().contains("broadcast.outcomes.success.message", true)) {
                template = getConfig().getString("broadcast.outcomes.success.message", "");
            } else {
                // Compatibility with the previous success-only broadcast section.
                template = getConfig().getString("broadcast.message", "");
            }
        }
        // "0" stands in for the Discord ID, and logging is always on so the admin can read the
        // result in the console.
        return broadcastTemplate(template, username, "0", "broadcast preview", true);
    }

    /**
     * Renders a template for one player name and Discord ID and sends it to every online player,
     * returning the number of recipients or 0 when nobody is online, the template is empty or
     * MiniMessage fails.
     */
    private int broadcastTemplate(String template, String username, String discordId, String context,
            boolean logResult) {
        // Copying the online players into a list keeps the count in the log and the return value
        // equal to the players actually looped over.
        List<Player> recipients = new ArrayList<>(Bukkit.getOnlinePlayers());
        // The online check comes first, so with nobody online an empty template is reported as
        // "nobody is online".
        if (recipients.isEmpty()) {
            if (logResult) getLogger().warning("No online players received the " + context + "; nobody is online.");
            return 0;
        }
        if (template == null || template.isBlank()) {
            if (logResult) getLogger().warning("Could not send the " + context + " because its message is empty.");
            return 0;
        }

        // Removing angle brackets stops a name or ID from opening MiniMessage tags once it is
        // pasted straight into the template text.
        String safeUsername = username.replace("<", "").replace(">", "");
        String safeDiscordId = discordId.replace("<", "").replace(">", "");
        try {
            // Both placeholder styles work: {username} is replaced as text before parsing, while
            // <username> is filled by the unparsed placeholder below. For "<green>{username}
            // joined" and Steve, the parser sees "<green>Steve joined".
            String renderedTemplate = template
                    .replace("{username}", safeUsername)
                    .replace("{discordId}", safeDiscordId);
            // Placeholder.unparsed inserts the value as plain text, so even the tag form cannot
            // inject formatting.
            Component component = MiniMessage.miniMessage().deserialize(
                    renderedTemplate,
                    Placeholder.unparsed("username", safeUsername),
                    Placeholder.unparsed("discordid", safeDiscordId));
            for (Player player : recipients) player.sendMessage(component);
            if (logResult) {
                getLogger().info("Sent " + context + " for " + safeUsername
                        + " to " + recipients.size() + " online player(s).");
            }
            return recipients.size();
        } catch (RuntimeException exception) {
            getLogger().severe("Could not format/send the " + context + ". Check its MiniMessage syntax: "
                    + exception.getMessage());
            return 0;
        }
    }

    private boolean outcomeLoggingEnabled(String outcome) {
        String path = "discord.outcomes." + outcome + ".logging.enabled";
        // The true flag ignores defaults, so logging is on only if config.yml itself sets the flag
        // to true.
        return getConfig().contains(path, true) && getConfig().getBoolean(path, false);
    }

    private void connectDiscord() {
        // Closing any existing bot first keeps a reload from leaving two bots listening on the
        // same channel.
        disconnectDiscord();

        if (!getConfig().getBoolean("discord.enabled", true)) {
            getLogger().info("Discord integration is disabled in config.yml.");
            return;
        }

        String tokenEnv = getConfig().getString("discord.bot-token-env", "DISCORD_BOT_TOKEN");
        // The name of the environment variable comes from config and is trimmed; a blank name
        // skips the environment lookup entirely.
        String token = tokenEnv != null && !tokenEnv.isBlank() ? System.getenv(tokenEnv.trim()) : null;
        // The config token is used only when the environment gives nothing usable, so the
        // environment value takes priority.
        if (token == null || token.isBlank()) token = getConfig().getString("discord.bot-token", "");
        if (token == null || token.isBlank()) {
            getLogger().severe("Discord bot token is missing. Set the configured environment variable or discord.bot-token; bot connection was not started.");
            return;
        }

        String channelId = getConfig().getString("discord.channel-id", "").trim();
        // An invalid channel ID stops here, before any listener or bot is created.
        if (!DISCORD_ID.matcher(channelId).matches()) {
            getLogger().severe("discord.channel-id is missing or invalid. Copy the numeric Discord channel ID into config.yml.");
            return;
        }

        // The listener is bound to this one channel ID; messages elsewhere are its concern, not
        // this class's.
        messageListener = new WhitelistMessageListener(this, channelId);
        try {
            // MESSAGE_CONTENT is a privileged Discord intent; without it the bot receives guild
            // messages with empty text.
            JDABuilder builder = JDABuilder.createDefault(token)
                    .enableIntents(EnumSet.of(GatewayIntent.GUILD_MESSAGES, GatewayIntent.MESSAGE_CONTENT))
                    .setActivity(Activity.playing("whitelist requests"))
                    .addEventListeners(messageListener);
            // Blank addresses keep JDA's own Discord endpoints.
            String apiUrl = getConfig().getString("discord.api-url", "").trim();
            if (!apiUrl.isEmpty()) builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
            String gatewayUrl = getConfig().getString("discord.gateway-url", "").trim();
            if (!gatewayUrl.isEmpty()) {
                // Overriding getGateway is how a custom gateway address reaches JDA; the session
                // controller asks it where to connect.
                builder.setSessionController(new ConcurrentSessionController() {
                    @Override
                    public String getGateway() {
                        return gatewayUrl;
                    }
                });
            }
            // build starts the login in the background and returns before the bot is online, hence
            // the wording of the log line.
            jda = builder.build();
            getLogger().info("Connecting to Discord. The whitelist listener will be active when the bot is online.");
        } catch (RuntimeException exception) {
            jda = null;
            getLogger().severe("Could not start the Discord bot: " + exception.getMessage());
        }
    }

    private void disconnectDiscord() {
        if (jda != null) {
            try {
                // shutdownNow closes the connection without waiting for queued requests to finish.
                jda.shutdownNow();
            } catch (RuntimeException exception) {
                getLogger().warning("Error while closing the Discord connection: " + exception.getMessage());
            }
            jda = null;
        }
        if (messageListener != null) {
            // Pending requests from the old connection are cleared so the next listener starts
            // from nothing.
            messageListener.clearPendingRequests();
            messageListener = null;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path below returns true, so Bukkit never prints the command's usage line from
        // plugin.yml.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendAdminMessage(sender, "Commands: <white>/dwl status</white>, <white>/dwl reload</white>, "
                    + "<white>/dwl broadcast-test username</white>, <white>/dwl lookup username</white>, "
                    + "<white>/dwl reset discord-id</white>");
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                reloadIntegration();
                sendAdminMessage(sender, "Config reloaded. Check the console for Discord connection status.");
            }
            case "status" -> {
                // The JDA status enum name is lowercased for display, e.g. CONNECTED shows as
                // connected.
                String discordStatus = jda == null ? "disconnected" : jda.getStatus().name().toLowerCase(Locale.ROOT);
                String channelId = getConfig().getString("discord.channel-id", "");
                boolean stateReady = whitelistState != null && whitelistState.isLoaded();
                sendAdminMessage(sender, "Discord: <white>" + discordStatus
                        + "</white> | Channel: <white>" + channelId
                        + "</white> | Request history: <white>" + (stateReady ? "ready" : "unavailable")
                        + "</white> | Broadcasts: <white>" + (getConfig().getBoolean("broadcast.enabled", true) ? "on" : "off")
                        + "</white>");
            }
            case "broadcast-test" -> {
                // The name must pass the Minecraft username pattern, which also keeps MiniMessage
                // tags out of the broadcast and the reply.
                if (args.length != 2 || !MINECRAFT_USERNAME.matcher(args[1]).matches()) {
                    sendAdminMessage(sender, "Usage: <white>/dwl broadcast-test username</white>");
                    return true;
                }
                int recipients = broadcastPreview(args[1]);
                if (recipients == 0) {
                    sendAdminMessage(sender, "Broadcast test delivered to no players. Check online players, config, and console.");
                } else {
                    sendAdminMessage(sender, "Broadcast test delivered to <white>" + recipients + "</white> player(s).");
                }
            }
            case "lookup" -> {
                if (args.length != 2 || !MINECRAFT_USERNAME.matcher(args[1]).matches()) {
                    sendAdminMessage(sender, "Usage: <white>/dwl lookup username</white>");
                    return true;
                }
                // Lookups need loaded history; otherwise the state could answer as if no name were
                // claimed.
                if (whitelistState == null || !whitelistState.isLoaded()) {
                    sendAdminMessage(sender, "Request history is unavailable. Check requests.yml and the server console.");
                    return true;
                }
                String owner = whitelistState.getDiscordIdForMinecraftName(args[1]);
                if (owner == null) {
                    sendAdminMessage(sender, "No Discord request is recorded for <white>" + args[1] + "</white>.");
                } else {
                    sendAdminMessage(sender, "<white>" + args[1] + "</white> is claimed by Discord account <white>" + owner + "</white>.");
                }
            }
            case "reset" -> {
                if (args.length != 2 || !DISCORD_ID.matcher(args[1]).matches()) {
                    sendAdminMessage(sender, "Usage: <white>/dwl reset discord-id</white>");
                    return true;
                }
                // A missing state and a failed reset share one reply; the warning log records
                // which sender cleared which account.
                if (whitelistState != null && whitelistState.resetDiscordUser(args[1])) {
                    getLogger().warning(sender.getName() + " reset whitelist request history for Discord account " + args[1] + ".");
                    sendAdminMessage(sender, "Request history cleared for <white>" + args[1]
                            + "</white>. This does not remove Minecraft whitelist entries.");
                } else {
                    sendAdminMessage(sender, "Could not reset request history; check the console and requests.yml.");
                }
            }
            default -> sendAdminMessage(sender, "Unknown command. Use <white>/dwl help</white>.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return matching(args[0], List.of("help", "status", "reload", "broadcast-test", "lookup", "reset"));
        }
        // Only these two subcommands take a player name; suggestions come from the whitelist, and
        // entries with no known name are skipped.
        if (args.length == 2 && (args[0].equalsIgnoreCase("lookup") || args[0].equalsIgnoreCase("broadcast-test"))) {
            List<String> names = new ArrayList<>();
            for (OfflinePlayer player : Bukkit.getWhitelistedPlayers()) {
                if (player.getName() != null) names.add(player.getName());
            }
            return matching(args[1], names);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix filter; an empty input matches every option, so pressing tab on
     * nothing lists them all.
     */
    private List<String> matching(String input, List<String> options) {
        String prefix = input.toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    private void sendAdminMessage(CommandSender sender, String message) {
        // The prefix is configurable and parsed together with the message, so its tags may style
        // or wrap the text that follows.
        String prefix = getConfig().getString("messages.prefix",
                "<dark_gray>[<gradient:#51e3c2:#8b7cff>Whitelist</gradient>]</dark_gray> ");
        sender.sendMessage(MiniMessage.miniMessage().deserialize(prefix + message));
    }
}
