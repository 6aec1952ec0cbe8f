/*
 * Keeps a chest menu of online player heads ordered by a suspicion score that mixes the model
 * snapshot with violation level. render builds the inventory and records each viewer's slot order;
 * a 40-tick task redraws open menus in place, and onClick reads that order to turn a clicked slot
 * into a debug-watch toggle. The viewers map is the state shared by render, refresh, click, close
 * and quit handling.
 */
package com.dorbelia.menu;

import com.dorbelia.detection.DebugManager;
import com.dorbelia.detection.PredictionManager;
import com.dorbelia.detection.ReachGuard;
import com.dorbelia.detection.ViolationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Chest UI showing online players sorted by KillAura suspicion (0-1),
 * combining 65% of the aggregated model prediction with 35% of the
 * violation level relative to the max VL. Tier colors:
 *   <15%: dark green, <30%: green, <45%: yellow, <60%: gold,
 *   <75%: red, >=75%: dark red.
 * Clicking a player toggles live debug logging for that target (see DebugManager).
 * Refreshed every ~2 seconds while open.
 */
public class SuspicionMenu implements Listener {

    /**
     * Menus are recognized only by comparing view titles with this string, so changing it changes
     * which inventories the handlers cancel and refresh.
     */
    public static final String TITLE = ChatColor.DARK_RED + "" + ChatColor.BOLD + "UAC "
            + ChatColor.WHITE + "Подозрения";

    private final Plugin plugin;
    /**
     * Volatile so a manager swapped in through setPredictionManager is seen by later score and
     * head calls.
     */
    private volatile PredictionManager predictions;
    private final ViolationManager violations;
    private final DebugManager debug;
    private final ReachGuard reach;
    /**
     * Per viewer, the UUIDs shown in slots 0..n-1; onClick indexes this list by raw slot, so it
     * must be replaced whenever the items are redrawn.
     */
    private final Map<UUID, List<UUID>> viewers = new ConcurrentHashMap<UUID, List<UUID>>(); // viewer -> ordered targets
    private BukkitTask refreshTask;

    public SuspicionMenu(Plugin plugin, PredictionManager predictions, ViolationManager violations,
                         DebugManager debug, ReachGuard reach) {
        this.plugin = plugin;
        this.predictions = predictions;
        this.violations = violations;
        this.debug = debug;
        this.reach = reach;
        // The refresh timer starts at construction, so stop must be called to cancel it.
        startRefresh();
    }

    public void stop() {
        if (refreshTask != null) { refreshTask.cancel(); refreshTask = null; }
        viewers.clear();
    }

    public void setPredictionManager(PredictionManager p) {
        this.predictions = p;
    }

    public void open(Player viewer) {
        render(viewer);
    }

    /** Combined suspicion score 0..1 */
    public double score(UUID uuid) {
        // Worked example: aggregated 0.8 and VL 5 of max 10 give 0.65*0.8 + 0.35*0.5 = 0.695,
        // which tierColor shows red; without model data the AI part is 0, so the score is at most
        // 0.35.
        PredictionManager.Snapshot s = predictions.snapshot(uuid);
        double ai = s.hasData ? s.aggregated : 0.0;
        double maxVl = violations.getMaxVl();
        // A max VL of zero or less makes the VL part 0 instead of dividing by it.
        double vlN = maxVl > 0 ? (violations.getVl(uuid) / maxVl) : 0.0;
        if (vlN < 0) vlN = 0; if (vlN > 1) vlN = 1;
        double score = 0.65 * ai + 0.35 * vlN;
        if (score < 0) return 0;
        if (score > 1) return 1;
        return score;
    }

    /** Pick tier color prefix from score. */
    private static String tierColor(double s) {
        // Thresholds are tested from highest down, so each score takes the first bound it meets or
        // exceeds.
        if (s >= 0.75) return ChatColor.DARK_RED.toString();
        if (s >= 0.60) return ChatColor.RED.toString();
        if (s >= 0.45) return ChatColor.GOLD.toString();
        if (s >= 0.30) return ChatColor.YELLOW.toString();
        if (s >= 0.15) return ChatColor.GREEN.toString();
        return ChatColor.DARK_GREEN.toString();
    }

