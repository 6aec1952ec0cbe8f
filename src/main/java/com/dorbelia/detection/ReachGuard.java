package com.dorbelia.detection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.Plugin;

/**
 * Серверный лимит дистанции удара: отменяет урон, если расстояние от глаз
 * атакующего до хитбокса цели превышает допустимое.
 */
public class ReachGuard implements Listener {
	/**
	 * Cancels hits whose distance from the attacker's eyes to the target's hitbox is over the
	 * configured limit, counts them per player, and rate-limits admin alerts.
	 */
	private final Plugin plugin;
	private boolean enabled;
	private double maxDistance;
	private long notifyCooldownMs;

	private final Map<UUID, Integer> reachHits = new ConcurrentHashMap<UUID, Integer>();
	private final Map<UUID, Double> lastDistance = new ConcurrentHashMap<UUID, Double>();
	private final Map<UUID, Long> lastNotify = new ConcurrentHashMap<UUID, Long>();

	public ReachGuard(Plugin plugin) {
		this.plugin = plugin;
		reload();
	}

	/** Перечитать настройки из конфига. */
	public void reload() {
		this.enabled = plugin.getConfig().getBoolean("reach-guard.enabled", true);
		this.maxDistance = plugin.getConfig().getDouble("reach-guard.max-distance", 3.0);
		// Config value is in seconds; stored as milliseconds.
		this.notifyCooldownMs = plugin.getConfig().getLong("reach-guard.notify-cooldown-seconds", 10) * 1000L;
	}

	public boolean isEnabled() { return enabled; }
	public double getMaxDistance() { return maxDistance; }

	public int getReachHits(UUID uuid) {
		Integer i = reachHits.get(uuid);
		return i == null ? 0 : i.intValue();
	}

	/** Последнее сохранённое расстояние (или -1, если ещё не было reach-удара). */
	public double getLastDistance(UUID uuid) {
		Double d = lastDistance.get(uuid);
		return d == null ? -1 : d.doubleValue();
	}

	/**
	 * ignoreCancelled means hits already cancelled by other handlers are neither measured nor
	 * counted.
	 */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onHit(EntityDamageByEntityEvent event) {
		if (!enabled) return;
		if (!(event.getDamager() instanceof Player)) return;
		if (!(event.getEntity() instanceof LivingEntity)) return;
		Player attacker = (Player) event.getDamager();
		// в creative/spectator правила другие, не трогаем
		GameMode gm = attacker.getGameMode();
		if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return;

		LivingEntity victim = (LivingEntity) event.getEntity();
		Location eye, target;
		try {
			eye = attacker.getEyeLocation();
			target = victim.getLocation();
		} catch (Exception e) {
			return;
		}
		// Distance between different worlds is undefined, so such hits are left alone.
		if (eye.getWorld() == null || !eye.getWorld().equals(target.getWorld())) return;
		// Distance from the eyes to the nearest point of the target's box (feet up to its height).
		double half = victim.getWidth() / 2;
		double dx = Math.max(0, Math.abs(eye.getX() - target.getX()) - half);
		double dy = Math.max(0, Math.max(target.getY() - eye.getY(), eye.getY() - target.getY() - victim.getHeight()));
		double dz = Math.max(0, Math.abs(eye.getZ() - target.getZ()) - half);
		double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A distance exactly equal to the limit is allowed.
		if (dist <= maxDistance) return;

		// отменяем этот урон
		event.setCancelled(true);
		UUID uuid = attacker.getUniqueId();
		// Every over-limit hit is counted, even when the alert is suppressed by the cooldown.
		reachHits.put(uuid, getReachHits(uuid) + 1);
		lastDistance.put(uuid, dist);

		long now = System.currentTimeMillis();
		Long last = lastNotify.get(uuid);
		// The cooldown is per attacker, and an alert goes both to uac.admin holders and to the
		// log.
		if (last == null || now - last >= notifyCooldownMs) {
			lastNotify.put(uuid, now);
			String msg = "§6[UAC] §cReach §f" + attacker.getName()
				+ " §7dist=" + String.format("%.2f", dist) + " (лимит " + String.format("%.1f", maxDistance) + ")";
			Bukkit.broadcast(msg, "uac.admin");
			plugin.getLogger().warning("[UAC] Reach cancelled: " + attacker.getName() + " dist=" + String.format("%.2f", dist));
		}
	}
}
