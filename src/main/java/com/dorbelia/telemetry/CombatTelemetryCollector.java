/*
 * Builds a rolling per-player history of combat features and tags attack moments in it. onTick
 * runs once per server tick: it updates the TPS estimate and samples each online player into a
 * CombatFrame. Each frame holds deltas against that player's previous sample, kept in a State,
 * plus the distance, angle and speed relative to a resolved target. onDamageByEntity marks or
 * appends an attack frame in the same buffer and then notifies the registered AttackListeners.
 * Per-player State is created lazily by sampling or by attacks, reset on join and dropped on quit.
 * Entity speeds are cached per tick in entitySamples.
 */
package com.dorbelia.telemetry;

import com.dorbelia.data.CombatFrame;
import com.dorbelia.util.MathUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Samples every online player's combat features on each tick: movement, look direction, distance/angle
 * to target, target switches, attack timings, etc. Frames are stored in a bounded per-player buffer.
 */
public class CombatTelemetryCollector implements Listener {

    /**
     * One player's history and the previous-sample values needed for per-tick deltas. The packet
     * fields are volatile because notifyPacketAttack and notifyPacketRotation may be called from
     * outside the tick loop.
     */
    private static class State {
        Deque<CombatFrame> buffer = new ArrayDeque<CombatFrame>();
        // movement / orientation tracking
        Location lastLoc;
        float lastYaw;
        float lastPitch;
        boolean hasLast;
        /**
         * -1 means no attack seen yet; attack intervals are then reported as -1.
         */
        long lastAttackMs = -1;
        /**
         * "none" stands for no target and is never treated as a target switch.
         */
        String lastTargetId = "none";
        /**
         * Starts at and is capped at 100, so "no recent knockback" reads as 100.
         */
        int ticksSinceKnockback = 100;
        double lastVelMag;
        // packet-derived attack time and rotation
        volatile long lastPacketAttackMs = -1;
        volatile float lastPacketYaw;
        volatile float lastPacketPitch;
        volatile boolean hasPacketRot;
        volatile long lastPacketRotMs;
    }

    public interface AttackListener {
        void onAttack(Player attacker, Entity victim, CombatFrame attackFrame);
    }

    private final Plugin plugin;
    private final TpsMonitor tpsMonitor;
    private final int maxBuffer;
    /**
     * Counts onTick calls. It is written into frames as their tick and used by entitySpeed to
     * divide displacement by elapsed ticks.
     */
    private int tickCounter = 0;
    private final Map<UUID, State> states = new ConcurrentHashMap<UUID, State>();
    /**
     * Copy-on-write lets listeners be added while an attack is being dispatched, without breaking
     * the iteration.
     */
    private final List<AttackListener> attackListeners = new CopyOnWriteArrayList<AttackListener>();
    /**
     * Last measured position and speed per target entity, shared by all players so that each
     * entity is measured at most once per tick.
     */
    private final Map<UUID, EntitySample> entitySamples = new ConcurrentHashMap<UUID, EntitySample>();

    /** An entity's position when its speed was last measured, the tick of that and the speed. */
    private static class EntitySample {
        final Location loc;
        final int tick;
        final double speed;

        EntitySample(Location loc, int tick, double speed) {
            this.loc = loc;
            this.tick = tick;
            this.speed = speed;
        }
    }

    public CombatTelemetryCollector(Plugin plugin, TpsMonitor tpsMonitor, int maxBuffer) {
        this.plugin = plugin;
        this.tpsMonitor = tpsMonitor;
        // Any configured size below 32 is raised to 32.
        this.maxBuffer = Math.max(32, maxBuffer);
    }

    public void addAttackListener(AttackListener l) {
        attackListeners.add(l);
    }

    /** Get view of the player's telemetry buffer (oldest -> newest). */
    public Deque<CombatFrame> getBuffer(UUID uuid) {
        State s = states.get(uuid);
        // Returns the live deque itself, not a snapshot. Callers see frames added and dropped by
        // later ticks.
        return s == null ? null : s.buffer;
    }

    public CombatFrame getLastFrame(UUID uuid) {
        State s = states.get(uuid);
        if (s == null || s.buffer.isEmpty()) return null;
        return s.buffer.peekLast();
    }

    public void notifyPacketAttack(UUID uuid) {
        State s = states.get(uuid);
        // Only records the time. onDamageByEntity uses it to time an attack by the packet instead
        // of by the damage event.
        if (s != null) s.lastPacketAttackMs = System.currentTimeMillis();
    }

