/* Stand-in for the Bukkit API (the host server), not the real library: only what this plug-in calls. */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    double getHeight();
    double getWidth();
    Vector getVelocity();
    boolean isOnGround();
    boolean isDead();
    /** Entities inside the box of these half-sizes around this one, itself left out. */
    List<Entity> getNearbyEntities(double x, double y, double z);
}
