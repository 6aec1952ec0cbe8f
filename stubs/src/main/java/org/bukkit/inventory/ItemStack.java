/* Stand-in for the Bukkit API (the host server), not the real library: only what this plug-in calls. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** An item; getItemMeta hands out a copy, which setItemMeta stores back. */
public class ItemStack {
    private final Material type;
    private Meta meta = new Meta();

    public ItemStack(Material type, int amount) { this.type = type; }

    public Material getType() { return type; }

    public ItemMeta getItemMeta() {
        Meta copy = new Meta();
        copy.name = meta.name;
        copy.lore = meta.lore == null ? null : new ArrayList<String>(meta.lore);
        copy.owner = meta.owner;
        return copy;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = (Meta) itemMeta;
        return true;
    }

    /** Every item can carry a skull owner here, since the only item the plug-in makes is a head. */
    private static final class Meta implements SkullMeta {
        String name;
        List<String> lore;
        OfflinePlayer owner;

        public String getDisplayName() { return name; }
        public void setDisplayName(String n) { name = n; }
        public List<String> getLore() { return lore; }
        public void setLore(List<String> l) { lore = l; }
        public boolean setOwningPlayer(OfflinePlayer o) { owner = o; return true; }
    }
}
