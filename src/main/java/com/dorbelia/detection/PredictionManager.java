/*
 * Smooths per-player model scores into one aggregated value. add appends the adjusted score to a
 * bounded window, updates an exponential moving average and a run count of scores at or above
 * highThreshold, and returns mean, EMA, max and aggregated = 0.5*mean + 0.3*ema + 0.2*max.
 * snapshot recomputes the same figures without adding a score, and reset drops a player's state.
 * The raw score is only copied into the result and takes no part in the math.
 */
package com.dorbelia.detection;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PredictionManager {
	public static class PredictionResult {
		public double raw;
		public double adjusted;
		public double mean;
		public double ema;
		public double max;
		public int consecutiveHigh;
		public double aggregated; // = 0.5*mean + 0.3*ema + 0.2*max
		public int windowSize;
	}

	private static class State {
		Deque<Double> window = new ArrayDeque<Double>();
		/**
		 * The 0.5 start is replaced by the first score, which emaInit marks, so it never enters
		 * the average.
		 */
		double ema = 0.5;
		boolean emaInit = false;
		int consecutiveHigh = 0;
	}

	private final Map<UUID, State> states = new ConcurrentHashMap<UUID, State>();
	private final int aggregateWindow;
	private final double highThreshold;

	public PredictionManager(int aggregateWindow, double highThreshold) {
		// A window below 1 is raised to 1, so the window never drops below one value and alpha
		// stays at most 1.
		this.aggregateWindow = Math.max(1, aggregateWindow);
		this.highThreshold = highThreshold;
	}

	public PredictionResult add(UUID uuid, double raw, double adjusted) {
		State s = states.get(uuid);
		if (s == null) {
			s = new State();
			states.put(uuid, s);
		}
		// Keeps only the newest aggregateWindow scores; with a window of 5, the sixth add evicts
		// the first.
		s.window.addLast(adjusted);
		while (s.window.size() > aggregateWindow) s.window.pollFirst();
		// EMA
		if (!s.emaInit) {
			s.ema = adjusted;
			s.emaInit = true;
		} else {
			// Example: with aggregateWindow 9, alpha is 0.2, so an EMA of 0.5 and a new score of
			// 1.0 give 0.6.
			double alpha = 2.0 / (aggregateWindow + 1.0);
			s.ema = alpha * adjusted + (1.0 - alpha) * s.ema;
		}
		double sum = 0, max = 0;
		for (double v : s.window) {
			sum += v;
			if (v > max) max = v;
		}
		// The window holds at least the score just added, so the division is never by zero.
		double mean = sum / s.window.size();
		// Any score below highThreshold resets the run to 0.
		if (adjusted >= highThreshold) s.consecutiveHigh++;
		else s.consecutiveHigh = 0;

		PredictionResult r = new PredictionResult();
		r.raw = raw;
		r.adjusted = adjusted;
		r.mean = mean;
		r.ema = s.ema;
		r.max = max;
		r.consecutiveHigh = s.consecutiveHigh;
		r.windowSize = s.window.size();
		// Example: mean 0.7, ema 0.8 and max 0.9 give 0.35 + 0.24 + 0.18 = 0.77.
		r.aggregated = 0.5 * mean + 0.3 * s.ema + 0.2 * max;
		return r;
	}

	public void reset(UUID uuid) {
		states.remove(uuid);
	}

	public static class Snapshot {
		public boolean hasData;
		public double mean, ema, max, aggregated;
		public int consecutiveHigh, windowSize;
	}

	public Snapshot snapshot(UUID uuid) {
		Snapshot snap = new Snapshot();
		State s = states.get(uuid);
		// With no state or an empty window, hasData is false and every number is left at 0.
		if (s == null || s.window.isEmpty()) {
			snap.hasData = false;
			return snap;
		}
		snap.hasData = true;
		double sum = 0, max = 0;
		for (double v : s.window) {
			sum += v;
			if (v > max) max = v;
		}
		snap.mean = sum / s.window.size();
		snap.ema = s.ema;
		snap.max = max;
		snap.consecutiveHigh = s.consecutiveHigh;
		snap.windowSize = s.window.size();
		snap.aggregated = 0.5 * snap.mean + 0.3 * snap.ema + 0.2 * snap.max;
		return snap;
	}

	public String statusLine(UUID uuid) {
		State s = states.get(uuid);
		if (s == null) return "no predictions yet";
		// Prints the window through the deque's own toString, listing every stored score.
		return "window=" + s.window + " ema=" + String.format("%.3f", s.ema) + " consecHigh=" + s.consecutiveHigh;
	}
}
