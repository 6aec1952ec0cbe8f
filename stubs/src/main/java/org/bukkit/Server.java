/* Stand-in for the Bukkit API (the host server), not the real library: only what this plug-in calls. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server also offers worlds and much more, while this stub has only lookups, scheduling,
 * plug-ins, broadcast, console commands and inventories.
 */
public interface Server {
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    Entity getEntity(UUID id);
    Collection<? extends Player> getOnlinePlayers();
    boolean isPrimaryThread();
    int broadcast(String message, String permission);
    Logger getLogger();
    boolean dispatchCommand(CommandSender sender, String line);
    ConsoleCommandSender getConsoleSender();
    Inventory createInventory(InventoryHolder owner, int size, String title);
}
