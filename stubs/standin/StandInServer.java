// Stand-in for the Minecraft (Paper) server, not the real one: it loads the plug-in named by
// plugin.yml, keeps a whitelist and stand-in players, runs one main thread and a console, and
// prints as plain text whatever the console or a player is sent.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements BukkitScheduler {
	private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private final List<String> output = new CopyOnWriteArrayList<>();
	private final Map<String, String> whitelist = new ConcurrentSkipListMap<>();
	private final List<Player> players = new CopyOnWriteArrayList<>();
	private final ConsoleCommandSender console = new Sender("CONSOLE", "");
	private final JavaPlugin plugin;
	private final Set<String> commandLabels = new LinkedHashSet<>();
	private volatile Thread mainThread;
	private volatile boolean running = true;
	/** Set when a Discord stand-in runs beside the server, for the console's discord line. */
	public DiscordStandIn discord;

	/** Loads the plug-in from plugin.yml with data folder plugins/NAME under the server folder; run() enables it. */
	@SuppressWarnings("unchecked")
	public StandInServer(File serverFolder) throws ReflectiveOperationException, IOException {
		Bukkit.setServer(this);
		Map<String, Object> description;
		try (InputStream stream = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
			description = FileConfiguration.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
		}
		((Map<String, Map<String, Object>>) description.get("commands")).forEach((name, command) -> {
			this.commandLabels.add(name);
			if (command.get("aliases") instanceof List<?> aliases) {
				aliases.forEach(alias -> this.commandLabels.add(String.valueOf(alias)));
			}
		});
		String name = (String) description.get("name");
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		this.plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		this.plugin.initialize(logger, new File(serverFolder, "plugins/" + name));
		this.tasks.add(this.plugin::onEnable);
	}

	/** Runs the main thread here until the console says stop. */
	public void run() {
		this.mainThread = Thread.currentThread();
		while (this.running) {
			try {
				this.tasks.take().run();
			} catch (InterruptedException exception) {
				return;
			} catch (RuntimeException | Error exception) {
				print("[SEVERE] A task on the main thread failed: " + exception);
			}
		}
	}

	/** Runs one console line on the main thread and returns what was printed meanwhile. */
	public List<String> console(String line) {
		int start = this.output.size();
		CompletableFuture<Void> done = new CompletableFuture<>();
		this.tasks.add(() -> {
			try {
				handleConsoleLine(line);
			} finally {
				done.complete(null);
			}
		});
		done.join();
		return new ArrayList<>(this.output.subList(start, this.output.size()));
	}

	public List<String> output() {
		return List.copyOf(this.output);
	}

	private void handleConsoleLine(String line) {
		String[] words = line.trim().split("\\s+", 3);
		switch (words[0]) {
			case "" -> {
			}
			case "stop" -> {
				this.plugin.onDisable();
				this.running = false;
			}
			case "join" -> {
				this.players.add(new Sender(words[1], "[to " + words[1] + "] "));
				print(words[1] + " joined the game");
			}
			case "tab" -> {
				String[] typed = line.stripLeading().substring(3).stripLeading().split(" ", -1);
				List<String> completions = this.commandLabels.contains(typed[0].toLowerCase())
						? this.plugin.onTabComplete(this.console, new Command(), typed[0], Arrays.copyOfRange(typed, 1, typed.length))
						: List.of();
				print("Completions: " + String.join(", ", completions));
			}
			case "discord" -> {
				if (this.discord == null || words.length < 3) {
					print("Usage: discord <user-id> <text> (with the Discord stand-in running)");
				} else {
					this.discord.post(words[1], words[2]);
				}
			}
			default -> {
				if (!dispatchCommand(this.console, line)) {
					print("Unknown command. Plug-in commands: " + this.commandLabels + "; also whitelist, join, tab, discord, stop");
				}
			}
		}
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		String label = words[0].toLowerCase();
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		if (this.commandLabels.contains(label)) {
			// Calls onCommand directly with a blank Command and no permission check. In Bukkit, a
			// false return shows the command's usage text; here a false return from the console
			// makes the console print the unknown-command line instead.
			return this.plugin.onCommand(sender, new Command(), label, args);
		}
		if (!label.equals("whitelist")) {
			return false;
		}
		String action = args.length > 0 ? args[0] : "";
		if (action.equals("add") && args.length == 2) {
			this.whitelist.put(args[1].toLowerCase(), args[1]);
			print("Added " + args[1] + " to the whitelist");
		} else if (action.equals("remove") && args.length == 2) {
			this.whitelist.remove(args[1].toLowerCase());
			print("Removed " + args[1] + " from the whitelist");
		} else if (action.equals("list")) {
			print("There are " + this.whitelist.size() + " whitelisted player(s): " + String.join(", ", this.whitelist.values()));
		} else {
			print("Usage: whitelist add|remove <name> or whitelist list");
		}
		return true;
	}

	public boolean isPrimaryThread() {
		return Thread.currentThread() == this.mainThread;
	}

	@Override
	public void runTask(JavaPlugin owner, Runnable task) {
		// The owner is ignored, nothing is returned, and the task just joins the queue that run()
		// drains. In Bukkit, runTask returns a BukkitTask and refuses a plug-in that is not
		// enabled.
		this.tasks.add(task);
	}

	public Collection<? extends Player> getOnlinePlayers() {
		return this.players;
	}

	public Set<OfflinePlayer> getWhitelistedPlayers() {
		Set<OfflinePlayer> whitelisted = new LinkedHashSet<>();
		// Each OfflinePlayer here carries only a name, taken from the lower-cased whitelist key's
		// stored spelling. The Bukkit whitelist keeps players by UUID.
		this.whitelist.values().forEach(name -> whitelisted.add(() -> name));
		return whitelisted;
	}

	public ConsoleCommandSender getConsoleSender() {
		return this.console;
	}

	public void print(String line) {
		this.output.add(line);
		System.out.println(line);
	}

	/** The console: starts the Discord stand-in, then reads commands until stop. */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File("run"));
		server.discord = new DiscordStandIn(8470, 8471, server::print);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					String typed = line;
					server.tasks.add(() -> server.handleConsoleLine(typed));
				}
			} catch (IOException exception) {
				server.print("Console closed: " + exception.getMessage());
			}
			server.tasks.add(() -> server.handleConsoleLine("stop"));
		});
		reader.setDaemon(true);
		reader.start();
		server.run();
		server.discord.stop();
		System.exit(0);
	}

	/** The console or an online player; what it is sent is printed as plain text. */
	private final class Sender implements Player, ConsoleCommandSender {
		private final String name;
		private final String prefix;

		private Sender(String name, String prefix) {
			this.name = name;
			this.prefix = prefix;
		}

		@Override
		public void sendMessage(Component message) {
			// Colours and styles in the message are dropped to plain text, where a Paper client
			// would show them.
			print(this.prefix + PlainTextComponentSerializer.plainText().serialize(message));
		}

		@Override
		public String getName() {
			return this.name;
		}
	}
}
