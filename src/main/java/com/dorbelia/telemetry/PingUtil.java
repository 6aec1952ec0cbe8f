package com.dorbelia.telemetry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.entity.Player;

/**
 * Reads a player's ping from the server implementation when possible, via Player.getPing() if present,
 * falling back to NMS field access.
 */
public final class PingUtil {

    private PingUtil() {
    }

    public static int getPing(Player p) {
        if (p == null) return 50;
        try {
            // API method, when present
            try {
                // Player.getPing is looked up by reflection so the same code runs on servers
                // without it.
                Method m = p.getClass().getMethod("getPing");
                Object o = m.invoke(p);
                if (o instanceof Number) return Math.max(0, ((Number) o).intValue());
            } catch (NoSuchMethodException ignored) {
            }
            // NMS fallback
            Method getHandle = p.getClass().getMethod("getHandle");
            Object handle = getHandle.invoke(p);
            try {
                // Fallback reads a public ping field on the server's handle object, then on its
                // direct superclass.
                Field f = handle.getClass().getField("ping");
                return Math.max(0, f.getInt(handle));
            } catch (NoSuchFieldException e2) {
                // try the direct superclass
                Field f = handle.getClass().getSuperclass().getField("ping");
                return Math.max(0, f.getInt(handle));
            }
        } catch (Exception e) {
            // Any reflection failure, and a null player, gives 50 ms.
            return 50; // unknown
        }
    }
}
