/*
 * Handles the admin-only /uac command and its tab completion by dispatching the first argument to
 * one handler per subcommand. The handlers reach all state through the plugin's getters. Training
 * runs off the main thread: it loads the dataset, fits the model, saves a new version and then
 * schedules setLiveModel back on the server thread. Its chat output goes through send, which hands
 * any off-thread message back to the main thread. Every handler returns true, so Bukkit never
 * prints the plugin.yml usage text, and bad input gets its own message instead.
 */
package com.dorbelia.command;

import com.dorbelia.UltimateAntiCheat;
import com.dorbelia.data.DatasetManager;
import com.dorbelia.data.Label;
import com.dorbelia.data.RecordedSequence;
import com.dorbelia.detection.DebugManager;
import com.dorbelia.ml.ModelStorage;
import com.dorbelia.ml.ModelTrainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /uac commands. Data logging (rec/reclegit) needs no model.
 * Only /uac train fits the network.
 */
public class UacCommand implements CommandExecutor, TabCompleter {

    private final UltimateAntiCheat plugin;

    public UacCommand(UltimateAntiCheat plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The permission check runs before any argument parsing, so unprivileged senders learn
        // nothing about the subcommands.
        if (!sender.hasPermission("uac.admin")) {
            sender.sendMessage("§cNo permission (uac.admin).");
            return true;
        }
        if (args.length == 0) { help(sender); return true; }
        // Subcommand matching is case-insensitive. An unknown subcommand falls through to help.
        String sub = args[0].toLowerCase();
        if (sub.equals("rec") || sub.equals("reclegit")) return cmdRecord(sender, args);
        if (sub.equals("stop")) return cmdStop(sender, args);
        if (sub.equals("train")) return cmdTrain(sender);
        if (sub.equals("status")) return cmdStatus(sender, args);
        if (sub.equals("debug")) return cmdDebug(sender, args);
        if (sub.equals("menu") || sub.equals("gui")) return cmdMenu(sender);
        if (sub.equals("reload")) return cmdReload(sender);
        help(sender);
        return true;
    }

    // ---- /uac rec <nick> | /uac reclegit <nick> -------------------------

