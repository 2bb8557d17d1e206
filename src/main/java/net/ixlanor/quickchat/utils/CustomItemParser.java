package net.ixlanor.quickchat.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;

import com.cryptomorin.xseries.XMaterial;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Resolves an arbitrary item string to a {@link ItemStack}.
 * <p>
 * Supported formats:
 * <ul>
 *   <li>Vanilla: {@code MATERIAL_NAME} (e.g. {@code DIAMOND_SWORD}) — parsed via {@link XMaterial}</li>
 *   <li>Nexo: {@code Nexo:item_id}</li>
 *   <li>ItemsAdder: {@code ItemsAdder:namespace:item_id}</li>
 *   <li>Oraxen: {@code Oraxen:item_id}</li>
 * </ul>
 * <p>
 * Integrations use reflection so the plugin runs without any of these
 * custom-item plugins present. If a custom item cannot be resolved, the
 * input is tried as a vanilla material.
 */
public class CustomItemParser {

    /**
     * Null means not yet probed; each flag is filled on first use and kept until resetCache.
     */
    private static volatile Boolean nexoAvailable = null;
    private static volatile Boolean itemsAdderAvailable = null;
    private static volatile Boolean oraxenAvailable = null;
    private static volatile Boolean itemModelSupported = null;

    /**
     * Reflected methods are cached after first lookup, so later calls skip the lookup.
     */
    private static Method nexoItemFromId = null;
    private static Method nexoBuild = null;
    private static Method iaGetInstance = null;
    private static Method iaGetItemStack = null;
    private static Method oraxenGetItemById = null;
    private static Method oraxenBuild = null;
    private static Method setItemModelMethod = null;

    /**
     * Resolve an item string to a {@link ItemStack}. Returns {@code null} for invalid
     * input or unrecognized items.
     *
     * @param input The raw config string (vanilla material name or custom-item source + id).
     * @return An {@link ItemStack}, or {@code null} if the input cannot be resolved.
     */
    public static ItemStack parseItem(String input) {
        if (input == null || input.isEmpty()) {
            return null;
        }

        String trimmed = input.trim();
        // Prefixes match without regard to case, but the ID after the prefix keeps its original
        // case.
        String lower = trimmed.toLowerCase();

        if (lower.startsWith("nexo:")) {
            // Slicing by prefix length works because the lowercase and trimmed strings are the
            // same length.
            ItemStack resolved = resolveNexoItem(trimmed.substring("nexo:".length()));
            if (resolved != null) {
                return resolved;
            }
        } else if (lower.startsWith("itemsadder:")) {
            ItemStack resolved = resolveItemsAdderItem(trimmed.substring("itemsadder:".length()));
            if (resolved != null) {
                return resolved;
            }
        } else if (lower.startsWith("oraxen:")) {
            ItemStack resolved = resolveOraxenItem(trimmed.substring("oraxen:".length()));
            if (resolved != null) {
                return resolved;
            }
        }

        // Reached when there is no known prefix or the custom source gave nothing, so a prefixed
        // string is then tried as a material name.
        return resolveVanillaItem(trimmed);
    }