    /**
     * Feed the latest rotation received from packets.
     */
    public void notifyPacketRotation(UUID uuid, float yaw, float pitch) {
        State s = states.get(uuid);
        if (s == null) return;
        s.lastPacketYaw = yaw;
        s.lastPacketPitch = pitch;
        s.hasPacketRot = true;
        s.lastPacketRotMs = System.currentTimeMillis();
    }

    /** Sample every online player. */
    public void onTick() {
        tickCounter++;
        long nowMs = System.currentTimeMillis();
        tpsMonitor.onTick(nowMs);
        final double tps = tpsMonitor.getTps();

        List<Player> online = new ArrayList<Player>(Bukkit.getOnlinePlayers());
        for (Player p : online) {
            try {
                samplePlayer(p, nowMs, tps);
            } catch (Exception e) {
                // never let one player break the tick loop
                e.printStackTrace();
            }
        }
        // Every 200 ticks the speed cache is emptied. The next entitySpeed call for each entity
        // then has no earlier sample and returns 0 once.
        if (tickCounter % 200 == 0) {
            // trim entity sample cache
            entitySamples.clear();
        }
    }

    /**
     * Builds one frame from the current state and the differences to the previous sample. It
     * appends the frame to the bounded buffer and finally stores this sample's position and angles
     * for the next tick.
     */
    private void samplePlayer(Player p, long nowMs, double tps) {
        UUID uuid = p.getUniqueId();
        State s = states.get(uuid);
        if (s == null) {
            s = new State();
            states.put(uuid, s);
        }

        Location loc = p.getLocation();
        float yaw = loc.getYaw();
        float pitch = loc.getPitch();

        float dYaw = 0f, dPitch = 0f;
        if (s.hasLast) {
            dYaw = MathUtil.angleDiff(s.lastYaw, yaw);
            dPitch = pitch - s.lastPitch;
            // Wraps the pitch difference into the range -180 to 180, matching how angleDiff is
            // used for yaw.
            if (dPitch > 180f) dPitch -= 360f;
            if (dPitch < -180f) dPitch += 360f;
        }

        Vector dir = loc.getDirection();
        double lookX = dir.getX(), lookY = dir.getY(), lookZ = dir.getZ();

        double dx = 0, dy = 0, dz = 0, speed = 0;
        // Movement is measured only within one world. A teleport across worlds, or the first
        // sample, leaves all deltas and the speed at 0.
        if (s.hasLast && s.lastLoc != null && s.lastLoc.getWorld().equals(loc.getWorld())) {
            dx = loc.getX() - s.lastLoc.getX();
            dy = loc.getY() - s.lastLoc.getY();
            dz = loc.getZ() - s.lastLoc.getZ();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            // Horizontal blocks per tick times 20 ticks gives blocks per second; moving 0.28
            // blocks in one tick gives 5.6.
            speed = horiz * 20.0;
        }

        Vector vel;
        try {
            vel = p.getVelocity();
        } catch (Exception e) {
            vel = new Vector(0, 0, 0);
        }
        // Full 3D velocity magnitude, also scaled by 20.
        double velMag = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ() + vel.getY() * vel.getY()) * 20.0;

        // knockback detection: big sudden velocity change
        if (s.lastVelMag > 3.0 && velMag - s.lastVelMag > 2.0) {
            s.ticksSinceKnockback = 0;
        } else if (s.ticksSinceKnockback < 100) {
            s.ticksSinceKnockback++;
        }
        s.lastVelMag = velMag;

        // resolve target
        Entity target = resolveTarget(p, s);

        double dist = -1;
        float angle = -1f;
        double targetSpeed = 0;
        if (target != null) {
            Location eye = p.getEyeLocation();
            Location tLoc;
            if (target instanceof Player) {
                tLoc = ((Player) target).getEyeLocation();
            } else {
                // Non-player targets are aimed at their mid-height; players are aimed at their eye
                // location.
                tLoc = target.getLocation().add(0, target.getHeight() * 0.5, 0);
            }
            // Across worlds, dist and angle stay at -1 to mean unknown.
            if (eye.getWorld().equals(tLoc.getWorld())) {
                dist = eye.distance(tLoc);
                Vector to = new Vector(tLoc.getX() - eye.getX(), tLoc.getY() - eye.getY(), tLoc.getZ() - eye.getZ());
                angle = MathUtil.angleBetween(lookX, lookY, lookZ, to.getX(), to.getY(), to.getZ());
            }
            targetSpeed = entitySpeed(target);
        }

        // Difference of the two horizontal speed magnitudes, not a relative velocity vector.
        double relSpeed = Math.abs(speed - targetSpeed);

