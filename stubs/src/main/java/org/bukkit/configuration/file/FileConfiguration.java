// Stand-in for the Bukkit configuration API: a configuration loaded from and saved to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private final FileConfigurationOptions options = createOptions();

    protected FileConfigurationOptions createOptions() {
        return new FileConfigurationOptions();
    }

    public FileConfigurationOptions options() {
        return options;
    }

    @Override
    protected boolean copyDefaults() {
        return options.copyDefaults();
    }

    /** Values missing here are read from these defaults. */
    public void setDefaults(ConfigurationSection defaults) {
        // Null is accepted here, whereas Bukkit's setDefaults rejects null with an
        // IllegalArgumentException.
        this.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Throws FileNotFoundException when the file is missing. */
    public void load(File file) throws IOException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException {
        StringWriter text = new StringWriter();
        try (reader) {
            reader.transferTo(text);
        }
        // Malformed text comes out as an IOException here, whereas Bukkit's load throws its own
        // InvalidConfigurationException for it.
        loadFromString(text.toString());
    }

    public abstract String saveToString();

    /** Replaces the contents; malformed text gives an IOException. */
    public abstract void loadFromString(String contents) throws IOException;
}
