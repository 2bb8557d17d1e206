/*
 * Loads per-player chat state when a player joins, drops it when they leave, and coordinates join
 * and leave messages with other servers through Redis. On join, saved data is read off the main
 * thread, then applied on the player's own entity thread to the color, ignore, mute and join-theme
 * managers before the custom join message is broadcast and published. On quit, the leave message
 * is built from the player's theme first, then each manager forgets the player, and the quit is
 * published either at once or after a delay that checks whether the player is still online
 * elsewhere on the network.
 */
package net.ixlanor.quickchat.listeners;

import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.storage.StorageProvider;
import net.ixlanor.quickchat.utils.CooldownUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import unnamed.ChatColorMenu;
import unnamed.IgnoreManager;
import unnamed.JoinMessageManager;

public class PlayerJoinQuitListener implements Listener {

    private final Quickchat plugin;

    public PlayerJoinQuitListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();

        JoinMessageManager joinManager = plugin.getJoinMessageManager();
        if (joinManager != null && joinManager.isEnabled()) {
            // The vanilla join message is cleared at once; the custom one is sent later, after the
            // data load.
            event.setJoinMessage(null);
        }

        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            // Asynchronously load all the data from storage
            StorageProvider.PlayerData data = plugin.getStorageProvider().loadAllPlayerData(uuid);

            // Switch to the entity's thread (crucial for Folia) before interacting with the player
            FoliaUtils.runEntityTask(plugin, event.getPlayer(), () -> {
                // The player may have quit during the load; the quit handler has already cleared
                // their state, so restoring it now would leave it behind.
                if (!event.getPlayer().isOnline()) return;

                ChatColorMenu chatColorsManager = plugin.getChatColorsManager();
                if (chatColorsManager != null) {
                    chatColorsManager.restorePlayerData(uuid, data.getColor(), data.getStyles());
                    // Permissions are rechecked against the values just restored, after
                    // restorePlayerData.
                    chatColorsManager.revalidatePermissions(event.getPlayer());
                }

                IgnoreManager ignoreManager = plugin.getIgnoreManager();
                if (ignoreManager != null) {
                    ignoreManager.internalLoadData(uuid, data.getIgnoredPlayers());
                }

                if (plugin.getMuteManager() != null) {
                    plugin.getMuteManager().setMuteState(uuid, data.isChatDisabled(), data.isPmsDisabled());
                }

                String networkJoinMessage = null;
                boolean wasOnline = false;

                // The network online check is read before removeNetworkPlayer runs for the same
                // name. A player still listed, for example while moving between servers, counts as
                // wasOnline, and their join message is neither broadcast locally nor sent on.
                if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
                    if (joinManager != null && joinManager.isCrossServerActive() && joinManager.isCrossServer()) {
                        if (plugin.getRedisManager().isPlayerOnlineNetwork(event.getPlayer().getName())) {
                            wasOnline = true;
                        }
                    }
                    plugin.getRedisManager().removeNetworkPlayer(event.getPlayer().getName());
                }

                if (joinManager != null && joinManager.isEnabled()) {
                    joinManager.restoreTheme(uuid, data.getJoinMessage(), data.getLeaveMessage());
                    joinManager.validatePermission(event.getPlayer());

                    if (!wasOnline) {
                        networkJoinMessage = joinManager.getJoinMessage(event.getPlayer());
                        if (networkJoinMessage != null) {
                            for (Player p : Bukkit.getOnlinePlayers()) {
                                p.sendMessage(networkJoinMessage);
                            }
                        }
                    }
                }

                if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
                    // publishPlayerJoin runs whenever Redis is enabled; crossMsg is null unless
                    // cross-server messages are active and the player was not already online, and
                    // it is also null when no join message was built.
                    String crossMsg = (joinManager != null && joinManager.isCrossServerActive() && !wasOnline) ? networkJoinMessage : null;
                    plugin.getRedisManager().publishPlayerJoin(event.getPlayer().getName(), crossMsg);
                }
            });
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerQuit(PlayerQuitEvent event) {
        String playerName = event.getPlayer().getName();
        String localQuitMessage = null;

        JoinMessageManager joinManager = plugin.getJoinMessageManager();
        if (joinManager != null && joinManager.isEnabled()) {
            // Built before forgetTheme below, because it depends on the theme still held for this
            // player.
            localQuitMessage = joinManager.getLeaveMessage(event.getPlayer());
            // In cross-server mode the vanilla quit message is dropped and the delayed task below
            // broadcasts it instead; otherwise it is set on the event directly.
            if (joinManager.isCrossServer()) {
                event.setQuitMessage(null);
            } else {
                event.setQuitMessage(localQuitMessage);
            }
        }


        if (plugin.getAntiPopupManager() != null) {
            plugin.getAntiPopupManager().removePlayer(playerName);
        }

        UUID uuid = event.getPlayer().getUniqueId();

        ChatColorMenu chatColorsManager = plugin.getChatColorsManager();
        if (chatColorsManager != null) {
            chatColorsManager.removePlayerData(uuid);
        }

        IgnoreManager ignoreManager = plugin.getIgnoreManager();
        if (ignoreManager != null) {
            ignoreManager.internalUnloadData(uuid);
        }

        if (plugin.getMuteManager() != null) {
            plugin.getMuteManager().removePlayer(uuid);
        }

        if (plugin.getPrivateMessageManager() != null) {
            plugin.getPrivateMessageManager().cleanupPlayer(uuid);
        }

        if (plugin.getStaffChatManager() != null) {
            plugin.getStaffChatManager().removePlayer(uuid);
        }

        if (joinManager != null) {
            joinManager.forgetTheme(uuid);
        }

        CooldownUtils.removePlayer(uuid);

        if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            if (joinManager != null && joinManager.isEnabled() && joinManager.isCrossServerActive()) {
                if (joinManager.isCrossServer()) {
                    final String finalQuitMessage = localQuitMessage;
                    // After a delay of 20 the task publishes only if the network no longer lists
                    // the player, so a server switch sends no quit. A null or empty message is not
                    // broadcast locally but is still published.
                    FoliaUtils.runTaskLater(plugin, () -> {
                        if (!plugin.getRedisManager().isPlayerOnlineNetwork(playerName)) {
                            if (finalQuitMessage != null && !finalQuitMessage.isEmpty()) {
                                for (Player p : Bukkit.getOnlinePlayers()) {
                                    p.sendMessage(finalQuitMessage);
                                }
                            }
                            plugin.getRedisManager().publishPlayerQuit(playerName, finalQuitMessage);
                        }
                    }, 20L);
                } else {
                    // Without cross-server mode the quit is published at once with the local
                    // message.
                    plugin.getRedisManager().publishPlayerQuit(playerName, localQuitMessage);
                }
            } else {
                // When join messages or cross-server messages are off, the quit is still published
                // but with no message text.
                plugin.getRedisManager().publishPlayerQuit(playerName, null);
            }
        }
    }
}
