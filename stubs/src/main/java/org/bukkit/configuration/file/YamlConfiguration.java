// Stand-in for the Bukkit configuration API: a YAML file configuration on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    @Override
    protected FileConfigurationOptions createOptions() {
        return new YamlConfigurationOptions();
    }

    @Override
    public YamlConfigurationOptions options() {
        return (YamlConfigurationOptions) super.options();
    }
    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        // The indent is fixed at 2 here; Bukkit takes it from options().indent(), which defaults
        // to 2.
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String body = new Yaml(dump).dump(plain(this));
        if (body.equals("{}\n")) body = "";
        String header = options().header();
        if (header == null) return body;
        StringBuilder out = new StringBuilder();
        for (String line : header.split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        return out.append('\n').append(body).toString();
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? plain(s) : v));
        return out;
    }

    @Override
    public void loadFromString(String contents) throws IOException {
        Object top;
        try {
            // Comments are dropped on load, so options().header() keeps its old value, whereas
            // Bukkit reads a loaded file's header into the options.
            top = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (top != null && !(top instanceof Map)) throw new IOException("Top level is not a Map.");
        map.clear();
        if (top != null) ((Map<?, ?>) top).forEach((k, v) -> set(String.valueOf(k), v));
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and gives what was read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
