// Stand-in for the Paper server API (not the real one): the plug-in command being run.
package org.bukkit.command;

public class Command {
}
