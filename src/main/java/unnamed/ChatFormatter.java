/*
 * Builds each chat line from the per-group format maps held in config: loadFormats overlays every
 * group's keys on the global format, and each call picks the map for the sender's LuckPerms
 * primary group, falling back to the global map. The extras, prefix, name, suffix and chat color
 * strings go through placeholder replacement and whitespace trimming. When enabled, the name and
 * suffix take a color inherited from the prefix or from the group's display name.
 * formatChatMessage assembles the parts as Bungee chat components with optional hover tooltips and
 * click actions, handing the message text to the chat item manager, while formatChatMessageLegacy
 * joins the same parts into one colored string.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class ChatFormatter {
    private final Quickchat plugin;
    /**
     * Config's global format; groups with no entry of their own use this map directly, unmerged.
     */
    private Map<String, Object> globalFormat;
    private Map<String, Map<String, Object>> groupFormats;
    /**
     * Chat item manager taken once at construction; when it is null, message text is converted
     * straight to components with no item handling.
     */
    private ChatItemManager handler;
    /**
     * Case-insensitive match for a legacy code after & or §, including the formatting codes k to o
     * and reset r, so a name holding only &l or &r already counts as colored.
     */
    private static final Pattern colorCodePattern = Pattern.compile("(?i)(&|§)([0-9A-FK-OR])");
    /**
     * Matches the &#RRGGBB hex form; only the & prefix is recognised here.
     */
    private static final Pattern hexColorPattern = Pattern.compile("&#([A-Fa-f0-9]{6})");

    /**
     * Group name to its merged, read-only format; rebuilt whole by loadFormats.
     */
    private Map<String, Map<String, Object>> formatsByGroup;

    public ChatFormatter(Quickchat plugin) {
        this.plugin = plugin;
        this.handler = plugin.getChatItemManager();
        // Formats must be loaded before any format call, since getFormatsForGroup reads
        // formatsByGroup with no null check.
        loadFormats();
    }

    /**
     * Rebuilds the merged formats from config: each group map starts as a copy of the global
     * format, and the group's own keys overwrite matching ones. Example: global {prefix: &7,
     * chat_color: &7} and group admin {prefix: &c[Admin]} give admin {prefix: &c[Admin],
     * chat_color: &7}.
     */
    public void loadFormats() {
        this.globalFormat = plugin.getConfigManager().getGlobalFormat();
        this.groupFormats = plugin.getConfigManager().getGroupFormats();

        Map<String, Map<String, Object>> mergedFormats = new HashMap<>(groupFormats.size());
        for (Map.Entry<String, Map<String, Object>> entry : groupFormats.entrySet()) {
            Map<String, Object> newMap = new HashMap<>(globalFormat);
            newMap.putAll(entry.getValue());
            // Wrapped read-only, so any attempt to modify a merged map throws instead of changing
            // it.
            mergedFormats.put(entry.getKey(), Collections.unmodifiableMap(newMap));
        }
        // The new map is assigned only after it is fully built, replacing the old one in a single
        // field write.
        this.formatsByGroup = mergedFormats;
    }

    /**
     * Returns a root component whose children are, in order, extras, prefix, name, suffix and the
     * message, skipping extras, prefix and suffix when they are empty; returns null when the chat
     * item manager yields no message component.
     */
    public TextComponent formatChatMessage(Player player, String message) {
        User user = plugin.getLuckPerms().getUserManager().getUser(player.getUniqueId());
        if (user == null) {
            // No LuckPerms user is loaded for this player, so the display name and raw message are
            // used with no format, colors or placeholders.
            return new TextComponent(player.getDisplayName() + ": " + message);
        }

        String group = user.getPrimaryGroup();
        Map<String, Object> format = getFormatsForGroup(group);

        // Obtener formatos sin procesar
        String rawVariablesExtras = (String) format.getOrDefault("variables-extras", "");
        // Each format value is cast to String, so a config entry of another type throws
        // ClassCastException here; missing keys take these defaults.
        String rawPrefix = (String) format.getOrDefault("prefix", "");
        String rawName = (String) format.getOrDefault("name", "&f%player_name%");
        String rawSuffix = (String) format.getOrDefault("suffix", "");
        String rawChatColor = (String) format.getOrDefault("chat_color", "&7");

        // Procesar PlaceholderAPI
        String variablesExtras = replacePlaceholders(rawVariablesExtras, player);
        // Placeholders are resolved before trimming and color detection, so color codes produced
        // by placeholders are seen by the inherit logic below.
        String prefix = replacePlaceholders(rawPrefix, player);
        String name = replacePlaceholders(rawName, player);
        String suffix = replacePlaceholders(rawSuffix, player);
        String chatColor = replacePlaceholders(rawChatColor, player);

        // Formatear texto
        variablesExtras = variablesExtras.replaceFirst("^\\s+", "").replaceAll("\\s+", " ");
        // Extras and prefix lose leading whitespace and have every whitespace run collapsed to one
        // space, while name and suffix only lose leading whitespace. Example: '  &a[VIP]   Pro '
        // becomes '&a[VIP] Pro '.
        prefix = prefix.replaceFirst("^\\s+", "").replaceAll("\\s+", " ");
        String nameFormatted = name.replaceFirst("^\\s+", "");
        String suffixFormatted = suffix.replaceFirst("^\\s+", "");

        // Determinar color base si inheritGroupColor está habilitado
        String baseColor = "&f";
        // Base color precedence is the last code in the prefix, then the first code in the group's
        // display name, then &f.
        if (plugin.getConfigManager().shouldInheritGroupColor()) {
            // Prioridad 1: Usar el último color del prefijo formateado
            boolean colorFound = false;
            // Example: the prefix '&7[&bVIP&7] ' gives &7, the code still active where the name
            // starts.
            String lastColor = getLastColorCode(prefix);
            if (!lastColor.isEmpty()) {
                baseColor = lastColor;
                colorFound = true;
            }

            // Prioridad 2: Si no hay color en prefijo, usar inicial del grupo
            if (!colorFound) {
                Group groupObj = plugin.getLuckPerms().getGroupManager().getGroup(group);
                if (groupObj != null) {
                    String displayName = groupObj.getDisplayName();
                    if (displayName != null && !displayName.isEmpty()) {
                        // Takes the first code in the display name; a missing group, an empty
                        // display name or a name with no code leaves &f.
                        String initialColor = findColorCode(displayName);
                        if (!initialColor.isEmpty()) {
                            baseColor = initialColor;
                        }
                    }
                }
            }

            // Aplicar color al nombre si no tiene uno
            if (!containsColorCode(nameFormatted)) {
                // Applied only when the name has no code at all. Example: base &b and name 'Steve'
                // give '&bSteve', but '&lSteve' is left alone because &l also matches.
                nameFormatted = baseColor + nameFormatted;
            }
            // Aplicar color al suffix si no tiene uno y suffix-color es true
            if (plugin.getConfigManager().shouldInheritSuffixColor() && !containsColorCode(suffixFormatted)) {
                // The suffix takes the same base color only when suffix inheritance is also
                // enabled.
                suffixFormatted = baseColor + suffixFormatted;
            }
        }

        // Construir mensaje con interactividad
        TextComponent chatMessage = new TextComponent("");

        // Variables extras
        if (!variablesExtras.isEmpty()) {
            // Each section is a separate component, so its hover and click events cover only its
            // own text.
            TextComponent extras = toTextComponent(ColorUtils.colorize(variablesExtras));
            @SuppressWarnings("unchecked")
            List<String> extrasTooltip = (List<String>) format.getOrDefault("variables-extras_tooltip", null);
            if (extrasTooltip != null && !extrasTooltip.isEmpty()) {
                TextComponent extrasHover = new TextComponent("");
                // Tooltip lines get placeholders and colors, with a newline component only between
                // lines: three lines give five children and no trailing newline.
                for (int i = 0; i < extrasTooltip.size(); i++) {
                    extrasHover.addExtra(toTextComponent(ColorUtils.colorize(replacePlaceholders(extrasTooltip.get(i), player))));
                    if (i < extrasTooltip.size() - 1) {
                        extrasHover.addExtra(new TextComponent("\n"));
                    }
                }
                extras.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new BaseComponent[]{extrasHover}));
            }
            String extrasClickCommand = (String) format.getOrDefault("variables-extras_click_command", "");
            if (!extrasClickCommand.isEmpty()) {
                String processedCommand = replacePlaceholders(extrasClickCommand, player);
                if (isUrl(processedCommand)) {
                    extras.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, processedCommand));
                } else {
                    extras.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, processedCommand));
                }
            }
            chatMessage.addExtra(extras);
        }

        // Prefijo
        if (!prefix.isEmpty()) {
            // The prefix repeats the extras steps using the prefix_ keys.
            TextComponent prefixComponent = toTextComponent(ColorUtils.colorize(prefix));
            @SuppressWarnings("unchecked")
            List<String> prefixTooltip = (List<String>) format.getOrDefault("prefix_tooltip", null);
            if (prefixTooltip != null && !prefixTooltip.isEmpty()) {
                TextComponent prefixHover = new TextComponent("");
                for (int i = 0; i < prefixTooltip.size(); i++) {
                    prefixHover.addExtra(toTextComponent(ColorUtils.colorize(replacePlaceholders(prefixTooltip.get(i), player))));
                    if (i < prefixTooltip.size() - 1) {
                        prefixHover.addExtra(new TextComponent("\n"));
                    }
                }
                prefixComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new BaseComponent[]{prefixHover}));
            }
            String prefixClickCommand = (String) format.getOrDefault("prefix_click_command", "");
            if (!prefixClickCommand.isEmpty()) {
                String processedCommand = replacePlaceholders(prefixClickCommand, player);
                if (isUrl(processedCommand)) {
                    prefixComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, processedCommand));
                } else {
                    prefixComponent.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, processedCommand));
                }
            }
            chatMessage.addExtra(prefixComponent);
        }

        // Nombre
        TextComponent nameComponent = toTextComponent(ColorUtils.colorize(nameFormatted));
        // The name component is always added, even when the name resolves to empty, and reads the
        // name_ keys.
        @SuppressWarnings("unchecked")
        List<String> nameTooltip = (List<String>) format.getOrDefault("name_tooltip", null);
        if (nameTooltip != null && !nameTooltip.isEmpty()) {
            TextComponent nameHover = new TextComponent("");
            for (int i = 0; i < nameTooltip.size(); i++) {
                nameHover.addExtra(toTextComponent(ColorUtils.colorize(replacePlaceholders(nameTooltip.get(i), player))));
                if (i < nameTooltip.size() - 1) {
                    nameHover.addExtra(new TextComponent("\n"));
                }
            }
            nameComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new BaseComponent[]{nameHover}));
        }
        String nameClickCommand = (String) format.getOrDefault("name_click_command", "");
        if (!nameClickCommand.isEmpty()) {
            String processedCommand = replacePlaceholders(nameClickCommand, player);
            if (isUrl(processedCommand)) {
                nameComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, processedCommand));
            } else {
                nameComponent.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, processedCommand));
            }
        }
        chatMessage.addExtra(nameComponent);

        // Suffix
        if (!suffixFormatted.isEmpty()) {
            // The suffix repeats the same steps using the suffix_ keys.
            TextComponent suffixComponent = toTextComponent(ColorUtils.colorize(suffixFormatted));
            @SuppressWarnings("unchecked")
            List<String> suffixTooltip = (List<String>) format.getOrDefault("suffix_tooltip", null);
            if (suffixTooltip != null && !suffixTooltip.isEmpty()) {
                TextComponent suffixHover = new TextComponent("");
                for (int i = 0; i < suffixTooltip.size(); i++) {
                    suffixHover.addExtra(toTextComponent(ColorUtils.colorize(replacePlaceholders(suffixTooltip.get(i), player))));
                    if (i < suffixTooltip.size() - 1) {
                        suffixHover.addExtra(new TextComponent("\n"));
                    }
                }
                suffixComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new BaseComponent[]{suffixHover}));
            }
            String suffixClickCommand = (String) format.getOrDefault("suffix_click_command", "");
            if (!suffixClickCommand.isEmpty()) {
                String processedCommand = replacePlaceholders(suffixClickCommand, player);
                if (isUrl(processedCommand)) {
                    suffixComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, processedCommand));
                } else {
                    suffixComponent.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, processedCommand));
                }
            }
            chatMessage.addExtra(suffixComponent);
        }

        // Mensaje con color
        List<String> itemPlaceholders = plugin.getChatItemManager() != null
                ? plugin.getChatItemManager().getPlaceholders()
                : Collections.singletonList("[item]");

        // Item placeholders come from the current chat item manager, or are just [item] when there
        // is none, and are handed to colorize along with the message.
        String coloredMessage;
        // A chat_color containing %message% acts as a template; otherwise it is put in front of
        // the message. Example: '&7» %message%' with 'hi' gives '&7» hi', and '&7' gives '&7hi'.
        if (chatColor.contains("%message%")) {
            coloredMessage = ColorUtils.colorize(chatColor.replace("%message%", message), itemPlaceholders);
        } else {
            coloredMessage = ColorUtils.colorize(chatColor + message, itemPlaceholders);
        }

        // Procesar items con ChatItemManager
        TextComponent messageComponent;
        // With a handler, the colored text goes to buildMessage together with the sender, and that
        // call returns the component to show.
        if (handler != null)
            messageComponent = handler.buildMessage(player, coloredMessage);
        else
            messageComponent = toTextComponent(coloredMessage);

        if (messageComponent == null) {
            // Nothing is returned when the message component could not be built, so callers must
            // handle null.
            return null;
        }

        // Aplicar hover y click al messageComponent después del mensaje
        @SuppressWarnings("unchecked")
        List<String> messageTooltip = (List<String>) format.getOrDefault("message_tooltip", null);
        // Message hover and click are set on the whole message component after it is built, so
        // they cover all of it.
        if (messageTooltip != null && !messageTooltip.isEmpty()) {
            TextComponent messageHover = new TextComponent("");
            for (int i = 0; i < messageTooltip.size(); i++) {
                messageHover.addExtra(toTextComponent(ColorUtils.colorize(replacePlaceholders(messageTooltip.get(i), player))));
                if (i < messageTooltip.size() - 1) {
                    messageHover.addExtra(new TextComponent("\n"));
                }
            }
            messageComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new BaseComponent[]{messageHover}));
        }
        String messageClickCommand = (String) format.getOrDefault("message_click_command", "");
        if (!messageClickCommand.isEmpty()) {
            String processedCommand = replacePlaceholders(messageClickCommand, player);
            if (isUrl(processedCommand)) {
                messageComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, processedCommand));
            } else {
                messageComponent.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, processedCommand));
            }
        }

        chatMessage.addExtra(messageComponent);

        return chatMessage;
    }

    /**
     * Builds the same line as one legacy string with no hover or click, returning 'name: message'
     * when no LuckPerms user is loaded.
     */
    public String formatChatMessageLegacy(Player player, String message) {
        User user = plugin.getLuckPerms().getUserManager().getUser(player.getUniqueId());
        if (user == null) {
            return player.getDisplayName() + ": " + message;
        }

        String group = user.getPrimaryGroup();
        Map<String, Object> format = getFormatsForGroup(group);

        // Obtener formatos sin procesar
        String rawVariablesExtras = (String) format.getOrDefault("variables-extras", "");
        String rawPrefix = (String) format.getOrDefault("prefix", "");
        String rawName = (String) format.getOrDefault("name", "&f%player_name%");
        String rawSuffix = (String) format.getOrDefault("suffix", "");
        String rawChatColor = (String) format.getOrDefault("chat_color", "&7");

        // Procesar PlaceholderAPI
        String variablesExtras = replacePlaceholders(rawVariablesExtras, player);
        String prefix = replacePlaceholders(rawPrefix, player);
        String name = replacePlaceholders(rawName, player);
        String suffix = replacePlaceholders(rawSuffix, player);
        String chatColor = replacePlaceholders(rawChatColor, player);

        // Formatear texto
        variablesExtras = variablesExtras.replaceFirst("^\\s+", "").replaceAll("\\s+", " ");
        prefix = prefix.replaceFirst("^\\s+", "").replaceAll("\\s+", " ");
        String nameFormatted = name.replaceFirst("^\\s+", "");
        String suffixFormatted = suffix.replaceFirst("^\\s+", "");

        // Determinar color base si inheritGroupColor está habilitado
        String baseColor = "&f";
        // Unlike formatChatMessage, inheritance runs only when the group exists and has a
        // non-empty display name, and the result does not fall back to &f.
        if (plugin.getConfigManager().shouldInheritGroupColor()) {
            Group groupObj = plugin.getLuckPerms().getGroupManager().getGroup(group);
            if (groupObj != null) {
                String displayName = groupObj.getDisplayName();
                if (displayName != null && !displayName.isEmpty()) {
                    // Prioridad 1: Usar el último color del prefijo formateado
                    String lastColor = getLastColorCode(prefix);
                    // If neither the prefix nor the display name holds a code, baseColor becomes
                    // empty and the name and suffix stay as they were.
                    baseColor = !lastColor.isEmpty() ? lastColor : findColorCode(displayName);

                    // Aplicar color al nombre si no tiene uno
                    if (!containsColorCode(nameFormatted)) {
                        nameFormatted = baseColor + nameFormatted;
                    }
                    // Aplicar color al suffix si no tiene uno y suffix-color es true
                    if (plugin.getConfigManager().shouldInheritSuffixColor() && !containsColorCode(suffixFormatted)) {
                        suffixFormatted = baseColor + suffixFormatted;
                    }
                }
            }
        }

        // Construir mensaje
        StringBuilder chatMessage = new StringBuilder();
        if (!variablesExtras.isEmpty()) chatMessage.append(ColorUtils.colorize(variablesExtras));
        // Prefix, name and suffix are appended even when empty, which adds nothing.
        chatMessage.append(ColorUtils.colorize(prefix))
                .append(ColorUtils.colorize(nameFormatted))
                .append(ColorUtils.colorize(suffixFormatted));

        // Mensaje con color
        List<String> itemPlaceholders = plugin.getChatItemManager() != null
                ? plugin.getChatItemManager().getPlaceholders()
                : Collections.singletonList("[item]");

        String coloredMessage;
        if (chatColor.contains("%message%")) {
            coloredMessage = ColorUtils.colorize(chatColor.replace("%message%", message), itemPlaceholders);
        } else {
            coloredMessage = ColorUtils.colorize(chatColor + message, itemPlaceholders);
        }
        chatMessage.append(coloredMessage);

        // Leading whitespace of the assembled line is stripped before it is returned.
        return chatMessage.toString().replaceFirst("^\\s+", "");
    }

    private Map<String, Object> getFormatsForGroup(String group) {
        // Groups with no merged entry get the global format map itself.
        return formatsByGroup.getOrDefault(group, globalFormat);
    }

    /**
     * Returns the group's chat_color after placeholder replacement, still in & form and not
     * colorized; gives &7 when no user is loaded or the key is missing.
     */
    public String getBaseChatColor(Player player) {
        User user = plugin.getLuckPerms().getUserManager().getUser(player.getUniqueId());
        if (user == null) {
            return "&7";
        }
        String group = user.getPrimaryGroup();
        Map<String, Object> format = getFormatsForGroup(group);
        String chatColor = (String) format.getOrDefault("chat_color", "&7");
        return replacePlaceholders(chatColor, player);
    }

    /**
     * Null becomes an empty string. PlaceholderAPI runs first when enabled, then the built-in
     * %player_name% and %player_displayname% tokens are filled from the Bukkit player, and leading
     * whitespace is removed.
     */
    private String replacePlaceholders(String str, Player player) {
        if (str == null) return "";
        if (plugin.isPlaceholderApiEnabled()) {
            str = PlaceholderAPI.setPlaceholders(player, str);
        }
        return str.replace("%player_name%", player.getName())
                .replace("%player_displayname%", player.getDisplayName())
                .replaceFirst("^\\s+", "");
    }

    /**
     * Returns the first & code as &x; § codes are searched only when no & code is found, and are
     * returned rewritten with &. Example: '§cAdmin' gives '&c', and '&zX&bY' gives '&b'.
     */
    private String findColorCode(String str) {
        if (str == null || str.isEmpty()) return "";

        // Loops stop one short of the end so charAt(i + 1) stays in range; a trailing & or § is
        // ignored.
        if (str.contains("&"))
            for (int i = 0; i < str.length() - 1; i++)
                if (str.charAt(i) == '&' && isColorCharacter(str.charAt(i + 1)))
                        return "&" + str.charAt(i + 1);
        if (str.contains("§"))
            for (int i = 0; i < str.length() - 1; i++)
                if (str.charAt(i) == '§' && isColorCharacter(str.charAt(i + 1)))
                        return "&" + str.charAt(i + 1);
        return "";
    }

    private boolean isColorCharacter(char ch) {
        // Case-insensitive: A and a both pass, as do the formatting codes k to o and reset r.
        return "0123456789abcdefklmnor".indexOf(Character.toLowerCase(ch)) != -1;
    }

    private boolean containsColorCode(String str) {
        if (str == null || str.isEmpty()) return false;
        // The contains check skips the hex regex for strings without &#.
        if (str.contains("&#") && hexColorPattern.matcher(str).find()) return true;
        return colorCodePattern.matcher(str).find();
    }

    /**
     * Returns the hex color from ColorUtils when it finds one, otherwise the last legacy code as
     * &x with § rewritten to &, and empty when there is none.
     */
    private String getLastColorCode(String str) {
        if (str == null || str.isEmpty()) return "";

        // Check for hex color first
        String hexColor = ColorUtils.getLastHexColor(str);
        if (!hexColor.isEmpty())
            return hexColor;

        String lastColor = "";
        // Later matches overwrite earlier ones, so '&a[&bVIP&a]' gives '&a'.
        for (int i = 0; i < str.length() - 1; i++) {
            char current = str.charAt(i);
            char next = str.charAt(i + 1);
            if ((current == '&' || current == '§') && isColorCharacter(next))
                lastColor = "&" + next;
        }
        return lastColor;
    }

    private boolean isUrl(String str) {
        // Only these two case-sensitive scheme prefixes make a click open a URL.
        return str != null && (str.startsWith("http://") || str.startsWith("https://"));
    }

    /**
     * Parses legacy-formatted text and wraps the pieces as children of one TextComponent, so a
     * single hover or click event can be set on it; null or empty input gives an empty component.
     */
    private TextComponent toTextComponent(String str) {
        if (str == null || str.isEmpty()) {
            return new TextComponent("");
        }
        BaseComponent[] components = TextComponent.fromLegacyText(str);
        if (components == null || components.length == 0) {
            return new TextComponent("");
        }
        return new TextComponent(components);
    }

}
