// Stand-in for the Paper server API (not the real one): a player the server knows by name.
package org.bukkit;

public interface OfflinePlayer {
	String getName();
}
