/*
 * Runs the plug-in's user-facing jobs end to end. Each test builds a TestServer on its own
 * temporary folder and drives it with console lines such as join, tp, attack and the uac
 * subcommands. It then checks the printed text and the collector, dataset, violation and reach
 * state behind it. "wait N" advances N ticks in one call, so per-tick sampling, window completion
 * and decay happen at fixed points. Training replies later than its command, so those steps use
 * await, which keeps ticking until the message shows up. Positions are picked so that distances
 * and angles have exact expected values.
 */
package com.dorbelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorbelia.data.CombatFrame;
import com.dorbelia.data.Label;
import com.dorbelia.data.RecordedSequence;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plug-in, through the stand-in server as a person at its console would drive it. */
class PluginJobsTest {
    /**
     * JUnit gives each test a fresh directory, so config, dataset and model files never carry over
     * from one test to the next.
     */
    @TempDir
    File root;

    @Test
    void enableWritesConfigRegistersCommandRunsTasksLoadsModelAndDisableStopsTasks() throws Exception {
        TestServer s = new TestServer(root);
        // The model is saved before enable so that startup loads it, and its 354 inputs are what
        // status later reports as features=354.
        TestServer.saveModel(s.dataFolder, 5);
        s.enable();
        assertTrue(new File(s.dataFolder, "config.yml").isFile());
        assertTrue(s.out().contains("[UAC] Loaded model v1"));
        // No ProtocolLib plug-in is installed, so ProtocolLibHook.enable returns false and attack
        // timing comes from Bukkit events.
        assertTrue(s.out().contains("ProtocolLib not found — using Bukkit-event timing."));
        assertTrue(s.run("uac").contains("/uac train - train the neural net"));
        assertTrue(s.run("uac status").contains("Detector: model=killaura features=354"));
        s.run("join A", "wait 3");
        UUID a = s.uuid("A");
        // One frame is added per player per tick, so three ticks give three frames, and three more
        // ticks after disable add none.
        assertEquals(3, s.plugin().getCollector().getBuffer(a).size());
        s.disable();
        s.run("wait 3");
        assertEquals(3, s.plugin().getCollector().getBuffer(a).size());
    }

    @Test
    void telemetryHoldsLookDistanceAngleAndMarksAttacks() throws Exception {
        TestServer s = new TestServer(root).enable();
        s.run("join A", "join B", "tp B 0 64 2", "wait 5");
        UUID a = s.uuid("A");
        CombatFrame f = s.plugin().getCollector().getLastFrame(a);
        // A looks along (0, 0, 1) and B stands 2 blocks straight ahead on Z, so the distance is 2
        // and the angle 0.
        assertEquals(1.0, f.lookZ, 1e-6);
        assertEquals(2.0, f.distToTarget, 1e-6);
        assertEquals(0f, f.angleToTarget, 1e-3f);
        assertEquals(s.uuid("B").toString(), f.targetId);
        s.run("tp B 2 64 2", "wait 1");
        // B at (2, 64, 2) lies along (2, 0, 2) from A, and acos(2 / (2·√2)) against the look gives
        // 45 degrees.
        assertEquals(45f, s.plugin().getCollector().getLastFrame(a).angleToTarget, 1e-3f);
        s.run("tp A 0 64 0 350 0", "wait 1", "tp A 0 64 0 10 -30", "wait 1");
        // Yaw 350 then 10 is a 20-degree turn: angleDiff takes (10 - 350) % 360 = -340 and adds
        // 360.
        assertEquals(20f, s.plugin().getCollector().getLastFrame(a).deltaYaw, 1e-3f);
        assertEquals(-30f, s.plugin().getCollector().getLastFrame(a).deltaPitch, 1e-3f);

        s.run("attack A B");
        f = s.plugin().getCollector().getLastFrame(a);
        assertTrue(f.isAttack);
        // The first attack has no earlier one to measure from, so it keeps CombatFrame's default
        // interval of -1.
        assertEquals(-1, f.attackIntervalMs);
        s.run("wait 2", "attack A B");
        f = s.plugin().getCollector().getLastFrame(a);
        assertTrue(f.isAttack && f.attackIntervalMs >= 0);

        s.run("join C", "tp C 2 64 4", "wait 1", "tp B 2.25 64 2", "wait 1");
        // B is about 2 blocks from C and about 4.5 from A, so both read B's 0.25-block move in one
        // tick, which is 5.0 at 20 ticks a second.
        assertEquals(5.0, s.plugin().getCollector().getLastFrame(a).targetSpeed, 1e-9);
        assertEquals(5.0, s.plugin().getCollector().getLastFrame(s.uuid("C")).targetSpeed, 1e-9);
    }

