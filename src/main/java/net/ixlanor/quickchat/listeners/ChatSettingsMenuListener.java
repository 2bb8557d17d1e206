/*
 * Handles clicks in the chat settings menu, which it spots by matching the view title against the
 * colorized menu.title setting. Clicks on the configured global-chat or PM slot toggle that mute
 * in the mute manager. The player then gets a message with the new state, and the chatsettings
 * command executor redraws the status items. Settings are fetched again on every click.
 */
package net.ixlanor.quickchat.listeners;

import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CooldownUtils;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

import unnamed.ChatSettingsCommand;

public class ChatSettingsMenuListener implements Listener {

    private final Quickchat plugin;

    public ChatSettingsMenuListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        FileConfiguration config = plugin.getMuteManager().getSettings();
        String guiTitle = ColorUtils.colorize(config.getString("menu.title", "&8Ajustes de Chat"));

        if (event.getView().getTitle().equals(guiTitle)) {
            // Cancelling comes before the empty-slot check, so clicks on empty slots are blocked
            // as well.
            event.setCancelled(true);

            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) {
                return;
            }

            Player player = (Player) event.getWhoClicked();
            UUID uuid = player.getUniqueId();

            // Throttles each player under the settings_gui key with a value of 500, so rapid
            // clicks cannot toggle repeatedly; the click stays cancelled either way.
            if (CooldownUtils.isOnCooldown(uuid, "settings_gui", 500)) {
                return;
            }

            int slot = event.getRawSlot();

            // Both slots fall back to -1 when their key is absent; they are compared with the raw
            // slot, which counts from the top inventory.
            int globalChatSlot = config.getInt("menu.global-chat-item.slot", -1);
            int pmsSlot = config.getInt("menu.pms-item.slot", -1);

            if (slot == globalChatSlot) {
                plugin.getMuteManager().toggleChatMute(uuid);
                // State is read after the toggle, so a now-muted player gets the disabled text;
                // with defaults the message becomes "&eHas &cDesactivado el chat." before the
                // prefix is added and colors are applied.
                String status = plugin.getMuteManager().isChatMuted(uuid) ? config.getString("status-disabled", "&cDesactivado") : config.getString("status-enabled", "&aActivado");
                String messageTemplate = config.getString("messages.chat-disabled-broadcast", "&eHas %status% el chat.");
                String prefix = config.getString("messages.prefix", "");

                player.sendMessage(ColorUtils.colorize(prefix + messageTemplate.replace("%status%", status)));

                // Redraws the status items in the same open inventory so the menu shows the new
                // state without reopening.
                ChatSettingsCommand settingsCommand = (ChatSettingsCommand) plugin.getCommand("chatsettings").getExecutor();
                if (settingsCommand != null) {
                    settingsCommand.addStatusItems(player, event.getInventory());
                }

            } else if (slot == pmsSlot) {
                // Same flow as the global chat slot, using the PM mute state and the
                // pms-disabled-broadcast template.
                plugin.getMuteManager().togglePmsMute(uuid);
                String status = plugin.getMuteManager().isPmsMuted(uuid) ? config.getString("status-disabled", "&cDesactivado") : config.getString("status-enabled", "&aActivado");
                String messageTemplate = config.getString("messages.pms-disabled-broadcast", "&eHas %status% los PMs.");
                String prefix = config.getString("messages.prefix", "");

                player.sendMessage(ColorUtils.colorize(prefix + messageTemplate.replace("%status%", status)));

                ChatSettingsCommand settingsCommand = (ChatSettingsCommand) plugin.getCommand("chatsettings").getExecutor();
                if (settingsCommand != null) {
                    settingsCommand.addStatusItems(player, event.getInventory());
                }
            }
        }
    }
}
