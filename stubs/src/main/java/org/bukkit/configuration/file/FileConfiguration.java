/* Stand-in for the Bukkit API (the host server), not the real library: only what this plug-in calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML file read into memory; a path such as "a.b" walks nested sections. */
public class FileConfiguration {
    private final Map<?, ?> root;

    private FileConfiguration(Map<?, ?> root) { this.root = root == null ? Collections.emptyMap() : root; }

    /** A missing file reads as an empty configuration. */
    public static FileConfiguration load(File file) {
        if (!file.exists()) return new FileConfiguration(null);
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new FileConfiguration(new Yaml().<Map<?, ?>>load(in));
        } catch (IOException e) {
            // Bukkit's loadConfiguration logs a read failure and returns an empty configuration;
            // this stub throws instead.
            throw new UncheckedIOException(e);
        }
    }

    private Object get(String path) {
        Object cur = root;
        for (String key : path.split("\\.")) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<?, ?>) cur).get(key);
        }
        return cur;
    }

    public String getString(String path, String def) {
        Object o = get(path);
        return o == null ? def : o.toString();
    }

    public int getInt(String path, int def) {
        Object o = get(path);
        return o instanceof Number ? ((Number) o).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object o = get(path);
        return o instanceof Number ? ((Number) o).longValue() : def;
    }

    public double getDouble(String path, double def) {
        Object o = get(path);
        return o instanceof Number ? ((Number) o).doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object o = get(path);
        return o instanceof Boolean ? (Boolean) o : def;
    }

    /** An empty list when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<String>();
        Object o = get(path);
        // Every element becomes a string here, nulls too; Bukkit keeps only strings and primitive
        // wrappers.
        if (o instanceof List) for (Object e : (List<?>) o) out.add(String.valueOf(e));
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<Integer>();
        Object o = get(path);
        // Only numbers count here; Bukkit also converts numeric strings and characters.
        if (o instanceof List) for (Object e : (List<?>) o) if (e instanceof Number) out.add(((Number) e).intValue());
        return out;
    }
}
