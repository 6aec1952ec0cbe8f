/* Stand-in for the Bukkit API (the host server), not the real library: only what this plug-in calls. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
