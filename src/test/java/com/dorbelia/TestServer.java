package com.dorbelia;

import com.dorbelia.features.Normalizer;
import com.dorbelia.ml.MlpModel;
import com.dorbelia.ml.ModelStorage;
import com.dorbelia.ml.ModelTrainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;

import standin.ConsoleServer;

/** The stand-in server in-process on a folder, fed console lines; "wait N" steps N ticks at once. */
public final class TestServer {
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final ConsoleServer server;
    public final File dataFolder;

    public TestServer(File root) throws Exception {
        server = new ConsoleServer(root, new PrintStream(buf, true, "UTF-8"));
        dataFolder = new File(root, "plugins/UltimateAntiCheat");
    }

    public TestServer enable() throws Exception {
        server.enable(getClass().getClassLoader());
        return this;
    }

    public void disable() { server.disable(); }

    public UltimateAntiCheat plugin() { return (UltimateAntiCheat) Bukkit.getPluginManager().getPlugin("UltimateAntiCheat"); }

    public UUID uuid(String name) { return Bukkit.getPlayerExact(name).getUniqueId(); }

    public String out() { return new String(buf.toByteArray(), StandardCharsets.UTF_8); }

    /** Runs the lines and returns what they printed. */
    public String run(String... lines) {
        int from = out().length();
        for (String l : lines) {
            if (l.startsWith("wait ")) server.tick(Integer.parseInt(l.substring(5)));
            else server.line(l);
        }
        return out().substring(from);
    }

    /** Steps ticks, giving async work time, until the output holds text. */
    public String await(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 120_000; !out().contains(text); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no \"" + text + "\" in:\n" + out());
            server.tick(1);
        }
        return out();
    }

    /** Saves model v1 that scores every window at sigmoid(bias), with an identity normalizer. */
    public static void saveModel(File dataFolder, double bias) {
        MlpModel m = new MlpModel("killaura", new int[] { 354, 2, 1 });
        m.setWeights(new double[][][] { new double[2][354], new double[1][2] });
        m.setBiases(new double[][] { new double[2], { bias } });
        new ModelStorage(dataFolder, "models/killaura_model.json")
                .save(m, new Normalizer(354), new ModelTrainer.TrainConfig(), new ModelTrainer.TrainResult());
    }
}