        // moveVsLook: angle between movement direction and look direction (strafing detection)
        float moveVsLook = 0f;
        // Below 0.3 blocks per second the movement direction is too small to compare, so
        // moveVsLook stays 0.
        if (speed > 0.3) {
            double ml = Math.sqrt(dx * dx + dz * dz);
            if (ml > 1e-9) {
                // look horizontal
                double rad = Math.toRadians(yaw);
                // Horizontal facing vector for the yaw convention in which yaw 0 faces +Z.
                double fx = -Math.sin(rad), fz = Math.cos(rad);
                moveVsLook = MathUtil.angleBetween(dx / ml, 0, dz / ml, fx, 0, fz);
            }
        }

        boolean sprint;
        try {
            sprint = p.isSprinting();
        } catch (Exception e) {
            sprint = false;
        }
        boolean sneak = p.isSneaking();
        boolean onGround;
        try {
            onGround = p.isOnGround();
        } catch (Exception e) {
            // If the ground state cannot be read, the player counts as on ground, which also rules
            // out jumping.
            onGround = true;
        }
        // Airborne with upward velocity above 0.05 counts as a jump.
        boolean jumping = !onGround && vel.getY() > 0.05;

        int nearby = 0;
        try {
            for (Entity e : p.getNearbyEntities(10, 6, 10)) {
                if (e instanceof Player && !e.getUniqueId().equals(uuid)) nearby++;
            }
        } catch (Exception ignored) {
        }

        CombatFrame f = new CombatFrame();
        f.timeMs = nowMs;
        f.tick = tickCounter;
        f.yaw = yaw;
        f.pitch = pitch;
        f.deltaYaw = dYaw;
        f.deltaPitch = dPitch;
        // A sample is taken each tick, so the per-tick delta doubles as angular velocity.
        f.yawVel = dYaw; // one tick
        f.pitchVel = dPitch;
        f.lookX = lookX;
        f.lookY = lookY;
        f.lookZ = lookZ;
        f.distToTarget = dist;
        f.angleToTarget = angle;
        f.attackerSpeed = speed;
        f.attackerDx = dx * 20.0;
        f.attackerDy = dy * 20.0;
        f.attackerDz = dz * 20.0;
        f.targetSpeed = targetSpeed;
        f.relSpeed = relSpeed;
        f.sprint = sprint;
        f.sneak = sneak;
        f.onGround = onGround;
        f.jumping = jumping;
        f.velMag = velMag;
        f.ticksSinceKnockback = Math.min(100, s.ticksSinceKnockback);
        f.targetSwitch = false;
        f.moveVsLook = moveVsLook;
        f.ping = PingUtil.getPing(p);
        f.tps = tps;
        f.nearbyCount = nearby;
        // Attack fields start cleared; onDamageByEntity sets them on this frame if an attack
        // arrives within 120 ms.
        f.isAttack = false;
        f.attackIntervalMs = -1;
        f.targetId = target == null ? "none" : target.getUniqueId().toString();

        // target switch detection
        if (s.hasLast && !f.targetId.equals(s.lastTargetId) && !f.targetId.equals("none") && !s.lastTargetId.equals("none")) {
            f.targetSwitch = true;
        }
        s.lastTargetId = f.targetId;

        s.buffer.addLast(f);
        while (s.buffer.size() > maxBuffer) s.buffer.pollFirst();

