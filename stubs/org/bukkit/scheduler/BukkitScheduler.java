// Stand-in for the Paper server API (not the real one): queues tasks for the main thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
	void runTask(JavaPlugin plugin, Runnable task);
}
