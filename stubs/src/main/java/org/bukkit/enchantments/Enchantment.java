// Stand-in for the Bukkit Enchantment: the legacy names, found by getByName.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment DURABILITY = new Enchantment("DURABILITY", "unbreaking", 3);
    public static final Enchantment DAMAGE_ALL = new Enchantment("DAMAGE_ALL", "sharpness", 5);
    public static final Enchantment DIG_SPEED = new Enchantment("DIG_SPEED", "efficiency", 5);
    public static final Enchantment LOOT_BONUS_BLOCKS = new Enchantment("LOOT_BONUS_BLOCKS", "fortune", 3);
    public static final Enchantment PROTECTION_ENVIRONMENTAL = new Enchantment("PROTECTION_ENVIRONMENTAL", "protection", 4);
    public static final Enchantment SILK_TOUCH = new Enchantment("SILK_TOUCH", "silk_touch", 1);
    public static final Enchantment MENDING = new Enchantment("MENDING", "mending", 1);
    public static final Enchantment FIRE_ASPECT = new Enchantment("FIRE_ASPECT", "fire_aspect", 2);

    private final String name;
    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String name, String key, int maxLevel) {
        this.name = name;
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }
    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }

    /**
     * Only the eight names defined above resolve here, so any other legacy name gives null, where
     * Bukkit knows every enchantment of the game.
     */
    public static Enchantment getByName(String name) { return name == null ? null : BY_NAME.get(name); }

    public static Enchantment getByKey(NamespacedKey key) {
        for (Enchantment e : BY_NAME.values()) if (e.key.equals(key)) return e;
        return null;
    }

    @Override
    public String toString() { return name; }
}
