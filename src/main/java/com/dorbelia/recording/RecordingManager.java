/*
 * Turns attacks by players under an admin-started recording session into labelled training
 * windows. The collector calls onAttack after the attack frame is in that player's buffer.
 * onAttack checks the session's time limit, then copies the pre-attack frames plus the attack
 * frame and schedules completeCapture windowAfter ticks later. completeCapture reads the newest
 * frames as the post-attack part, joins before, center and after into a window of
 * FeatureExtractor.WINDOW_SIZE frames, and appends it to the dataset asynchronously. Sessions are
 * keyed by player UUID in a concurrent map, so at most one session exists per player.
 */
package com.dorbelia.recording;

import com.dorbelia.data.CombatFrame;
import com.dorbelia.data.DatasetManager;
import com.dorbelia.data.Label;
import com.dorbelia.data.RecordedSequence;
import com.dorbelia.features.FeatureExtractor;
import com.dorbelia.features.SequenceBuilder;
import com.dorbelia.telemetry.CombatTelemetryCollector;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Manages in-game manual data recording Sessions. Admin starts a session for a target player with a Label
 * and session id. Every player attack is a sample: we capture the windowBefore frames BEFORE the attack from
 * the rolling telemetry buffer, the center frame, and we schedule a read of the windowAfter frames AFTER the
 * attack after a delay. Sequences are saved as a 21-frame window.
 */
public class RecordingManager implements CombatTelemetryCollector.AttackListener {

    /**
     * Per-player recording state. completeCapture compares sessionId to find captures left over
     * from a replaced session, and sequences counts the windows actually appended, which
     * statusLine shows.
     */
    private static class Session {
        String sessionId;
        Label label;
        long startedAt;
        String targetName;
        int sequences;
    }

    /**
     * Carries the frames taken at attack time across the scheduled delay, along with the session
     * and player they belong to.
     */
    private static class PendingCapture {
        List<CombatFrame> beforeAndCenter; // windowBefore frames + 1 center
        Session session;
        UUID playerUuid;
    }

    private final Plugin plugin;
    private final CombatTelemetryCollector collector;
    private final DatasetManager dataset;

    private final int windowBefore;
    private final int windowAfter;
    private final long maxMillis;

    private final Map<UUID, Session> active = new ConcurrentHashMap<>();

    public RecordingManager(Plugin plugin, CombatTelemetryCollector collector, DatasetManager dataset,
                            int windowBefore, int windowAfter, int maxMinutes) {
        this.plugin = plugin;
        this.collector = collector;
        this.dataset = dataset;
        this.windowBefore = windowBefore;
        this.windowAfter = windowAfter;
        // Zero or a negative value gives Long.MAX_VALUE, so the elapsed-time check in onAttack can
        // never pass; 30 minutes gives 30 × 60 × 1000 = 1,800,000 ms. The 60L makes the product
        // long arithmetic.
        this.maxMillis = (maxMinutes <= 0) ? Long.MAX_VALUE : maxMinutes * 60L * 1000L;
    }

    // ---------- session control ----------

    public boolean isRecording(UUID uuid) {
        return active.containsKey(uuid);
    }

    public Label recordingLabel(UUID uuid) {
        Session s = active.get(uuid);
        return s == null ? null : s.label;
    }

    public String startRecording(Player target, Label label) {
        // Starting again for the same player replaces any running session. Captures still pending
        // for the old session are then dropped by completeCapture, because the session ids differ.
        stopRecording(target.getUniqueId());
        Session s = new Session();
        s.sessionId = UUID.randomUUID().toString();
        s.label = label;
        s.startedAt = System.currentTimeMillis();
        s.targetName = target.getName();
        s.sequences = 0;
        active.put(target.getUniqueId(), s);
        return s.sessionId;
    }

    public boolean stopRecording(UUID uuid) {
        return active.remove(uuid) != null;
    }

    public String statusLine(UUID uuid) {
        Session s = active.get(uuid);
        if (s == null) return "not recording";
        long secs = (System.currentTimeMillis() - s.startedAt) / 1000L;
        // The first 8 characters of the random UUID string are enough to tell sessions apart in a
        // status message.
        return s.label + " session=" + s.sessionId.substring(0, 8) + " seq=" + s.sequences + " for " + secs + "s";
    }

    public int activeCount() {
        return active.size();
    }

    // ---------- attack listener ----------

