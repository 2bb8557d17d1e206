// Stand-in for the Bukkit PluginDescriptionFile: what plugin.yml says of a plug-in.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> map;

    public PluginDescriptionFile(Reader reader) { this(new Yaml().<Map<String, Object>>load(reader)); }

    public PluginDescriptionFile(Map<String, Object> map) { this.map = map; }

    public PluginDescriptionFile(String name, String version, String main) {
        this(new LinkedHashMap<>(Map.of("name", name, "version", version, "main", main)));
    }

    /**
     * A missing key gives the text "null" here; Bukkit refuses to load a description that lacks
     * name, version or main.
     */
    public String getName() { return String.valueOf(map.get("name")); }
    public String getVersion() { return String.valueOf(map.get("version")); }
    public String getMain() { return String.valueOf(map.get("main")); }
    public List<String> getAuthors() { return list("authors"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() { return (Map<String, Map<String, Object>>) map.getOrDefault("commands", Collections.emptyMap()); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() { return (Map<String, Map<String, Object>>) map.getOrDefault("permissions", Collections.emptyMap()); }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Object v = map.get(key);
        if (v == null) return new ArrayList<>();
        return v instanceof List ? new ArrayList<>((List<String>) v) : new ArrayList<>(List.of(String.valueOf(v)));
    }
}
