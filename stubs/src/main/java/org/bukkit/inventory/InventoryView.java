/* Stand-in for the Bukkit API (the host server), not the real library: only what this plug-in calls. */
package org.bukkit.inventory;

/** What a player has open: the title and the inventory shown on top. */
public interface InventoryView {
    String getTitle();
    Inventory getTopInventory();
}
