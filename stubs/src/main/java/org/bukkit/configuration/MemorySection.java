// Stand-in for the Bukkit configuration API: a section held in memory, in insertion order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    /** The defaults configuration; only read on the root. */
    protected ConfigurationSection defaults;

    protected MemorySection() {
        root = this;
        path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /** Whether the root adds the defaults' keys and values to its own; overridden by the root. */
    protected boolean copyDefaults() {
        return false;
    }

    private Object getDefault(String p) {
        return root.defaults == null ? null : root.defaults.get(path.isEmpty() ? p : path + "." + p);
    }

    private ConfigurationSection copiedDefaults() {
        ConfigurationSection d = root.defaults;
        if (d == null || !root.copyDefaults()) return null;
        return path.isEmpty() ? d : d.getConfigurationSection(path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection d = copiedDefaults();
        if (d != null) keys.addAll(d.getKeys(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        ConfigurationSection d = copiedDefaults();
        if (d != null) values.putAll(d.getValues(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            values.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                s.getValues(true).forEach((k, v) -> values.put(e.getKey() + "." + k, v));
            }
        }
        return values;
    }

    @Override
    public boolean contains(String p) {
        return get(p) != null;
    }

    /** Whether this configuration itself, not its defaults, holds a value there. */
    public boolean isSet(String p) {
        // This ignores copyDefaults; Bukkit's isSet, when the root copies defaults, also counts
        // values held only by the defaults.
        return get(p, null) != null;
    }

    @Override
    public Object get(String p) {
        return get(p, getDefault(p));
    }

    @Override
    public Object get(String p, Object def) {
        // An empty path falls through to def here, where Bukkit's get returns the section itself.
        MemorySection s = this;
        int i;
        while ((i = p.indexOf('.')) >= 0) {
            if (!(s.map.get(p.substring(0, i)) instanceof MemorySection child)) return def;
            s = child;
            p = p.substring(i + 1);
        }
        Object v = s.map.get(p);
        return v == null ? def : v;
    }

    @Override
    public String getString(String p) {
        Object d = getDefault(p);
        return getString(p, d == null ? null : d.toString());
    }

    @Override
    public String getString(String p, String def) {
        Object v = get(p, def);
        return v == null ? def : v.toString();
    }

    @Override
    public int getInt(String p) {
        return getInt(p, getDefault(p) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String p, int def) {
        return get(p, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String p) {
        return getBoolean(p, getDefault(p) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String p, boolean def) {
        return get(p, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String p) {
        return getDouble(p, getDefault(p) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String p, double def) {
        return get(p, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String p) {
        return getLong(p, getDefault(p) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String p, long def) {
        return get(p, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String p) {
        return get(p) instanceof List<?> l ? l : null;
    }

    @Override
    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) {
            for (Object o : l) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String p) {
        List<Integer> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) {
            for (Object o : l) {
                if (o instanceof Number n) {
                    out.add(n.intValue());
                } else if (o instanceof Character c) {
                    out.add((int) c);
                } else if (o instanceof String s) {
                    try {
                        out.add(Integer.valueOf(s.trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return out;
    }

    /** A section of this configuration, else the one at the same path in the defaults, else null. */
    @Override
    public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        // A section held only by the defaults is returned as it is; Bukkit instead creates an
        // empty section at that path in this configuration and returns it.
        if (v == null) v = getDefault(p);
        return v instanceof ConfigurationSection s ? s : null;
    }

    /** Sets a value; null removes it, a Map becomes a section. Missing parent sections are created. */
    @Override
    public void set(String p, Object value) {
        // An empty path is accepted here, whereas Bukkit's set rejects it with an
        // IllegalArgumentException.
        MemorySection s = this;
        int i;
        while ((i = p.indexOf('.')) >= 0) {
            String key = p.substring(0, i);
            Object child = s.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = new MemorySection(s, key);
                s.map.put(key, child);
            }
            s = (MemorySection) child;
            p = p.substring(i + 1);
        }
        if (value == null) {
            s.map.remove(p);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection child = new MemorySection(s, p);
            s.map.put(p, child);
            m.forEach((k, v) -> child.set(String.valueOf(k), v));
        } else {
            s.map.put(p, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String p) {
        set(p, new LinkedHashMap<>());
        return (ConfigurationSection) get(p, null);
    }
}
