// Stand-in for the Paper server API (not the real one): the server console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
