/*
 * Scores each player-on-player attack with a loaded model over a window of combat frames around
 * the hit, then feeds the score through smoothing, violation scoring and debug output. onAttack,
 * called by the telemetry collector, copies the newest windowBefore+1 buffered frames, splits off
 * the newest as the center, and schedules classifyDelayed windowAfter ticks later so later frames
 * can be read from the same buffer. classifyDelayed builds the window, extracts and normalizes
 * features, predicts, damps the score with dampConfidence, then calls PredictionManager.add,
 * ViolationManager.handle and DebugManager.report in that order. The model, normalizer and
 * prediction manager are volatile and can be replaced through the setters.
 */
package com.dorbelia.detection;

import com.dorbelia.data.CombatFrame;
import com.dorbelia.features.FeatureExtractor;
import com.dorbelia.features.Normalizer;
import com.dorbelia.features.SequenceBuilder;
import com.dorbelia.ml.CheatModel;
import com.dorbelia.telemetry.CombatTelemetryCollector;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class KillAuraDetector implements CombatTelemetryCollector.AttackListener {
	private final Plugin plugin;
	private final CombatTelemetryCollector collector;
	private volatile PredictionManager predictions;
	private final ViolationManager violations;
	private final DebugManager debug;

	private volatile CheatModel model;
	private volatile Normalizer normalizer;

	/**
	 * Number of frames taken before and after the center; reloadWindow overwrites both from
	 * config.
	 */
	private int windowBefore = 10;
	private int windowAfter = 10;

	public KillAuraDetector(Plugin plugin, CombatTelemetryCollector collector, PredictionManager predictions,
			ViolationManager violations, DebugManager debug) {
		this.plugin = plugin;
		this.collector = collector;
		this.predictions = predictions;
		this.violations = violations;
		this.debug = debug;
		reloadWindow();
	}

	/**
	 * Each side is clamped to at least 1; with the defaults 10 and 10 the window is 10 + 1 + 10 =
	 * 21 frames, and other sizes are later padded with the center or trimmed at the end to
	 * FeatureExtractor.WINDOW_SIZE.
	 */
	public void reloadWindow() {
		this.windowBefore = plugin.getConfig().getInt("sequence.before", 10);
		this.windowAfter = plugin.getConfig().getInt("sequence.after", 10);
		if (windowBefore < 1) windowBefore = 1;
		if (windowAfter < 1) windowAfter = 1;
	}

	/**
	 * hasModel needs both to be non-null, so passing null for either stops detection from the next
	 * attack on.
	 */
	public void setModel(CheatModel model, Normalizer normalizer) {
		this.model = model;
		this.normalizer = normalizer;
	}

	public void setPredictionManager(PredictionManager predictions) {
		this.predictions = predictions;
	}

	public boolean hasModel() {
		return model != null && normalizer != null;
	}

	public String modelInfo() {
		if (!hasModel()) return "no model loaded (train with /uac train)";
		return "model=" + model.id() + " features=" + model.featureSize();
	}

	@Override
	public void onAttack(final Player attacker, Entity victim, CombatFrame attackFrame) {
		// Only player victims are scored; the bypass permission, disabled detection and a missing
		// model also end here before any frame is copied.
		if (!(victim instanceof Player)) return;
		if (attacker.hasPermission("uac.bypass")) return;
		if (!plugin.getConfig().getBoolean("detection.enabled", true)) return;
		if (!hasModel()) return;

		UUID uuid = attacker.getUniqueId();
		Deque<CombatFrame> buf = collector.getBuffer(uuid);
		// Needs windowBefore + 1 frames, 11 by default, because the newest one becomes the center
		// and the rest become the before part.
		if (buf == null || buf.size() < windowBefore + 1) return;
		final List<CombatFrame> before = SequenceBuilder.copyLast(buf, windowBefore + 1);
		if (before.size() < windowBefore + 1) return;

		// Remove the last frame from "before" — it will be the center.
		final CombatFrame center = before.remove(before.size() - 1).copy();

		// The delay in ticks equals windowAfter, so the buffer has had time to gain frames
		// recorded after the hit; the Bukkit scheduler runs this on the main thread, and
		// exceptions are printed and not rethrown.
		Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
			@Override
			public void run() {
				try {
					classifyDelayed(attacker, before, center);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, windowAfter);
	}

	/**
	 * before holds exactly windowBefore frames here, because onAttack already removed the center
	 * from it.
	 */
	private void classifyDelayed(Player attacker, List<CombatFrame> before, CombatFrame center) {
		if (!attacker.isOnline()) return;
		UUID uuid = attacker.getUniqueId();

		Deque<CombatFrame> buf = collector.getBuffer(uuid);
		List<CombatFrame> after;
		if (buf != null && !buf.isEmpty()) {
			// Takes the newest windowAfter frames; with 7 buffered and windowAfter 10, three
			// copies of the oldest copied frame are inserted at the front.
			after = SequenceBuilder.copyLast(buf, windowAfter);
			// If buffer shorter than needed, pad at the front by repeating the first frame
			while (after.size() < windowAfter) after.add(0, after.get(0).copy());
		} else {
			// With a missing or empty buffer the after part is windowAfter copies of the center.
			after = new ArrayList<CombatFrame>();
			for (int i = 0; i < windowAfter; i++) after.add(center.copy());
		}

		List<CombatFrame> window = SequenceBuilder.assemble(new ArrayList<CombatFrame>(before), center, after);
		// ensure exactly 21 frames
		while (window.size() < FeatureExtractor.WINDOW_SIZE) window.add(center.copy());
		while (window.size() > FeatureExtractor.WINDOW_SIZE) window.remove(window.size() - 1);

		// If normalize throws, the attack is dropped silently and nothing reaches predictions,
		// violations or debug.
		double[] raw = FeatureExtractor.extract(window);
		double[] normed;
		try {
			normed = normalizer.normalize(raw);
		} catch (Exception e) {
			return;
		}
		// The volatile model is read once into a local, so a setModel(null) after hasModel was
		// checked cannot cause a null dereference on predict.
		CheatModel m = model;
		if (m == null) return;
		double prob = m.predict(normed);

		// confidence damping
		double adjusted = dampConfidence(prob, center, window);

		// Both scores are stored, but the smoothed values that drive violations are built from the
		// damped one only.
		PredictionManager.PredictionResult pr = predictions.add(uuid, prob, adjusted);
		double flagThreshold = plugin.getConfig().getDouble("detection.flag-threshold", 0.65);
		// The violation decision is made on the aggregated score, not on this single prediction.
		double vl = violations.handle(attacker, pr.aggregated, flagThreshold, pr);

		String summary = FeatureExtractor.summarize(raw);
		// Builds a target trail from the first six characters of each frame's target id, adding a
		// new step only when it differs from the previous one; targets A, A, B, none give
		// A->B->none, and two ids that share their first six characters collapse into one step.
		StringBuilder th = new StringBuilder();
		String last = null;
		for (CombatFrame f : window) {
			String id = f.targetId == null ? "none" : f.targetId;
			String s = id.length() > 6 ? id.substring(0, 6) : id;
			if (!s.equals(last)) {
				if (th.length() > 0) th.append("->");
				th.append(s);
				last = s;
			}
		}
		debug.report(attacker, prob, adjusted, pr.aggregated, vl, summary, th.toString(),
				center.ping, center.tps);
	}

	/**
	 * Scores at or below 0.5 pass through; above that, each guard that applies multiplies f and
	 * the distance from 0.5 shrinks by f. Example with defaults: raw 0.9, tps 17 and ping 300 give
	 * f = 0.9 * 0.9 = 0.81 and a result of 0.5 + 0.4 * 0.81 = 0.824. All limits and factors are
	 * read from config on every call.
	 */
	double dampConfidence(double raw, CombatFrame center, List<CombatFrame> window) {
		if (raw <= 0.5) return raw;
		double f = 1.0;
		double tpsBelow = plugin.getConfig().getDouble("guards.damp-when-tps-below", 18.0);
		double tpsF = plugin.getConfig().getDouble("guards.damp-tps-factor", 0.90);
		int pingAbove = plugin.getConfig().getInt("guards.damp-when-ping-above", 250);
		double pingF = plugin.getConfig().getDouble("guards.damp-ping-factor", 0.90);
		int kbTicks = plugin.getConfig().getInt("guards.damp-after-knockback-ticks", 5);
		double kbF = plugin.getConfig().getDouble("guards.damp-knockback-factor", 0.85);
		int swTicks = plugin.getConfig().getInt("guards.damp-after-target-switch-ticks", 2);
		double swF = plugin.getConfig().getDouble("guards.damp-switch-factor", 0.90);
		int nearbyAbove = plugin.getConfig().getInt("guards.damp-when-nearby-above", 3);
		double nearbyF = plugin.getConfig().getDouble("guards.damp-nearby-factor", 0.92);

		if (center.tps < tpsBelow) f *= tpsF;
		if (center.ping > pingAbove) f *= pingF;
		// Inclusive: a knockback exactly kbTicks ticks ago, 5 by default, still damps.
		if (center.ticksSinceKnockback <= kbTicks) f *= kbF;
		if (center.nearbyCount >= nearbyAbove) f *= nearbyF;
		// target switched near center?
		int c = windowBefore;
		// c is the center's index, because the before part holds windowBefore frames; the loop
		// scans c - swTicks to c + swTicks, clamped to the window, and the break applies the
		// switch factor at most once.
		for (int i = Math.max(0, c - swTicks); i <= Math.min(window.size() - 1, c + swTicks); i++) {
			if (window.get(i).targetSwitch) {
				f *= swF;
				break;
			}
		}
		// shrink toward 0.5
		return 0.5 + (raw - 0.5) * f;
	}
}