    @Override
    public void onAttack(Player attacker, Entity victim, CombatFrame attackFrame) {
        UUID uuid = attacker.getUniqueId();
        final Session session = active.get(uuid);
        if (session == null) return;

        // time limit check
        if (System.currentTimeMillis() - session.startedAt > maxMillis) {
            active.remove(uuid);
            // Sends the notice only to senders holding the uac.admin permission, as a separate
            // scheduler task.
            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                public void run() {
                    Bukkit.broadcast("§6[UAC] §fAuto-stopped recording of " + session.targetName + " (time limit).", "uac.admin");
                }
            });
            return;
        }

        Deque<CombatFrame> buf = collector.getBuffer(uuid);
        // Needs windowBefore earlier frames plus the attack frame; with windowBefore 10, a buffer
        // of 10 frames is skipped and 11 is enough.
        if (buf == null || buf.size() < windowBefore + 1) {
            return; // not enough pre-attack telemetry yet
        }

        List<CombatFrame> before = SequenceBuilder.copyLast(buf, windowBefore + 1);
        if (before.size() < windowBefore + 1) return;
        // The newest buffer frame is the attack frame, because the collector tags or appends it
        // before calling its listeners.
        CombatFrame center = before.remove(before.size() - 1);

        PendingCapture cap = new PendingCapture();
        cap.beforeAndCenter = before;
        // The center is stored as a copy so that later changes to the buffered frame do not alter
        // the saved sample.
        cap.beforeAndCenter.add(center.copy());
        cap.session = session;
        cap.playerUuid = uuid;

        // The delay is windowAfter ticks. The collector adds one frame per player per tick, so
        // when the task runs, the newest windowAfter frames are the post-attack ones; any extra
        // attack frames appended in between are counted among them.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            public void run() {
                completeCapture(cap);
            }
        }, windowAfter);
    }

    /**
     * Runs on the scheduler after the delay. It builds the after part from the live buffer, pads
     * or trims the window to FeatureExtractor.WINDOW_SIZE, and saves it under the session captured
     * at attack time.
     */
    private void completeCapture(PendingCapture cap) {
        // discard if a different session has since been started for this player
        Session current = active.get(cap.playerUuid);
        // Only a different running session cancels the capture. If the session was just stopped
        // (current is null), the window is still saved.
        if (current != null && !current.sessionId.equals(cap.session.sessionId)) {
            return;
        }

        Deque<CombatFrame> buf = collector.getBuffer(cap.playerUuid);
        List<CombatFrame> after;
        if (buf == null || buf.isEmpty()) {
            // The buffer is gone, for example after the player quit and their State was removed.
            // The after part is then windowAfter copies of the center frame.
            after = pad(cap.beforeAndCenter.get(cap.beforeAndCenter.size() - 1), windowAfter);
        } else {
            List<CombatFrame> tail = SequenceBuilder.copyLast(buf, windowAfter);
            if (tail.isEmpty()) {
                after = pad(cap.beforeAndCenter.get(cap.beforeAndCenter.size() - 1), windowAfter);
            } else {
                after = tail;
                while (after.size() < windowAfter) after.add(0, after.get(0).copy());
            }
        }

        // beforeAndCenter holds exactly windowBefore + 1 frames, so index windowBefore is the
        // center.
        List<CombatFrame> before = cap.beforeAndCenter.subList(0, windowBefore);
        CombatFrame center = cap.beforeAndCenter.get(windowBefore);
        List<CombatFrame> window = SequenceBuilder.assemble(new ArrayList<CombatFrame>(before), center, after);
        // make sure it's the right length
        if (!SequenceBuilder.isValidWindow(window)) {
            while (window.size() < FeatureExtractor.WINDOW_SIZE) window.add(center.copy());
            while (window.size() > FeatureExtractor.WINDOW_SIZE) window.remove(window.size() - 1);
        }

        RecordedSequence seq = new RecordedSequence(cap.session.sessionId, cap.session.label, window);
        // A rejected sequence is neither appended nor counted.
        if (!seq.isValid()) return;

        dataset.appendAsync(seq);
        cap.session.sequences++;
    }

    /**
     * Returns n independent copies of base, so frames in the window never share one object.
     */
    private List<CombatFrame> pad(CombatFrame base, int n) {
        List<CombatFrame> l = new ArrayList<CombatFrame>(n);
        for (int i = 0; i < n; i++) l.add(base.copy());
        return l;
    }
}