    private boolean cmdRecord(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /uac " + args[0].toLowerCase() + " <nick>");
            return true;
        }
        // getPlayerExact matches only an online player's full name, so offline or partial names
        // are reported as not found.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[1]);
            return true;
        }
        // The label depends only on whether the subcommand is "reclegit". Any other value reaching
        // this handler, which is only "rec", records KILLAURA.
        Label label = args[0].equalsIgnoreCase("reclegit") ? Label.LEGIT : Label.KILLAURA;
        // The reply below takes substring(0, 8) of the returned session id, which assumes the id
        // has at least 8 characters.
        String session = plugin.getRecordingManager().startRecording(target, label);
        // No model check here: recording starts regardless.
        sender.sendMessage("§6[UAC] §fRecording §e" + target.getName() + " §fas §e" + label
                + " §7(session " + session.substring(0, 8) + "). Attacks become labelled sequences.");
        sender.sendMessage("§7This is DATA COLLECTION, not detection. Stop with §e/uac stop " + target.getName());
        return true;
    }

    private boolean cmdStop(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /uac stop <nick>");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[1]);
            return true;
        }
        // stopRecording returns false when the player had no active session, which selects the
        // grey reply.
        boolean stopped = plugin.getRecordingManager().stopRecording(target.getUniqueId());
        sender.sendMessage(stopped
                ? "§6[UAC] §fStopped recording " + target.getName() + "."
                : "§7" + target.getName() + " was not being recorded.");
        return true;
    }

    // ---- /uac train (ASYNC) ----------------------------------------------

    private boolean cmdTrain(CommandSender sender) {
        sender.sendMessage("§6[UAC] §fLoading dataset and training (async)...");
        // Loading and training run on an async thread so the server tick is not blocked. Because
        // of this, every message below goes through send instead of sendMessage.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override public void run() {
                try {
                    DatasetManager ds = plugin.getDatasetManager();
                    List<RecordedSequence> data = ds.loadAll();
                    Map<Label, Integer> bal = ds.balance(data);
                    send(sender, "§7Dataset: " + data.size() + " sequences "
                            + "(KILLAURA=" + bal.get(Label.KILLAURA)
                            + " LEGIT=" + bal.get(Label.LEGIT) + ")");

                    int min = plugin.getConfig().getInt("training.min-sequences", 20);
                    // Training is refused below training.min-sequences, 20 by default. For
                    // example, 15 loaded sequences gives "15 < 20" and no model is built.
                    if (data.size() < min) {
                        send(sender, "§cNot enough data (" + data.size() + " < " + min
                                + "). Record more with /uac rec and /uac reclegit first.");
                        return;
                    }

                    ModelTrainer.TrainConfig cfg = new ModelTrainer.TrainConfig();
                    // parseHidden supplies [64, 32] when the list is missing or empty, and raises
                    // each layer to at least 4 units.
                    cfg.hidden = parseHidden(plugin.getConfig().getIntegerList("training.hidden"));
                    cfg.learningRate = plugin.getConfig().getDouble("training.learning-rate", 0.001);
                    cfg.epochs = plugin.getConfig().getInt("training.epochs", 250);
                    cfg.batchSize = plugin.getConfig().getInt("training.batch-size", 32);
                    cfg.l2 = plugin.getConfig().getDouble("training.l2", 0.0001);
                    cfg.patience = plugin.getConfig().getInt("training.patience", 20);
                    cfg.seed = plugin.getConfig().getLong("training.seed", 42L);
                    cfg.trainFraction = plugin.getConfig().getDouble("training.train-fraction", 0.70);
                    cfg.valFraction = plugin.getConfig().getDouble("training.val-fraction", 0.15);

                    send(sender, "§7Training MLP " + Arrays.toString(cfg.hidden)
                            + " lr=" + cfg.learningRate + " epochs=" + cfg.epochs
                            + " batch=" + cfg.batchSize + " ...");

                    // Any failure from here on aborts before save, so the stored and live models
                    // stay as they were.
                    final ModelTrainer.TrainedBundle bundle = ModelTrainer.train(data, cfg);

                    ModelStorage storage = plugin.getModelStorage();
                    // The model is saved before activation, so the version number reported below
                    // is the one that was just written.
                    int version = storage.save(bundle.model, bundle.normalizer, cfg, bundle.result);

                    // The live model is swapped on the server thread, through the same
                    // setLiveModel path that enable and reload use.
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override public void run() { plugin.setLiveModel(bundle.model, bundle.normalizer); }
                    });

                    for (String line : ModelTrainer.formatResult(bundle.result, version)) send(sender, line);
                    send(sender, "§aModel v" + version + " saved and activated.");
                } catch (IllegalArgumentException e) {
                    send(sender, "§cTraining failed: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    send(sender, "§cTraining error: " + e.getMessage());
                }
            }
        });
        return true;
    }

    // ---- /uac status [nick] ------------------------------------------------

    private boolean cmdStatus(CommandSender sender, String[] args) {
        // Without a nick, shows server-wide state: the detector's model info, the count of active
        // recording sessions and the dataset file path.
        if (args.length < 2) {
            DatasetManager ds = plugin.getDatasetManager();
            sender.sendMessage("§6[UAC] §fStatus");
            sender.sendMessage("§7Detector: " + plugin.getDetector().modelInfo());
            sender.sendMessage("§7Recording sessions: " + plugin.getRecordingManager().activeCount());
            sender.sendMessage("§7Dataset file: " + ds.getFile().getPath());
            sender.sendMessage("§7Use §e/uac status <nick> §7for player state.");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[1]);
            return true;
        }
        sender.sendMessage("§6[UAC] §f" + target.getName());
        sender.sendMessage("§7Recording: " + plugin.getRecordingManager().statusLine(target.getUniqueId()));
        // VL is the player's violation level, shown with one decimal place.
        sender.sendMessage("§7VL: " + String.format("%.1f", plugin.getViolations().getVl(target.getUniqueId())));
        sender.sendMessage("§7Predictions: " + plugin.getPredictions().statusLine(target.getUniqueId()));
        sender.sendMessage("§7Model: " + plugin.getDetector().modelInfo());

        DebugManager.LastDebug d = plugin.getDebug().getLast(target.getUniqueId());
        // The score line is skipped when getLast returns null for this player.
        if (d != null) {
            sender.sendMessage("§7Last: raw=" + String.format("%.3f", d.raw)
                    + " adj=" + String.format("%.3f", d.adjusted)
                    + " agg=" + String.format("%.3f", d.aggregated));
        }
        return true;
    }

    // ---- /uac debug <nick> --------------------------------------------------

    private boolean cmdDebug(CommandSender sender, String[] args) {
        // Debug output is keyed on the watcher's UUID, so only a player can subscribe.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can watch debug output. Use /uac status <nick>.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /uac debug <nick>");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[1]);
            return true;
        }
        Player watcher = (Player) sender;
        // toggle returns the new state: true turns debug on for this watcher and target, false
        // turns it off.
        boolean now = plugin.getDebug().toggle(watcher.getUniqueId(), target.getUniqueId());
        sender.sendMessage(now
                ? "§aNow showing debug for " + target.getName() + "."
                : "§7Stopped debug for " + target.getName() + ".");

        DebugManager.LastDebug d = plugin.getDebug().getLast(target.getUniqueId());
        // The latest snapshot is replayed only when debug was just turned on, so the watcher sees
        // values before the next live update.
        if (d != null && now) {
            sender.sendMessage("§7Last: raw=" + String.format("%.3f", d.raw)
                    + " adj=" + String.format("%.3f", d.adjusted)
                    + " agg=" + String.format("%.3f", d.aggregated)
                    + " VL=" + String.format("%.1f", d.vl));
            sender.sendMessage("§7Features: " + d.featureSummary);
            sender.sendMessage("§7Targets: " + d.targetHistory);
        }
        return true;
    }

    private boolean cmdMenu(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can open the menu.");
            return true;
        }
        // The cast is valid because the console was rejected above.
        plugin.getSuspicionMenu().open((Player) sender);
        return true;
    }

    private boolean cmdReload(CommandSender sender) {
        // Runs reloadUac on the calling thread, which for a command is the main thread.
        plugin.reloadUac();
        sender.sendMessage("§a[UAC] Config + model reloaded. " + plugin.getDetector().modelInfo());
        return true;
    }

    private void help(CommandSender sender) {
        sender.sendMessage("§6[UAC] §fML KillAura Anti-Cheat");
        sender.sendMessage("§e/uac rec <nick> §7- record confirmed KillAura behaviour (dataset class KILLAURA)");
        sender.sendMessage("§e/uac reclegit <nick> §7- record legit behaviour (dataset class LEGIT)");
        sender.sendMessage("§e/uac stop <nick> §7- stop recording");
        sender.sendMessage("§e/uac train §7- train the neural net (async, prints P/R/F1 + confusion)");
        sender.sendMessage("§e/uac status <nick> §7- detector state");
        sender.sendMessage("§e/uac debug <nick> §7- live features, model score, VL");
        sender.sendMessage("§e/uac menu §7- suspicion menu: reddest (cheater) -> greenest");
        sender.sendMessage("§e/uac reload §7- reload config/model");
    }

    private int[] parseHidden(List<Integer> list) {
        // For example, [128, 2] becomes [128, 4], and a missing or empty list becomes [64, 32].
        if (list == null || list.isEmpty()) return new int[] { 64, 32 };
        int[] o = new int[list.size()];
        for (int i = 0; i < o.length; i++) o[i] = Math.max(4, list.get(i));
        return o;
    }

    private void send(final CommandSender sender, final String msg) {
        // Async callers such as the training task get the message delivered on the next
        // main-thread run. Main-thread callers get it immediately.
        if (Bukkit.isPrimaryThread()) sender.sendMessage(msg);
        else Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override public void run() { sender.sendMessage(msg); }
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Without uac.admin nothing is suggested, matching the command's own permission gate.
        if (!sender.hasPermission("uac.admin")) return Collections.emptyList();
        if (args.length == 1) {
            List<String> subs = Arrays.asList("rec", "reclegit", "stop", "train", "status", "debug", "menu", "reload");
            List<String> out = new ArrayList<String>();
            String p = args[0].toLowerCase();
            // Prefix filter on the lowercased input: "st" yields stop and status, and "rec" yields
            // rec and reclegit.
            for (String s : subs) if (s.startsWith(p)) out.add(s);
            return out;
        }
        // Online player names are offered only as the second argument of subcommands that take a
        // nick. Train, menu and reload take none.
        if (args.length == 2 && (args[0].equalsIgnoreCase("rec")
                || args[0].equalsIgnoreCase("reclegit")
                || args[0].equalsIgnoreCase("stop")
                || args[0].equalsIgnoreCase("status") || args[0].equalsIgnoreCase("debug"))) {
            List<String> out = new ArrayList<String>();
            String p = args[1].toLowerCase();
            for (Player pl : Bukkit.getOnlinePlayers())
                if (pl.getName().toLowerCase().startsWith(p)) out.add(pl.getName());
            return out;
        }
        return Collections.emptyList();
    }
}
