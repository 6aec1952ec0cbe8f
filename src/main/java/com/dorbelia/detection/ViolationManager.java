/*
 * Turns aggregated scores into a per-player violation level that rises on high scores and falls
 * otherwise, alerting admins and running punishment commands at thresholds. handle adds (agg -
 * 0.5) * 2 * addScale when agg meets the flag threshold, caps the result at maxVl, broadcasts a
 * flag at flagAt and calls maybePunish at punishAt; lower scores take decayPerSecond * 0.15 off.
 * decayTick applies a separate, stronger decay to every stored level each time it is called.
 * reload reads all limits from config.
 */
package com.dorbelia.detection;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ViolationManager {
	private final Plugin plugin;
	private double addScale;
	private double decayPerSecond;
	private double decayFactor;
	private double maxVl;
	private double flagAt;
	private double punishAt;
	private boolean punishEnabled;
	private List<String> punishCommands;
	private long punishCooldownMs;

	/**
	 * Levels, last punishment times and last high-score update times, each keyed by player UUID.
	 */
	private final Map<UUID, Double> vl = new ConcurrentHashMap<UUID, Double>();
	private final Map<UUID, Long> lastPunish = new ConcurrentHashMap<UUID, Long>();
	private final Map<UUID, Long> lastUpdate = new ConcurrentHashMap<UUID, Long>();

	public ViolationManager(Plugin plugin) {
		this.plugin = plugin;
		reload();
	}

	public void reload() {
		this.addScale = plugin.getConfig().getDouble("violation.add-scale", 12.0);
		this.decayPerSecond = plugin.getConfig().getDouble("violation.decay-per-second", 4.0);
		this.decayFactor = plugin.getConfig().getDouble("violation.decay-factor", 0.97);
		this.maxVl = plugin.getConfig().getDouble("violation.max-vl", 100.0);
		this.flagAt = plugin.getConfig().getDouble("violation.flag-at", 35.0);
		this.punishAt = plugin.getConfig().getDouble("violation.punish-at", 80.0);
		this.punishEnabled = plugin.getConfig().getBoolean("violation.punish-enabled", false);
		this.punishCommands = plugin.getConfig().getStringList("violation.punish-commands");
		// Config gives seconds; stored as milliseconds, 120 000 by default.
		this.punishCooldownMs = plugin.getConfig().getLong("violation.punish-cooldown-seconds", 120) * 1000L;
	}

	public double getVl(UUID uuid) {
		Double d = vl.get(uuid);
		return d == null ? 0.0 : d.doubleValue();
	}

	public double getMaxVl() { return maxVl; }
	public boolean isPunishEnabled() { return punishEnabled; }

	public void reset(UUID uuid) {
		vl.remove(uuid);
		lastPunish.remove(uuid);
		lastUpdate.remove(uuid);
	}

	/**
	 * Subtracts first, then scales: with defaults a level of 50 becomes (50 - 4) * 0.97 = 44.62.
	 * Results below 0.05, including negatives, snap to 0, but the entry stays in the map.
	 */
	public void decayTick() {
		for (Map.Entry<UUID, Double> e : vl.entrySet()) {
			double v = e.getValue();
			// per-second baseline + exponential decay
			v -= decayPerSecond;
			v *= decayFactor;
			if (v < 0.05) v = 0;
			if (v > maxVl) v = maxVl;
			e.setValue(v);
		}
	}

	public double handle(final Player player, double aggProb, double flagThreshold, PredictionManager.PredictionResult pred) {
		UUID uuid = player.getUniqueId();
		double cur = getVl(uuid);
		boolean consoleLog = plugin.getConfig().getBoolean("debug.console-log-flags", true);

		if (aggProb >= flagThreshold) {
			// Example with addScale 12: agg 0.8 adds 0.3 * 2 * 12 = 7.2, and agg 0.65 adds 3.6.
			double add = (aggProb - 0.5) * 2.0 * addScale;
			cur += add;
			if (cur > maxVl) cur = maxVl;
			vl.put(uuid, cur);
			lastUpdate.put(uuid, System.currentTimeMillis());

			// No cooldown here: every high score while the level is at or above flagAt broadcasts
			// again.
			if (cur >= flagAt) {
				String msg = "§6[UAC] §cFlag §f" + player.getName()
					+ " §7agg=" + String.format("%.2f", aggProb)
					+ " raw=" + String.format("%.2f", pred.raw)
					+ " VL=" + String.format("%.1f", cur);
				Bukkit.broadcast(msg, "uac.admin");
				if (consoleLog) Bukkit.getLogger().warning("[UAC] " + strip(msg));
			}
			if (cur >= punishAt) {
				maybePunish(player, cur, aggProb);
			}
		} else {
			// Default drop is 4 * 0.15 = 0.6 per low score, floored at 0; this stores an entry
			// even for a player who had none.
			cur -= decayPerSecond * 0.15;
			if (cur < 0) cur = 0;
			vl.put(uuid, cur);
		}
		return cur;
	}

	private void maybePunish(final Player player, double cur, double agg) {
		if (!punishEnabled) return;
		long now = System.currentTimeMillis();
		Long last = lastPunish.get(player.getUniqueId());
		// Per-player cooldown: a second punishment within punishCooldownMs of the last one is
		// skipped.
		if (last != null && now - last < punishCooldownMs) return;
		lastPunish.put(player.getUniqueId(), now);

		Bukkit.getLogger().warning("[UAC] Punishing " + player.getName()
			+ " VL=" + String.format("%.1f", cur) + " agg=" + String.format("%.2f", agg));
		// Each command has %player% replaced by the name and is run as the console in its own task
		// scheduled on the main thread; a failing command is printed and the others still run.
		for (String cmd : punishCommands) {
			final String run = cmd.replace("%player%", player.getName());
			Bukkit.getScheduler().runTask(plugin, new Runnable() {
				@Override
				public void run() {
					try {
						Bukkit.dispatchCommand(Bukkit.getConsoleSender(), run);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Removes each section sign and the character after it, so console logs lose the color codes.
	 */
	private static String strip(String s) {
		return s.replaceAll("§.", "");
	}
}
