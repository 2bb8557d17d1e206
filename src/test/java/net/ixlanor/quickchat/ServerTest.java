package net.ixlanor.quickchat;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in-process with the plug-in from target/classes, the way the README's
 * start loads the jar, and feeds it console lines.
 */
public abstract class ServerTest {

    /**
     * Each test gets a fresh, empty server folder.
     */
    @TempDir
    protected Path dir;
    protected CraftServer server;

    /** Sets a value in one of the plug-in's files (its default, then changed) before the start. */
    protected void set(String file, String path, Object value) throws Exception {
        // The first set of a file copies the plug-in's bundled default into it; later sets edit
        // the saved copy, so several values on one file add up.
        File target = dir.resolve("plugins/Quickchat/" + file).toFile();
        YamlConfiguration yaml = target.exists() ? YamlConfiguration.loadConfiguration(target)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getResourceAsStream("/" + file), StandardCharsets.UTF_8));
        yaml.set(path, value);
        yaml.save(target);
    }

    /**
     * Every set must come before this, since the plug-in reads its files when it starts.
     */
    protected void start(String... without) throws Exception {
        server = new CraftServer(dir.toFile(), System.out);
        server.loadStandIns(Set.of(without));
        server.loadPlugin(new File("target/classes"));
        server.start();
    }

    protected void stop() throws Exception {
        // Safe to call twice: tests that stop and start again leave tearDown with only the latest
        // server to shut down.
        if (server != null) server.shutdown();
        server = null;
    }

    @AfterEach
    void tearDown() throws Exception {
        stop();
    }

    /** Runs console lines as the README's start reads them. */
    protected void run(String... lines) throws Exception {
        for (String line : lines) server.runLine(line);
    }

    protected Player player(String name) {
        return server.getPlayerExact(name);
    }

    /** What the player received, as printed. */
    protected List<String> received(String name) {
        return player(name).received();
    }

    protected static String joined(List<String> lines) {
        // Tests search this joined text, so a match needs only to lie within a single line.
        return String.join("\n", lines);
    }
}
