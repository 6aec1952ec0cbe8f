/*
 * Builds and connects the anti-cheat's services when the plugin enables, then exposes them to
 * commands and other components through getters. Configuration is read once here. The telemetry
 * collector is created first because the recording manager, detector and ProtocolLib hook all take
 * it, and the recording manager and detector are registered as its attack listeners. A saved
 * model, if present, goes into the detector through setLiveModel, the same path that training and
 * reload use. Two repeating scheduler tasks drive per-tick collection and violation decay, and
 * onDisable cancels them and shuts down the remaining services.
 */
package com.dorbelia;

import com.dorbelia.command.UacCommand;
import com.dorbelia.compat.ProtocolLibHook;
import com.dorbelia.data.DatasetManager;
import com.dorbelia.detection.DebugManager;
import com.dorbelia.detection.KillAuraDetector;
import com.dorbelia.detection.PredictionManager;
import com.dorbelia.detection.ReachGuard;
import com.dorbelia.detection.ViolationManager;
import com.dorbelia.features.Normalizer;
import com.dorbelia.menu.SuspicionMenu;
import com.dorbelia.ml.MlpModel;
import com.dorbelia.ml.ModelRegistry;
import com.dorbelia.ml.ModelStorage;
import com.dorbelia.recording.RecordingManager;
import com.dorbelia.telemetry.CombatTelemetryCollector;
import com.dorbelia.telemetry.TpsMonitor;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plugin entry point. Wires the ML KillAura data + detection system.
 *
 * Pipeline:
 *  1. Live telemetry            -> CombatTelemetryCollector
 *  2. Collection manual (/uac rec | /uac reclegit) -> RecordingManager+DatasetManager
 *  3. Offline training          -> /uac train -> ModelTrainer
 *  4. Live KillAura detection   -> KillAuraDetector
 */
public class UltimateAntiCheat extends JavaPlugin {

    /**
     * Shared with the collector, which receives it at construction.
     */
    private TpsMonitor tpsMonitor;
    private CombatTelemetryCollector collector;
    private DatasetManager datasetManager;
    private ModelStorage modelStorage;
    private ModelRegistry modelRegistry;
    private RecordingManager recordingManager;
    private PredictionManager predictionManager;
    private ViolationManager violationManager;
    private DebugManager debugManager;
    private KillAuraDetector detector;
    private ReachGuard reachGuard;
    private SuspicionMenu suspicionMenu;
    private ProtocolLibHook protocolLibHook;

    /**
     * Task handles are kept only so onDisable can cancel both repeating timers.
     */
    private BukkitTask tickTask;
    private BukkitTask decayTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the reads below see the
        // operator's values and fall back to the code defaults for any missing key.
        saveDefaultConfig();

        tpsMonitor = new TpsMonitor();
        // The collector's per-player frame buffer size, 60 frames by default.
        int maxBuffer = getConfig().getInt("sequence.max-buffer-frames", 60);
        collector = new CombatTelemetryCollector(this, tpsMonitor, maxBuffer);

        String datasetPath = getConfig().getString("storage.dataset-file", "dataset/dataset.jsonl");
        String modelPath = getConfig().getString("storage.model-file", "models/killaura_model.json");
        datasetManager = new DatasetManager(getDataFolder(), datasetPath);
        modelStorage = new ModelStorage(getDataFolder(), modelPath);
        modelRegistry = new ModelRegistry();

        // Frame counts kept before and after each attack when a recorded sequence is cut, 10 and
        // 10 by default.
        int before = getConfig().getInt("sequence.before", 10);
        int after = getConfig().getInt("sequence.after", 10);
        int maxMinutes = getConfig().getInt("recording.max-minutes", 30);
        recordingManager = new RecordingManager(this, collector, datasetManager, before, after, maxMinutes);

        // The prediction manager aggregates scores over this window and flags at the threshold.
        // The defaults are 5 and 0.65.
        int aggWindow = getConfig().getInt("detection.aggregate-window", 5);
        double flagThreshold = getConfig().getDouble("detection.flag-threshold", 0.65);
        predictionManager = new PredictionManager(aggWindow, flagThreshold);
        violationManager = new ViolationManager(this);
        debugManager = new DebugManager();
        detector = new KillAuraDetector(this, collector, predictionManager, violationManager, debugManager);
        reachGuard = new ReachGuard(this);
        suspicionMenu = new SuspicionMenu(this, predictionManager, violationManager, debugManager, reachGuard);

        // Listeners.
        collector.addAttackListener(recordingManager);
        // Both listeners are attached before the collector is registered for events and before the
        // tick task starts, so no attack is processed without them.
        collector.addAttackListener(detector);

        // Load an existing model, if one was saved.
        try {
            // A null bundle means no model has been saved yet. Any load exception is printed and
            // startup continues with the detector unmodelled.
            ModelStorage.LoadedBundle b = modelStorage.load();
            if (b != null) { setLiveModel(b.model, b.normalizer);
                getLogger().info("[UAC] Loaded model v" + b.meta.version
                        + " F1=" + String.format("%.3f", b.meta.f1)); }
            else getLogger().info("[UAC] No trained model yet. Record data and run /uac train.");
        } catch (Exception e) { e.printStackTrace(); }

