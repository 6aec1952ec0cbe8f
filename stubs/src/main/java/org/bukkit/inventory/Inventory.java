/* Stand-in for the Bukkit API (the host server), not the real library: only what this plug-in calls. */
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    void setItem(int slot, ItemStack item);
    void clear();
}