    @Test
    void recordingTurnsAttacksIntoLabelledDatasetLinesUntilStopped() throws Exception {
        TestServer s = new TestServer(root).enable();
        // The 12 ticks before recording supply the frames that sit before the attack in its
        // window.
        s.run("join A", "join B", "tp B 0 64 2", "wait 12");
        // A recorded attack becomes a 21-frame window once 10 later ticks have passed, so 11 ticks
        // let the line be written.
        String rec = s.run("uac rec A", "attack A B", "wait 11");
        String legit = s.run("uac reclegit B", "attack B A", "wait 11");
        assertTrue(s.run("uac stop A").contains("Stopped recording A."));
        // A is no longer recorded, so this attack adds no third line.
        s.run("attack A B", "wait 11");

        List<RecordedSequence> data = s.plugin().getDatasetManager().loadAll();
        assertEquals(2, data.size());
        assertEquals(Label.KILLAURA, data.get(0).labelEnum());
        assertTrue(rec.contains("(session " + data.get(0).sessionId.substring(0, 8) + ")"));
        assertEquals(Label.LEGIT, data.get(1).labelEnum());
        assertTrue(legit.contains("(session " + data.get(1).sessionId.substring(0, 8) + ")"));
        // Frame 10 is the middle of the window, where the attack sits.
        assertTrue(data.get(0).frames.get(10).isAttack);
        assertTrue(s.run("uac stop A").contains("A was not being recorded."));
    }

    @Test
    void trainRefusesTooLittleDataThenSavesAndActivatesModelV1() throws Exception {
        TestServer s = new TestServer(root).enable();
        s.run("uac train");
        s.await("Not enough data (0 < 20)");

        s.run("join A", "join B", "tp B 0 64 2", "wait 12", "uac rec A");
        // KILLAURA windows flip the yaw between 40 and -40 each tick, while the LEGIT ones below
        // keep looking straight ahead.
        for (int i = 0; i < 12; i++) s.run("tp A 0 64 0 " + (i % 2 == 0 ? 40 : -40) + " 0", "attack A B", "wait 1");
        s.run("wait 11", "uac reclegit A");
        for (int i = 0; i < 12; i++) s.run("tp A 0 64 0 0 0", "attack A B", "wait 1");
        s.run("wait 11", "uac train");
        String out = s.await("Model v1 saved and activated.");
        assertTrue(out.contains("Dataset: 24 sequences (KILLAURA=12 LEGIT=12)"));
        assertTrue(out.contains("Training finished (model v1)"));
        assertTrue(out.contains("Test acc="));
        assertTrue(out.contains("Confusion [actual\\pred]"));
        assertTrue(new File(s.dataFolder, "models/killaura_model.json").isFile());
        assertTrue(s.run("wait 1", "uac status").contains("Detector: model=killaura features=354"));
    }

    @Test
    void detectionFlagsAdminsAtFlagAtPunishesOnlyWhenEnabledAndDecays() throws Exception {
        TestServer s = new TestServer(root);
        // A bias of 10 makes every window score sigmoid(10), about 0.99995, so every scored attack
        // counts as high.
        TestServer.saveModel(s.dataFolder, 10);
        s.enable();
        // Admin is an operator 40 blocks away, so it receives flags but is not A's target.
        s.run("join Admin", "op Admin", "tp Admin 0 64 40", "join A", "join B", "tp B 0 64 2", "wait 12");
        UUID a = s.uuid("A");
        String first = s.run("attack A B", "wait 11");
        assertEquals(12.0, s.plugin().getViolations().getVl(a), 0.01);
        assertFalse(first.contains("Flag"));

        String more = s.run("attack A B", "wait 1", "attack A B", "wait 11");
        assertTrue(more.contains("[Admin] [UAC] Flag A"));
        // B lacks uac.admin, as the permission check in the next test shows, so the flag reaches
        // Admin only.
        assertFalse(more.contains("[B] [UAC] Flag"));
        for (int i = 0; i < 6; i++) s.run("attack A B", "wait 1");
        String noPunish = s.run("wait 12");
        assertTrue(s.plugin().getViolations().getVl(a) >= 80);
        // punish-enabled is false in the written config, so even a VL of 80 or more neither
        // punishes nor kicks.
        assertFalse(noPunish.contains("Punishing") || noPunish.contains("kicked"));

        File config = new File(s.dataFolder, "config.yml");
        String yml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        Files.write(config.toPath(), yml.replace("punish-enabled: false", "punish-enabled: true").getBytes(StandardCharsets.UTF_8));
        s.run("uac reload");
        String punished = s.run("attack A B", "wait 12");
        assertTrue(punished.contains("Punishing A"));
        assertTrue(punished.contains("A was kicked: Unfair advantage (KillAura)"));

        double before = s.plugin().getViolations().getVl(a);
        // Twenty ticks without attacks let decay lower the VL.
        s.run("wait 20");
        assertTrue(s.plugin().getViolations().getVl(a) < before);
    }