        // The collector, reach guard and menu receive Bukkit events only after this registration.
        getServer().getPluginManager().registerEvents(collector, this);
        getServer().getPluginManager().registerEvents(reachGuard, this);
        getServer().getPluginManager().registerEvents(suspicionMenu, this);
        UacCommand uac = new UacCommand(this);
        // getCommand returns null when plugin.yml does not declare "uac". The guard avoids an NPE,
        // but the command is then unavailable.
        if (getCommand("uac") != null) {
            getCommand("uac").setExecutor(uac);
            getCommand("uac").setTabCompleter(uac);
        }

        // 1-tick polling. Runs regardless of model presence.
        tickTask = Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override public void run() {
                // Polls the collector every tick, starting one tick after enable, whether or not a
                // model is loaded. Exceptions are printed here instead of propagating to the
                // scheduler.
                try { collector.onTick(); } catch (Exception e) { e.printStackTrace(); }
            }
        }, 1L, 1L);

        // Decay runs every 20 ticks, with the first run 20 ticks after enable.
        decayTask = Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override public void run() {
                try { violationManager.decayTick(); } catch (Exception e) { e.printStackTrace(); }
            }
        }, 20L, 20L);

        // Optional ProtocolLib hook (requires ProtocolLib installed on the server).
        try {
            // Catching Throwable rather than Exception below also covers linkage errors such as
            // NoClassDefFoundError, which are not Exceptions.
            protocolLibHook = new ProtocolLibHook(this, collector);
            if (!protocolLibHook.enable()) {
                getLogger().info("[UAC] ProtocolLib not found — using Bukkit-event timing.");
                // Nulling the field makes onDisable skip the hook when it never became active.
                protocolLibHook = null;
            }
        } catch (Throwable t) {
            getLogger().info("[UAC] ProtocolLib hook unavailable ("
                    + t.getClass().getSimpleName() + ") — using Bukkit-event timing.");
            protocolLibHook = null;
        }

        getLogger().info("[UAC] Enabled. Pipeline: /uac rec -> dataset -> /uac train -> detect.");
    }

    @Override
    public void onDisable() {
        try {
            // A failing hook shutdown is swallowed so the tasks, menu and dataset manager below
            // are still stopped.
            if (protocolLibHook != null) protocolLibHook.disable();
        } catch (Exception ignored) { }
        if (tickTask != null) tickTask.cancel();
        if (decayTask != null) decayTask.cancel();
        if (suspicionMenu != null) suspicionMenu.stop();
        // Every step is null-guarded because onEnable may have thrown partway and left later
        // fields unset.
        if (datasetManager != null) datasetManager.shutdown();
    }

    /**
     * Only the services reloaded here pick up config changes. The buffer size, storage paths,
     * recording before/after counts and maximum minutes are read only in onEnable and stay
     * unchanged until restart.
     */
    public void reloadUac() {
        reloadConfig();
        violationManager.reload();
        reachGuard.reload();
        detector.reloadWindow();
        int aggWindow = getConfig().getInt("detection.aggregate-window", 5);
        double flagThreshold = getConfig().getDouble("detection.flag-threshold", 0.65);
        // A fresh PredictionManager replaces the old one rather than being reconfigured. The
        // detector and menu must be handed the new instance, or they keep using the old one.
        predictionManager = new PredictionManager(aggWindow, flagThreshold);
        detector.setPredictionManager(predictionManager);
        suspicionMenu.setPredictionManager(predictionManager);
        try {
            ModelStorage.LoadedBundle b = modelStorage.load();
            // A null bundle leaves the current live model in place.
            if (b != null) setLiveModel(b.model, b.normalizer);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The only path that changes the detector's model. It is used at enable, on reload and after
     * training; the training path schedules the call back onto the server thread.
     */
    public void setLiveModel(MlpModel model, Normalizer normalizer) {
        modelRegistry.register(model);
        detector.setModel(model, normalizer);
    }

    // Accessors.
    public CombatTelemetryCollector getCollector() { return collector; }
    public DatasetManager getDatasetManager() { return datasetManager; }
    public ModelStorage getModelStorage() { return modelStorage; }
    public ModelRegistry getModelRegistry() { return modelRegistry; }
    public RecordingManager getRecordingManager() { return recordingManager; }
    /**
     * Returns the current field, which reloadUac replaces. Callers should re-fetch it instead of
     * caching it across a reload.
     */
    public PredictionManager getPredictions() { return predictionManager; }
    public ViolationManager getViolations() { return violationManager; }
    public DebugManager getDebug() { return debugManager; }
    public KillAuraDetector getDetector() { return detector; }
    public ReachGuard getReachGuard() { return reachGuard; }
    public SuspicionMenu getSuspicionMenu() { return suspicionMenu; }
    public TpsMonitor getTpsMonitor() { return tpsMonitor; }
}
