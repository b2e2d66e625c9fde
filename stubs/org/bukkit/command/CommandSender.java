// Stand-in for the Paper server API (not the real one): whoever runs a command.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
	void sendMessage(Component message);

	String getName();
}
