package com.dorbelia.compat;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.dorbelia.telemetry.CombatTelemetryCollector;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Feeds client attack and rotation packets to the collector when ProtocolLib is installed. Every
 * ProtocolLib type sits in the nested Listener, which loads only after the plug-in was found, so
 * a server without ProtocolLib gets false from enable instead of a linkage error.
 */
public class ProtocolLibHook {
    private final Plugin plugin;
    private final CombatTelemetryCollector collector;
    private Listener listener;

    public ProtocolLibHook(Plugin plugin, CombatTelemetryCollector collector) {
        this.plugin = plugin;
        this.collector = collector;
    }

    public boolean enable() {
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") == null) return false;
        listener = new Listener(plugin, collector);
        listener.register();
        return true;
    }

    public void disable() {
        if (listener != null) listener.unregister();
        listener = null;
    }

    private static final class Listener extends PacketAdapter {
        private final CombatTelemetryCollector collector;

        Listener(Plugin plugin, CombatTelemetryCollector collector) {
            super(plugin, ListenerPriority.MONITOR, PacketType.Play.Client.USE_ENTITY,
                    PacketType.Play.Client.LOOK, PacketType.Play.Client.POSITION_LOOK);
            this.collector = collector;
        }

        void register() {
            ProtocolLibrary.getProtocolManager().addPacketListener(this);
        }

        void unregister() {
            ProtocolLibrary.getProtocolManager().removePacketListener(this);
        }

        @Override
        public void onPacketReceiving(PacketEvent event) {
            Player player = event.getPlayer();
            if (player == null) return;
            if (event.getPacketType() == PacketType.Play.Client.USE_ENTITY) {
                // Only the attack action counts; interactions with an entity are not hits.
                if (event.getPacket().getEnumEntityUseActions().read(0).getAction() == EnumWrappers.EntityUseAction.ATTACK) {
                    collector.notifyPacketAttack(player.getUniqueId());
                }
            } else {
                collector.notifyPacketRotation(player.getUniqueId(),
                        event.getPacket().getFloat().read(0), event.getPacket().getFloat().read(1));
            }
        }
    }
}
