// Stand-in for the Bukkit configuration API: options of a file configuration.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public String header() {
        return header;
    }

    /** Text written as '# ' lines at the top of the saved file; null for none. */
    public FileConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** When true, keys and values of the defaults are part of getKeys/getValues and are saved. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