    private void render(Player viewer) {
        List<Player> players = new ArrayList<Player>(Bukkit.getOnlinePlayers());
        // Highest score first, ties by case-insensitive name; score is recomputed on every
        // comparison, querying both managers each time.
        Collections.sort(players, new Comparator<Player>() {
            @Override
            public int compare(Player a, Player b) {
                double sa = score(a.getUniqueId());
                double sb = score(b.getUniqueId());
                if (sa != sb) return sb > sa ? 1 : -1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // Rounds the player count up to whole rows of 9, between 9 and 54 slots: 10 players give
        // 18 slots, and past 54 players the rest are not shown.
        int size = players.isEmpty() ? 9 : Math.min(54, ((players.size() + 8) / 9) * 9);
        Inventory inv = Bukkit.createInventory(null, size, TITLE);
        List<UUID> order = new ArrayList<UUID>(players.size());
        for (int i = 0; i < players.size() && i < size; i++) {
            Player p = players.get(i);
            inv.setItem(i, head(p));
            order.add(p.getUniqueId());
        }
        // open first: closing a previously open menu removes the viewer entry
        viewer.openInventory(inv);
        viewers.put(viewer.getUniqueId(), order);
    }

    @SuppressWarnings("deprecation")
    private ItemStack head(Player p) {
        UUID uuid = p.getUniqueId();
        double s = score(uuid);
        String color = tierColor(s);
        PredictionManager.Snapshot snap = predictions.snapshot(uuid);
        double vl = violations.getVl(uuid);
        DebugManager.LastDebug last = debug.getLast(uuid);
        ItemStack head = new ItemStack(Material.PLAYER_HEAD, 1);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        // Without skull meta the bare head is returned, with no name or lore.
        if (meta == null) return head;
        try {
            // Failures setting the skull owner are swallowed so the item is still built with name
            // and lore.
            meta.setOwningPlayer(p);
        } catch (Exception ignored) {
        }
        meta.setDisplayName(color + ChatColor.BOLD + p.getName());
        List<String> lore = new ArrayList<String>();
        lore.add(ChatColor.GRAY + "\u0428\u0430\u043d\u0441 KillAura: " + color + ChatColor.BOLD
                + (int) Math.round(s * 100) + "%");
        lore.add(ChatColor.GRAY + "VL: " + ChatColor.YELLOW + String.format("%.1f", vl));
        if (snap.hasData) {
            lore.add(ChatColor.GRAY + "mean=" + String.format("%.2f", snap.mean)
                    + " ema=" + String.format("%.2f", snap.ema)
                    + " max=" + String.format("%.2f", snap.max));
        } else {
            lore.add(ChatColor.DARK_GRAY + "нет данных модели (игрок не атаковал)");
        }
        if (last != null) {
            lore.add(ChatColor.GRAY + "last: raw=" + String.format("%.2f", last.raw)
                    + " adj=" + String.format("%.2f", last.adjusted)
                    + " agg=" + String.format("%.2f", last.aggregated));
            lore.add(ChatColor.GRAY + "ping=" + last.ping + " tps=" + String.format("%.1f", last.tps));
        }
        // The long-reach line appears only when ReachGuard has counted at least one hit.
        int hits = reach.getReachHits(uuid);
        if (hits > 0) {
            lore.add(ChatColor.RED + "Дальние удары: " + hits
                    + " (посл. " + String.format("%.2f", reach.getLastDistance(uuid)) + ")");
        }
        lore.add("");
        lore.add(ChatColor.DARK_GRAY + "ЛКМ — вкл/выкл слежку (debug)");
        meta.setLore(lore);
        head.setItemMeta(meta);
        return head;
    }

    private void startRefresh() {
        // Runs on the main server thread after 40 ticks and then every 40; exceptions are caught
        // and printed so they do not escape the task.
        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    refreshAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 40L, 40L); // every ~2s
    }

    private void refreshAll() {
        if (viewers.isEmpty()) return;
        for (UUID viewerId : new ArrayList<UUID>(viewers.keySet())) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer == null || !viewer.isOnline()) { viewers.remove(viewerId); continue; }
            try {
            // Viewers whose open view has another title are skipped but left in the map.
            if (!TITLE.equals(viewer.getOpenInventory().getTitle())) continue;
            Inventory top = viewer.getOpenInventory().getTopInventory();
            List<Player> players = new ArrayList<Player>(Bukkit.getOnlinePlayers());
            Collections.sort(players, new Comparator<Player>() {
                @Override
                public int compare(Player a, Player b) {
                    double sa = score(a.getUniqueId());
                    double sb = score(b.getUniqueId());
                    if (sa != sb) return sb > sa ? 1 : -1;
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            // check if inventory size suffices
            if (Math.min(54, ((players.size() + 8) / 9) * 9) > top.getSize() && !players.isEmpty()) {
                // size mismatch; reopen
                render(viewer);
                continue;
            }
            // Clearing first removes heads of players who left since the last draw.
            top.clear();
            List<UUID> order = new ArrayList<UUID>(players.size());
            for (int i = 0; i < players.size() && i < top.getSize(); i++) {
                top.setItem(i, head(players.get(i)));
                order.add(players.get(i).getUniqueId());
            }
            // Replacing the order keeps clicks aligned with the freshly drawn slots.
            viewers.put(viewerId, order);
            } catch (Exception e) {
                // Any failure while redrawing stops refreshing for this viewer until the menu is
                // opened again.
                viewers.remove(viewerId);
            }
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        if (!TITLE.equals(e.getView().getTitle())) return;
        // Every click in the menu is cancelled, so heads cannot be taken or moved.
        e.setCancelled(true);
        int slot = e.getRawSlot();
        List<UUID> order = viewers.get(e.getWhoClicked().getUniqueId());
        // Raw slots past the recorded order, such as empty slots or the player's own inventory
        // below, are ignored.
        if (order == null || slot < 0 || slot >= order.size()) return;
        Player watcher = (Player) e.getWhoClicked();
        UUID target = order.get(slot);
        Player t = Bukkit.getPlayer(target);
        // An offline target is named by the first 8 characters of its UUID string.
        String name = t != null ? t.getName() : target.toString().substring(0, 8);
        // toggle returns the new watch state, which selects the message sent.
        boolean now = debug.toggle(watcher.getUniqueId(), target);
        watcher.sendMessage(now
                ? (ChatColor.GREEN + "Слежу за " + name + " (debug в чате).")
                : (ChatColor.GRAY + "Слежка за " + name + " выключена."));
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) { if (TITLE.equals(e.getView().getTitle())) e.setCancelled(true); }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        // Closing the menu drops the viewer, so the refresh task stops redrawing it.
        if (TITLE.equals(e.getView().getTitle())) viewers.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { viewers.remove(e.getPlayer().getUniqueId()); }
}
