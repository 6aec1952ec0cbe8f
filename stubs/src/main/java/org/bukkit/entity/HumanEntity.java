/* Stand-in for the Bukkit API (the host server), not the real library: only what this plug-in calls. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends LivingEntity {
    String getName();
    GameMode getGameMode();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
}