        s.lastLoc = loc.clone();
        s.lastYaw = yaw;
        s.lastPitch = pitch;
        s.hasLast = true;
    }

    /**
     * Keeps the previous target while it is alive, in the same world and within a squared distance
     * of 120 (about 10.95 blocks). Otherwise it picks the nearest other player in an 8×5×8 box, or
     * null. The kept target can be a non-player victim set by onDamageByEntity; the fallback only
     * ever picks players.
     */
    private Entity resolveTarget(Player p, State s) {
        // prefer last known target if still valid and close
        if (s.lastTargetId != null && !s.lastTargetId.equals("none")) {
            try {
                UUID id = UUID.fromString(s.lastTargetId);
                Entity e = Bukkit.getEntity(id);
                if (e != null && !e.isDead() && e.getWorld().equals(p.getWorld())
                        && e.getLocation().distanceSquared(p.getLocation()) < 120.0) {
                    return e;
                }
            } catch (Exception ignored) {
            }
        }
        // fall back to nearest player in range
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        try {
            for (Entity e : p.getNearbyEntities(8, 5, 8)) {
                if (!(e instanceof Player) || e.getUniqueId().equals(p.getUniqueId())) continue;
                double d = e.getLocation().distanceSquared(p.getLocation());
                if (d < bestD) {
                    bestD = d;
                    best = e;
                }
            }
        } catch (Exception ignored) {
        }
        return best;
    }

    private double entitySpeed(Entity e) {
        try {
            // Measured once per tick, so every player targeting the entity reads the same speed.
            EntitySample last = entitySamples.get(e.getUniqueId());
            // A second player targeting the same entity in the same tick gets the cached speed.
            // This early return also keeps the divisor below from ever being zero.
            if (last != null && last.tick == tickCounter) return last.speed;
            Location cur = e.getLocation();
            double speed = 0;
            // The displacement since the last measurement is divided by the ticks in between.
            if (last != null && last.loc.getWorld().equals(cur.getWorld())) {
                double dx = cur.getX() - last.loc.getX(), dz = cur.getZ() - last.loc.getZ();
                // Example: moving 3 blocks horizontally since a sample 5 ticks ago gives 3 × 20 /
                // 5 = 12 blocks per second.
                speed = Math.sqrt(dx * dx + dz * dz) * 20.0 / (tickCounter - last.tick);
            }
            // Cloned, so the stored position does not follow the entity's later moves.
            entitySamples.put(e.getUniqueId(), new EntitySample(cur.clone(), tickCounter, speed));
            return speed;
        } catch (Exception ex) {
            return 0;
        }
    }

    // ---------- attack detection ----------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player)) return;
        final Player attacker = (Player) event.getDamager();
        Entity victim = event.getEntity();
        UUID uuid = attacker.getUniqueId();
        State s = states.get(uuid);
        if (s == null) {
            s = new State();
            states.put(uuid, s);
        }

        long now = System.currentTimeMillis();
        // The interval is measured in ms from the previous counted hit, using the event time.
        long interval = (s.lastAttackMs < 0) ? -1 : (now - s.lastAttackMs);
        // use the packet timestamp when a recent one is available
        if (s.lastPacketAttackMs > 0 && (now - s.lastPacketAttackMs) < 250) {
            interval = (s.lastAttackMs < 0) ? -1 : (s.lastPacketAttackMs - s.lastAttackMs);
        }
        s.lastAttackMs = now;

        String targetId = victim.getUniqueId().toString();
        // Unlike the per-tick check, this needs no earlier sample; any change from a real previous
        // target counts.
        boolean switched = !targetId.equals(s.lastTargetId) && !s.lastTargetId.equals("none");
        s.lastTargetId = targetId;

        // attach attack metadata to the latest frame (or create a frame flagged as attack)
        CombatFrame last = s.buffer.peekLast();
        CombatFrame frame;
        // A frame sampled less than 120 ms ago is treated as the attack tick and tagged in place.
        // Otherwise a copy of the latest frame, or a blank frame, is appended with the current
        // time and tick. Either way the listeners receive the newest buffer frame.
        if (last != null && (now - last.timeMs) < 120) {
            last.isAttack = true;
            last.attackIntervalMs = interval;
            last.targetId = targetId;
            if (switched) last.targetSwitch = true;
            frame = last;
        } else {
            // make a quick attack frame using copy of last state
            frame = last == null ? new CombatFrame() : last.copy();
            frame.timeMs = now;
            frame.tick = tickCounter;
            frame.isAttack = true;
            frame.attackIntervalMs = interval;
            frame.targetId = targetId;
            if (switched) frame.targetSwitch = true;
            s.buffer.addLast(frame);
            while (s.buffer.size() > maxBuffer) s.buffer.pollFirst();
        }

        for (AttackListener l : attackListeners) {
            // Each listener is isolated, so one throwing does not stop the others.
            try {
                l.onAttack(attacker, victim, frame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (plugin == null) {
            Bukkit.getLogger().warning("[UAC] plugin ref null");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        final Player p = (Player) event.getEntity();
        final UUID uuid = p.getUniqueId();
        // Runs one tick after the damage. It resets the knockback counter only if it is above 3,
        // so a value of 0 to 3, already set by velocity detection, is kept.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            public void run() {
                State s = states.get(uuid);
                if (s != null && s.ticksSinceKnockback > 3) {
                    s.ticksSinceKnockback = 0;
                }
            }
        }, 1L);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Joining always starts from a fresh State, discarding anything kept under that UUID.
        states.put(e.getPlayer().getUniqueId(), new State());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        states.remove(e.getPlayer().getUniqueId());
    }

    public boolean isSurvivalLike(Player p) {
        GameMode g = p.getGameMode();
        // True only for survival and adventure mode.
        return g == GameMode.SURVIVAL || g == GameMode.ADVENTURE;
    }
}
