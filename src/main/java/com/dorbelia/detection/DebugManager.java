/*
 * Keeps the latest detection result for each player and relays a one-line summary of each new
 * result to the players watching that player. report stores a new LastDebug under the player's
 * UUID, builds the message, then walks every watcher's target set and messages the watchers whose
 * set contains the reported player. toggle adds or removes a target from a watcher's set, while
 * getLast and clear read or drop the stored result. Both maps are ConcurrentHashMaps.
 */
package com.dorbelia.detection;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class DebugManager {
	/**
	 * Plain copy of the arguments of one report call; the empty-string defaults are always
	 * overwritten by report with whatever it is passed.
	 */
	public static class LastDebug {
		public long timeMs;
		public double raw;
		public double adjusted;
		public double aggregated;
		public double vl;
		public String featureSummary = "";
		public String targetHistory = "";
		public int ping; public double tps;
	}

	private final Map<UUID, LastDebug> last = new ConcurrentHashMap<UUID, LastDebug>();
	private final Map<UUID, Set<UUID>> watchers = new ConcurrentHashMap<UUID, Set<UUID>>();

	public void report(Player player, double raw, double adjusted, double agg, double vl, String featureSummary,
			String targetHistory, int ping, double tps) {
		LastDebug d = new LastDebug();
		d.timeMs = System.currentTimeMillis();
		d.raw = raw;
		d.adjusted = adjusted;
		d.aggregated = agg;
		d.vl = vl;
		d.featureSummary = featureSummary;
		d.targetHistory = targetHistory;
		d.ping = ping;
		d.tps = tps;
		// Replaces any earlier entry, so only the most recent report per player is kept.
		last.put(player.getUniqueId(), d);

		String line = "§8[UAC-debug] §f" + player.getName() +
			" §7raw=" + String.format("%.3f", raw) +
			" adj=" + String.format("%.3f", adjusted) +
			" agg=" + String.format("%.3f", agg) +
			" VL=" + String.format("%.1f", vl) +
			" ping=" + ping +
			" tps=" + String.format("%.1f", tps) +
			" feat=[" + featureSummary + "]";

		// Work grows with the number of watchers; a watcher who is offline or unknown is skipped
		// but keeps its set.
		for (Map.Entry<UUID, Set<UUID>> e : watchers.entrySet()) {
			if (!e.getValue().contains(player.getUniqueId())) continue;
			Player w = Bukkit.getPlayer(e.getKey());
			if (w != null && w.isOnline()) w.sendMessage(line);
		}
	}

	/**
	 * Returns true when the target is now watched and false when it was just removed; a watcher's
	 * set is created on first use and is never removed, even when it becomes empty.
	 */
	public boolean toggle(UUID watcher, UUID target) {
		Set<UUID> set = watchers.get(watcher);
		if (set == null) {
			set = new CopyOnWriteArraySet<UUID>();
			watchers.put(watcher, set);
		}
		if (set.contains(target)) {
			set.remove(target);
			return false;
		}
		set.add(target);
		return true;
	}

	public LastDebug getLast(UUID uuid) {
		return last.get(uuid);
	}

	/**
	 * Drops only the stored result; watcher sets naming this player stay as they are.
	 */
	public void clear(UUID uuid) {
		last.remove(uuid);
	}
}
