package com.dorbelia.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The dataset file: one JSON line per recorded sequence. Appends and reads go through one
 * background thread in order, so a read sees every sequence appended before it.
 */
public class DatasetManager {
    private final File file;
    private final Gson gson = new Gson();
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "UAC-dataset");
        t.setDaemon(true);
        return t;
    });

    public DatasetManager(File dataFolder, String relativePath) {
        this.file = new File(dataFolder, relativePath);
    }

    public File getFile() {
        return file;
    }

    /** The line is made on the caller's thread, so later changes to the frames do not reach it. */
    public void appendAsync(RecordedSequence seq) {
        final String line = gson.toJson(seq) + "\n";
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    File parent = file.getParentFile();
                    if (parent != null) parent.mkdirs();
                    try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                        w.write(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Every sequence in the file; a line that does not parse, such as one cut short, is skipped. */
    public List<RecordedSequence> loadAll() throws Exception {
        return io.submit(() -> {
            List<RecordedSequence> out = new ArrayList<RecordedSequence>();
            if (!file.exists()) return out;
            try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.trim().isEmpty()) continue;
                    try {
                        RecordedSequence s = gson.fromJson(line, RecordedSequence.class);
                        if (s != null) out.add(s);
                    } catch (JsonParseException ignored) {
                    }
                }
            }
            return out;
        }).get();
    }

    public Map<Label, Integer> balance(List<RecordedSequence> list) {
        Map<Label, Integer> counts = new EnumMap<Label, Integer>(Label.class);
        for (Label l : Label.values()) counts.put(l, 0);
        for (RecordedSequence s : list) {
            Label l = s.labelEnum();
            if (l != null) counts.put(l, counts.get(l) + 1);
        }
        return counts;
    }

    /** Writes what is still queued, then stops the thread. */
    public void shutdown() {
        io.shutdown();
        try {
            io.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
