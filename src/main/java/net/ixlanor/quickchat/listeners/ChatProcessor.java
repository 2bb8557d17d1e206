/*
 * Handles a player's chat line in two stages: preProcess decides whether the line may go out at
 * all, and processAndSend filters, colors, formats and delivers it. Every PreProcessResult that
 * preProcess returns asks the caller to cancel the platform event, so all delivery happens here
 * and not through the server. processAndSend first removes recipients from the caller's collection
 * by world isolation, then builds the text, sends the formatted component to each remaining
 * recipient who is neither chat-disabled nor ignoring the sender, logs to console, relays to
 * Discord and publishes over Redis when cross-server chat is on. Callers run preProcess first and
 * call processAndSend only when shouldProcess is true.
 */
package net.ixlanor.quickchat.listeners;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import unnamed.WorldIsolationManager;

public class ChatProcessor {

    private final Quickchat plugin;

    public ChatProcessor(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * Outcome of preProcess. Each return in preProcess sets shouldCancel to true, so shouldProcess
     * alone decides whether processAndSend runs; only the last return sets it.
     */
    public static class PreProcessResult {
        public final boolean shouldCancel;
        public final boolean shouldProcess;
        
        public PreProcessResult(boolean shouldCancel, boolean shouldProcess) {
            this.shouldCancel = shouldCancel;
            this.shouldProcess = shouldProcess;
        }
    }

    /**
     * Checks run in a fixed order and the first match ends the call: global mute (skipped with the
     * bypass permission), then staff chat mode, then the sender's own chat-disabled flag.
     */
    public PreProcessResult preProcess(Player player, String message) {
        if (plugin.getChatManager().isGlobalChatMuted() && !player.hasPermission("quickchat.bypass.mutechat")) {
            String mutedMessage = plugin.getChatManager().getMessage("message", "&c&l[CHAT] &cGlobal chat is currently muted.");
            player.sendMessage(ColorUtils.colorize(mutedMessage));
            return new PreProcessResult(true, false);
        }

        // A player in staff chat mode has the line sent to staff chat and never
        // broadcast, even if it looks like ordinary chat.
        if (plugin.getStaffChatManager() != null && plugin.getStaffChatManager().hasStaffChat(player)) {
            plugin.getStaffChatManager().sendStaffChat(player, message);
            return new PreProcessResult(true, false);
        }

        // The same mute-manager flag later hides chat from recipients; here it stops the sender,
        // and no permission bypasses it.
        if (plugin.getMuteManager() != null && plugin.getMuteManager().isChatMuted(player.getUniqueId())) {
            String disabledMsg = plugin.getMuteManager().getSettings().getString("messages.cannot-send-chat-disabled",
                    "&cYou cannot send messages because you have global chat disabled.");
            String prefix = plugin.getMuteManager().getSettings().getString("messages.prefix", "");
            player.sendMessage(ColorUtils.colorize(prefix + disabledMsg));
            return new PreProcessResult(true, false);
        }

        return new PreProcessResult(true, true);
    }

    /**
     * The recipients collection is changed in place, because filterRecipientsByWorld removes
     * entries through its iterator, so the caller must pass a collection that supports removal.
     */
    public void processAndSend(Player player, String message, Collection<? extends Player> recipients) {
        filterRecipientsByWorld(player, recipients);

        // Both filters work on the raw input, before any color codes are translated or stripped.
        if (!player.hasPermission("quickchat.bypass.textfilters")) {
            
            if (plugin.getConfigManager().isReduceRepeatedCharactersEnabled()) {
                message = ColorUtils.reduceRepeatedCharacters(message, plugin.getConfigManager().getMaxRepeatedCharacters());
            }
            
            if (plugin.getConfigManager().isConvertUppercaseEnabled()) {
                message = ColorUtils.convertUppercase(message,
                        plugin.getConfigManager().getUppercaseThresholdPercentage(),
                        plugin.getConfigManager().getMinUppercaseMessageLength());
            }
        }

        // The same placeholder list goes to both color paths; it is empty when no chat item
        // manager is loaded.
        List<String> itemPlaceholders = (plugin.getChatItemManager() != null)
                ? plugin.getChatItemManager().getPlaceholders()
                : Collections.emptyList();

        String cleanMessage;
        // Without quickchat.colors the color codes are stripped rather than translated.
        if (player.hasPermission("quickchat.colors")) {
            cleanMessage = ColorUtils.colorize(message, itemPlaceholders);
        } else {
            cleanMessage = ColorUtils.stripUnparsedColors(message, itemPlaceholders);
        }

        // Snapshot taken before mention processing and the per-player color format; this version is
        // what is published across the network, while the formatted one goes to local recipients.
        String coloredMessage = cleanMessage;

        if (plugin.getMentionHandler() != null) {
            cleanMessage = plugin.getMentionHandler().formatMentions(player, cleanMessage);
        }

        if (plugin.getChatColorsManager() != null) {
            String format = plugin.getChatColorsManager().getColor(player);
            if (format != null) {
                Set<String> styles = plugin.getChatColorsManager().getStyles(player);
                StringBuilder sb = new StringBuilder();
                for (String s : styles) sb.append(s);

                // A format with %message% wraps the text, e.g. "&b[%message%]" with styles "&l"
                // gives "&b[&lhello]"; otherwise format and styles are prefixed, so styles apply
                // with no color chosen too.
                if (format.contains("%message%")) {
                    cleanMessage = format.replace("%message%", sb.toString() + cleanMessage);
                } else {
                    cleanMessage = format + sb.toString() + cleanMessage;
                }
            }
        }

        RedisManager redis = plugin.getRedisManager();
        // Cross-server publishing needs all three: a Redis manager, enabled, and cross-server chat
        // switched on.
        boolean isNetwork = redis != null && redis.isEnabled() && redis.isCrossServerChat();

        TextComponent finalMessage = plugin.getFormatManager().formatChatMessage(player, cleanMessage);

        // A null formatted message stops everything: no bubble, no delivery, no console log, no
        // Discord relay and no network publish.
        if (finalMessage == null) return;

        // The bubble gets the text after mentions and the per-player color format, not the
        // formatted component.
        if (plugin.getChatBubbleManager() != null) {
            plugin.getChatBubbleManager().showBubble(player, cleanMessage);
        }

        for (Player recipient : recipients) {

            // A recipient with chat disabled gets nothing unless the sender holds the mute bypass
            // permission; the ignore check is separate and has no bypass.
            boolean targetMuted = plugin.getMuteManager() != null &&
                    plugin.getMuteManager().isChatMuted(recipient.getUniqueId()) &&
                    !player.hasPermission("quickchat.bypass.mutechat");

            if (!targetMuted && !plugin.getIgnoreManager().isIgnored(recipient, player)) {
                ColorUtils.sendMessageWithSender(recipient, player.getUniqueId(), finalMessage);
            }
        }

        // The console line uses the same mention- and color-formatted text as local recipients,
        // run through the configured log format.
        String logFormat = plugin.getConfigManager().getConsoleLogFormat();
        String logMessage = formatConsoleMessage(player, cleanMessage, logFormat);
        Bukkit.getConsoleSender().sendMessage(ColorUtils.colorize(logMessage));

        if (plugin.getDiscordSrvManager() != null) {
            String discordMessage = ColorUtils.colorize(cleanMessage);
            plugin.getDiscordSrvManager().sendToDiscord(player, discordMessage);
        }

        // Other servers get both the serialized component and coloredMessage, so they receive the
        // text without this server's mention markup or color format.
        if (isNetwork) {
            String jsonComponent = ComponentSerializer.toString(finalMessage);
            redis.publishPublicChat(player.getName(), player.getUniqueId().toString(), jsonComponent, coloredMessage);
        }
    }

    /**
     * If the sender's world is isolated, only recipients in that same world remain. Otherwise
     * recipients in isolated worlds are removed unless one-way mode is on. Example: sender in
     * "lobby" (not isolated), recipient in "arena" (isolated): with oneWay false the recipient is
     * removed, with oneWay true it is kept.
     */
    private void filterRecipientsByWorld(Player sender, Collection<? extends Player> recipients) {
    	WorldIsolationManager manager = plugin.getWorldIsolationManager();

    	if (manager == null || !manager.isEnabled()) {
    	    return;
    	}

        if (sender.hasPermission("quickchat.bypass.worldisolation")) {
            return;
        }

        // Names are lowercased with Locale.ROOT, so "Arena" and "arena" compare equal whatever the
        // server locale, and isIsolated is always asked with the lowercase name.
        String senderWorld = sender.getWorld().getName().toLowerCase(java.util.Locale.ROOT);
        boolean senderIsolated = manager.isIsolated(senderWorld);
        boolean oneWay = manager.isOneWay();

        Iterator<? extends Player> iterator = recipients.iterator();
        while (iterator.hasNext()) {
            Player recipient = iterator.next();
            
            // The sender is never removed, so the sender's own line still reaches them.
            if (recipient.getUniqueId().equals(sender.getUniqueId())) {
                continue;
            }

            String recipientWorld = recipient.getWorld().getName().toLowerCase(java.util.Locale.ROOT);

            if (senderIsolated) {
                if (!recipientWorld.equals(senderWorld)) {
                    iterator.remove();
                }
            } else {
                if (!oneWay && manager.isIsolated(recipientWorld)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * {message} is inserted first, then PlaceholderAPI runs if enabled, and only then are the two
     * player placeholders replaced literally, so those two resolve even without PlaceholderAPI.
     */
    private String formatConsoleMessage(Player sender, String message, String format) {
        String result = format.replace("{message}", message);

        if (plugin.isPlaceholderApiEnabled()) {
            result = me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(sender, result);
        }

        return result
                .replace("%player_name%", sender.getName())
                .replace("%player_displayname%", sender.getDisplayName());
    }
}
