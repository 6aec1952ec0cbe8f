/* Stand-in for the Bukkit API (the host server), not the real library: only what this plug-in calls. */
package org.bukkit;

/** Colour and format codes; toString gives the section sign and the code character. */
public enum ChatColor {
    DARK_GREEN('2'), DARK_RED('4'), GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'),
    RED('c'), YELLOW('e'), WHITE('f'), BOLD('l');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