    /**
     * Apply a custom item-model key to the given {@link ItemMeta}.
     * <p>
     * No-op when the input is empty, when the server doesn't support
     * {@code ItemMeta.setItemModel(NamespacedKey)}, or when reflection fails.
     * Failures are logged at FINE level.
     *
     * @param meta      The meta whose model should be applied.
     * @param itemModel Raw {@code namespace:key} (or just {@code key} for the default namespace).
     */
    public static void applyItemModel(ItemMeta meta, String itemModel) {
        if (meta == null || itemModel == null || itemModel.isEmpty()) {
            return;
        }
        if (!isItemModelSupported()) {
            return;
        }
        try {
            String namespace = "minecraft";
            String key = itemModel;
            int sep = itemModel.indexOf(':');
            // Only a colon after at least one character splits; ":key" keeps the minecraft
            // namespace with the whole string as the key.
            if (sep > 0) {
                namespace = itemModel.substring(0, sep);
                key = itemModel.substring(sep + 1);
            }

            // NamespacedKey is loaded through reflection, so this class does not link against
            // setItemModel on servers that lack it.
            Class<?> namespacedKeyClass = Class.forName("org.bukkit.NamespacedKey");
            Constructor<?> ctor = namespacedKeyClass.getConstructor(String.class, String.class);
            Object namespacedKey = ctor.newInstance(namespace, key);

            if (setItemModelMethod == null) {
                setItemModelMethod = ItemMeta.class.getMethod("setItemModel", namespacedKeyClass);
            }
            setItemModelMethod.invoke(meta, namespacedKey);
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.FINE,
                    "[Quickchat] Could not apply item-model '" + itemModel + "': " + e.getMessage());
        }
    }

    /**
     * Returns true if the given plugin is enabled on the server.
     *
     * @param pluginName Plugin name as reported by {@code Plugin.getName()}.
     */
    public static boolean isPluginAvailable(String pluginName) {
        try {
            // Both checks are needed: a plugin can be loaded but disabled. Any error counts as not
            // available.
            return Bukkit.getPluginManager().getPlugin(pluginName) != null
                    && Bukkit.getPluginManager().isPluginEnabled(pluginName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reset all internal caches.
     */
    public static void resetCache() {
        // Clearing these forces a fresh probe and method lookup on the next call, which is needed
        // after custom-item plugins load or unload.
        nexoAvailable = null;
        itemsAdderAvailable = null;
        oraxenAvailable = null;
        itemModelSupported = null;

        nexoItemFromId = null;
        nexoBuild = null;
        iaGetInstance = null;
        iaGetItemStack = null;
        oraxenGetItemById = null;
        oraxenBuild = null;
        setItemModelMethod = null;
    }

    // ------------------------------------------------------------------
    // Source resolvers
    // ------------------------------------------------------------------

    private static boolean isNexoAvailable() {
        if (nexoAvailable == null) {
            try {
                Class.forName("com.nexomc.nexo.api.NexoItems");
                // The API class alone is not enough; the plugin must also be enabled.
                nexoAvailable = isPluginAvailable("Nexo");
            } catch (ClassNotFoundException e) {
                nexoAvailable = false;
            }
        }
        return nexoAvailable;
    }

    private static ItemStack resolveNexoItem(String itemId) {
        if (!isNexoAvailable()) {
            return null;
        }
        try {
            Class<?> nexoItems = Class.forName("com.nexomc.nexo.api.NexoItems");
            if (nexoItemFromId == null) {
                nexoItemFromId = nexoItems.getMethod("itemFromId", String.class);
            }
            // A null builder means the ID is unknown; it returns null without logging, and
            // parseItem then tries the vanilla material.
            Object builder = nexoItemFromId.invoke(null, itemId);
            if (builder == null) {
                return null;
            }
            if (nexoBuild == null) {
                // The build method is looked up on the runtime class of the first builder and
                // reused for later ones.
                nexoBuild = builder.getClass().getMethod("build");
            }
            Object built = nexoBuild.invoke(builder);
            // Any result that isn't an ItemStack is treated as unresolved.
            return built instanceof ItemStack ? (ItemStack) built : null;
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.WARNING,
                    "[Quickchat] Failed to resolve Nexo item '" + itemId + "': " + e.getMessage());
            return null;
        }
    }

    private static boolean isItemsAdderAvailable() {
        if (itemsAdderAvailable == null) {
            try {
                Class.forName("dev.lone.itemsadder.api.CustomStack");
                itemsAdderAvailable = isPluginAvailable("ItemsAdder");
            } catch (ClassNotFoundException e) {
                itemsAdderAvailable = false;
            }
        }
        return itemsAdderAvailable;
    }

    private static ItemStack resolveItemsAdderItem(String itemId) {
        if (!isItemsAdderAvailable()) {
            return null;
        }
        try {
            Class<?> customStack = Class.forName("dev.lone.itemsadder.api.CustomStack");
            if (iaGetInstance == null) {
                // The ItemsAdder ID after the prefix keeps its own namespace:id form and is passed
                // whole.
                iaGetInstance = customStack.getMethod("getInstance", String.class);
            }
            Object instance = iaGetInstance.invoke(null, itemId);
            if (instance == null) {
                return null;
            }
            if (iaGetItemStack == null) {
                iaGetItemStack = customStack.getMethod("getItemStack");
            }
            Object itemStack = iaGetItemStack.invoke(instance);
            return itemStack instanceof ItemStack ? (ItemStack) itemStack : null;
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.WARNING,
                    "[Quickchat] Failed to resolve ItemsAdder item '" + itemId + "': " + e.getMessage());
            return null;
        }
    }

    private static boolean isOraxenAvailable() {
        if (oraxenAvailable == null) {
            try {
                Class.forName("io.th_group.oraxen.api.OraxenItems");
                oraxenAvailable = isPluginAvailable("Oraxen");
            } catch (ClassNotFoundException e) {
                oraxenAvailable = false;
            }
        }
        return oraxenAvailable;
    }

    private static ItemStack resolveOraxenItem(String itemId) {
        if (!isOraxenAvailable()) {
            return null;
        }
        try {
            Class<?> oraxenItems = Class.forName("io.th_group.oraxen.api.OraxenItems");
            if (oraxenGetItemById == null) {
                oraxenGetItemById = oraxenItems.getMethod("getItemById", String.class);
            }
            Object builder = oraxenGetItemById.invoke(null, itemId);
            if (builder == null) {
                return null;
            }
            if (oraxenBuild == null) {
                oraxenBuild = builder.getClass().getMethod("build");
            }
            Object built = oraxenBuild.invoke(builder);
            return built instanceof ItemStack ? (ItemStack) built : null;
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.WARNING,
                    "[Quickchat] Failed to resolve Oraxen item '" + itemId + "': " + e.getMessage());
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Vanilla fallback
    // ------------------------------------------------------------------

    private static ItemStack resolveVanillaItem(String input) {
        // Try XMaterial first.
        try {
            // Throwable is caught so linkage errors from XMaterial on unsupported server versions
            // still fall through to the Bukkit lookup.
            Optional<XMaterial> optional = XMaterial.matchXMaterial(input);
            if (optional.isPresent()) {
                ItemStack stack = optional.get().parseItem();
                if (stack != null) {
                    return stack;
                }
            }
        } catch (Throwable ignored) {
            // Fall through to the Material.matchMaterial fallback.
        }

        try {
            // Used when XMaterial finds nothing, gives no stack, or fails; a null material makes
            // the whole parse return null.
            Material mat = Material.matchMaterial(input);
            return mat != null ? new ItemStack(mat) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Compatibility probes
    // ------------------------------------------------------------------

    /**
     * Returns {@code true} if {@code ItemMeta.setItemModel(NamespacedKey)} is reachable
     * on the running server.
     */
    private static boolean isItemModelSupported() {
        if (itemModelSupported == null) {
            try {
                Class<?> namespacedKey = Class.forName("org.bukkit.NamespacedKey");
                // Throws NoSuchMethodException if the method isn't on this server build.
                ItemMeta.class.getMethod("setItemModel", namespacedKey);
                itemModelSupported = true;
            } catch (Exception e) {
                itemModelSupported = false;
            }
        }
        return itemModelSupported;
    }
}
