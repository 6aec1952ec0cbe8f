/*
 * Unit rules of detection: the aggregate that PredictionManager keeps per player, how
 * ViolationManager adds, lowers, caps and decays VL, and which frame conditions make
 * KillAuraDetector damp a score.
 */
package com.dorbelia.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorbelia.TestServer;
import com.dorbelia.data.CombatFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DetectionRulesTest {

    @Test
    void predictionAggregateMixesMeanEmaAndMaxOverItsWindow() {
        // The window holds 2 predictions and 0.65 is the high mark; one sample of 0.8 gives an
        // aggregate of 0.8 and one consecutive high.
        PredictionManager pm = new PredictionManager(2, 0.65);
        UUID id = UUID.randomUUID();
        assertFalse(pm.snapshot(id).hasData);
        PredictionManager.PredictionResult r = pm.add(id, 0.9, 0.8);
        assertEquals(0.8, r.aggregated, 1e-9);
        assertEquals(1, r.consecutiveHigh);
        r = pm.add(id, 0.4, 0.4);
        double ema = 0.8 + (0.4 - 0.8) * 2 / 3.0;
        // Worked example: the EMA with alpha 2/3 gives 0.533, so 0.5·0.6 mean + 0.3·0.533 +
        // 0.2·0.8 max = 0.62, and the 0.4 sample resets the high run.
        assertEquals(0.5 * 0.6 + 0.3 * ema + 0.2 * 0.8, r.aggregated, 1e-9);
        assertEquals(0, r.consecutiveHigh);
        r = pm.add(id, 0.2, 0.2);
        assertEquals(2, r.windowSize);
        // The third sample pushes out 0.8, so the window holds 0.4 and 0.2 and its max is 0.4.
        assertEquals(0.4, r.max, 1e-9);
        assertEquals(r.aggregated, pm.snapshot(id).aggregated, 1e-12);
        pm.reset(id);
        assertEquals("no predictions yet", pm.statusLine(id));
    }

    @Test
    void violationsAddScaledCapLowerOnCleanHitsAndDecay(@TempDir File root) throws Exception {
        TestServer s = new TestServer(root).enable();
        s.run("join A");
        Player a = Bukkit.getPlayerExact("A");
        ViolationManager vm = s.plugin().getViolations();
        PredictionManager.PredictionResult pr = new PredictionManager.PredictionResult();
        // A score of 0.75 adds 6 and 1.0 adds 12; 0.6 lowers 6 to 5.4, but from 0 it stays at 0.
        assertEquals(6.0, vm.handle(a, 0.75, 0.65, pr), 1e-9);
        assertEquals(5.4, vm.handle(a, 0.6, 0.65, pr), 1e-9);
        vm.reset(a.getUniqueId());
        vm.handle(a, 0.6, 0.65, pr);
        assertEquals(0.0, vm.getVl(a.getUniqueId()));
        for (int i = 0; i < 10; i++) vm.handle(a, 1.0, 0.65, pr);
        assertEquals(100.0, vm.getVl(a.getUniqueId()));
        vm.reset(a.getUniqueId());
        vm.handle(a, 1.0, 0.65, pr);
        vm.decayTick();
        // Decay traced: (12 - 4)·0.97 = 7.76, then (7.76 - 4)·0.97 ≈ 3.65, and the third step goes
        // below zero, which reads as 0.
        assertEquals((12 - 4) * 0.97, vm.getVl(a.getUniqueId()), 1e-9);
        vm.decayTick();
        vm.decayTick();
        assertEquals(0.0, vm.getVl(a.getUniqueId()));
    }

    @Test
    void dampingShrinksOnlyHighScoresTowardHalfPerGuard(@TempDir File root) throws Exception {
        KillAuraDetector d = new TestServer(root).enable().plugin().getDetector();
        List<CombatFrame> w = new ArrayList<CombatFrame>();
        for (int i = 0; i < 21; i++) w.add(new CombatFrame());
        CombatFrame c = w.get(10);
        // With default frames, both 0.9 and 0.4 come back unchanged.
        assertEquals(0.9, d.dampConfidence(0.9, c, w), 1e-12);
        assertEquals(0.4, d.dampConfidence(0.4, c, w), 1e-12);
        c.tps = 17;
        // Low TPS moves a high score toward 0.5: 0.5 + (0.9 - 0.5)·0.9.
        assertEquals(0.5 + 0.4 * 0.9, d.dampConfidence(0.9, c, w), 1e-12);
        c.tps = 20;
        c.ping = 300;
        c.ticksSinceKnockback = 5;
        c.nearbyCount = 3;
        // High ping, a recent knockback and a crowd each multiply the part above 0.5 by their own
        // factor.
        assertEquals(0.5 + 0.4 * 0.9 * 0.85 * 0.92, d.dampConfidence(0.9, c, w), 1e-12);
        c.ping = 0;
        c.ticksSinceKnockback = 6;
        c.nearbyCount = 2;
        w.get(13).targetSwitch = true;
        assertEquals(0.9, d.dampConfidence(0.9, c, w), 1e-12);
        w.get(12).targetSwitch = true;
        // A target switch two frames after the attack damps the score, but one three frames after
        // does not.
        assertEquals(0.5 + 0.4 * 0.9, d.dampConfidence(0.9, c, w), 1e-12);
    }
}
