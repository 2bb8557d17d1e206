/*
 * Provides PlaceholderAPI placeholders under the quickchat identifier. They expose a player's chat
 * and private-message mute state from the mute manager, either as true/false or as the colorized
 * status text from settings.
 */
package net.ixlanor.quickchat.placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QuickchatExpansion extends PlaceholderExpansion {

    private final Quickchat plugin;

    public QuickchatExpansion(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "quickchat";
    }

    @Override
    public @NotNull String getAuthor() {
        return plugin.getDescription().getAuthors().get(0);
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String identifier) {
        if (player == null) {
            // Without a player there is no state to report, so an empty string is returned.
            return "";
        }

        if (identifier.equalsIgnoreCase("msg_enabled")) {
            // Reports enabled, the inverse of muted: a player with PMs muted gets false.
            return plugin.getMuteManager().isPmsMuted(player.getUniqueId()) ? "false" : "true";
        }

        if (identifier.equalsIgnoreCase("msg_status")) {
            // English defaults apply here when the settings lack these keys.
            return ColorUtils.colorize(plugin.getMuteManager().isPmsMuted(player.getUniqueId()) ?
                    plugin.getMuteManager().getSettings().getString("status-disabled", "&cDisabled") :
                    plugin.getMuteManager().getSettings().getString("status-enabled", "&aEnabled"));
        }

        if (identifier.equalsIgnoreCase("chat_enabled")) {
            return plugin.getMuteManager().isChatMuted(player.getUniqueId()) ? "false" : "true";
        }

        if (identifier.equalsIgnoreCase("chat_status")) {
            return ColorUtils.colorize(plugin.getMuteManager().isChatMuted(player.getUniqueId()) ?
                    plugin.getMuteManager().getSettings().getString("status-disabled", "&cDisabled") :
                    plugin.getMuteManager().getSettings().getString("status-enabled", "&aEnabled"));
        }

        // Null tells PlaceholderAPI the identifier is not one of these four.
        return null;
    }
}
