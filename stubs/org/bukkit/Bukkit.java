// Stand-in for the Paper server API (not the real one): hands each call to the running StandInServer.
package org.bukkit;

import java.util.Collection;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
	private static StandInServer server;

	private Bukkit() {
	}

	/**
	 * Replaces any earlier server without a check in this stub, unlike Bukkit, which throws when a
	 * server is already set.
	 */
	public static void setServer(StandInServer server) {
		Bukkit.server = server;
	}

	public static boolean isPrimaryThread() {
		return server.isPrimaryThread();
	}

	public static BukkitScheduler getScheduler() {
		return server;
	}

	public static Collection<? extends Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	public static Set<OfflinePlayer> getWhitelistedPlayers() {
		return server.getWhitelistedPlayers();
	}

	public static ConsoleCommandSender getConsoleSender() {
		return server.getConsoleSender();
	}

	public static boolean dispatchCommand(CommandSender sender, String commandLine) {
		return server.dispatchCommand(sender, commandLine);
	}
}