    @Test
    void statusDebugMenuReloadTabCompletionAndPermissionGate() throws Exception {
        TestServer s = new TestServer(root);
        TestServer.saveModel(s.dataFolder, 10);
        s.enable();
        s.run("join Admin", "op Admin", "tp Admin 0 64 40", "join A", "join B", "tp B 0 64 2", "wait 12", "attack A B", "wait 11");

        String status = s.run("uac status");
        assertTrue(status.contains("Recording sessions: 0") && status.contains("Dataset file:"));
        String statusA = s.run("uac status A");
        assertTrue(statusA.contains("VL: 12.0") && statusA.contains("Last: raw="));
        assertTrue(s.run("uac debug A").contains("Only players can watch debug output."));
        String on = s.run("as Admin uac debug A");
        assertTrue(on.contains("[Admin] Now showing debug for A.") && on.contains("[Admin] Last: raw="));
        assertTrue(s.run("as Admin uac debug A").contains("[Admin] Stopped debug for A."));

        String menu = s.run("as Admin uac menu");
        assertTrue(menu.contains("[Admin] opened UAC Подозрения"));
        // Clicking slot 0 makes Admin follow A, so A's next scored window prints a debug line to
        // Admin.
        assertTrue(menu.contains("  0: A | Шанс KillAura: "), menu);
        assertTrue(menu.contains("  1: Admin |") && menu.contains("  2: B |"));
        assertTrue(s.run("click Admin 0").contains("[Admin] Слежу за A (debug в чате)."));
        assertTrue(s.run("attack A B", "wait 11").contains("[Admin] [UAC-debug] A raw="));
        Player admin = Bukkit.getPlayerExact("Admin");
        InventoryDragEvent drag = new InventoryDragEvent(admin.getOpenInventory(), admin);
        Bukkit.getPluginManager().callEvent(drag);
        // The menu cancels a drag, so items in it can't be moved.
        assertTrue(drag.isCancelled());

        assertTrue(s.run("uac reload").contains("Config + model reloaded. model=killaura"));
        assertTrue(s.run("tab uac st").contains("stop status"));
        assertTrue(s.run("tab uac status ").contains("Admin A B"));
        assertTrue(s.run("tab uac train ").trim().isEmpty());
        assertTrue(s.run("as B uac status").contains("[B] No permission (uac.admin)."));
        assertTrue(s.run("uac nonsense").contains("/uac reload - reload config/model"));
    }

    @Test
    void reachGuardCancelsFarSurvivalHitsAnnouncingOncePerCooldown() throws Exception {
        TestServer s = new TestServer(root).enable();
        s.run("join A", "join B", "tp B 0 64 5", "wait 2");
        String hits = s.run("attack A B", "attack A B");
        // Both hits are cancelled, but the reach message appears once because of its cooldown; the
        // counter still counts both hits.
        assertEquals(2, hits.lines().filter("cancelled"::equals).count());
        assertEquals(1, hits.split("Reach A dist=4.70", -1).length - 1);
        assertEquals(2, s.plugin().getReachGuard().getReachHits(s.uuid("A")));
        assertFalse(s.plugin().getCollector().getLastFrame(s.uuid("A")).isAttack);
        // Hits at 3.2 blocks or at (1, 66, 2.5) stay in range, and creative mode is not checked.
        assertFalse(s.run("tp B 0 64 3.2", "attack A B", "tp B 1 66 2.5", "attack A B").contains("cancelled"));
        assertFalse(s.run("gamemode A creative", "attack A B").contains("cancelled"));
    }
}
