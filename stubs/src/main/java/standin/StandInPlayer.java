/* Part of the stand-in Minecraft server (not a real server): a player whose state the console sets. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.util.Vector;

/**
 * Stands still where join and tp put it: eyes 1.62 above the feet, 1.8 tall, on the ground, not
 * sprinting or sneaking, with no velocity. Public, so that a reflective getPing lookup can call it.
 */
public class StandInPlayer implements Player {
    final ConsoleServer server;
    final String name;
    final UUID uuid;
    Location location;
    GameMode gameMode = GameMode.SURVIVAL;
    boolean op;
    boolean online = true;
    final StandInInventory crafting = new StandInInventory(5, "Crafting");
    StandInInventory view = crafting;

    StandInPlayer(ConsoleServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.location = location;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public boolean isOnline() { return online; }
    public boolean isDead() { return false; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
    public double getHeight() { return 1.8; }
    public double getWidth() { return 0.6; }
    public Vector getVelocity() { return new Vector(0, 0, 0); }
    public boolean isOnGround() { return true; }
    public boolean isSprinting() { return false; }
    public boolean isSneaking() { return false; }
    public int getPing() { return 0; }
    public GameMode getGameMode() { return gameMode; }
    public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<Entity>();
        for (Player p : server.getOnlinePlayers()) {
            Location l = p.getLocation();
            if (p != this && l.getWorld() == getWorld() && Math.abs(l.getX() - location.getX()) <= x
                    && Math.abs(l.getY() - location.getY()) <= y && Math.abs(l.getZ() - location.getZ()) <= z) out.add(p);
        }
        return out;
    }

    public InventoryView getOpenInventory() { return view; }

    /** Closes what was open first, then prints the new inventory's title and items. */
    public InventoryView openInventory(Inventory inventory) {
        close();
        view = (StandInInventory) inventory;
        server.printInventory(this, view);
        return view;
    }

    void close() {
        if (view == crafting) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view, this));
        view = crafting;
    }
}
