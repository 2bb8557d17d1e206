/*
 * Receives every message published on the subscribed Redis channel, decodes it with
 * RedisMessageData.fromJson and applies it to this server. onMessage runs on the Jedis subscriber
 * thread. It drops undecodable messages and any whose server id equals localServerId, then
 * dispatches on the type code. The private-message receiver lookup, network player tracking for
 * join, quit and heartbeat, and snapshot restore all run directly on that thread. Message
 * delivery, sounds, and ignore and mute checks are handed to FoliaUtils.runTask or runEntityTask,
 * which read the config values cached in volatile fields at construction.
 */
package net.ixlanor.quickchat.redis;

import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import redis.clients.jedis.JedisPubSub;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import unnamed.JoinMessageManager;

public class RedisSubscriber extends JedisPubSub {

    private final Quickchat plugin;
    private final RedisManager redisManager;
    private final String localServerId;

    /**
     * Filled once by loadCachedConfig, which only the constructor calls, so later config changes
     * are not seen by this subscriber. volatile makes the values written on the constructing
     * thread visible to the scheduled tasks that read them.
     */
    private volatile String pmFromFormat;
    private volatile boolean pmSoundEnabled;
    private volatile String pmSoundName;
    private volatile float pmSoundVolume;
    private volatile float pmSoundPitch;
    private volatile String spyFormat;

    public RedisSubscriber(Quickchat plugin, RedisManager redisManager, String localServerId) {
        this.plugin = plugin;
        this.redisManager = redisManager;
        this.localServerId = localServerId;
        loadCachedConfig();
    }

    /**
     * The format strings come from the plugin's config manager and the sound settings come
     * straight from the Bukkit config. Each setting has a default used when its key is absent.
     * Volume and pitch are narrowed from double to float, the types playSound takes.
     */
    private void loadCachedConfig() {
        this.pmFromFormat = plugin.getConfigManager().getString(
                "private-messages.format.from", "&b{sender} &3-> &b{receiver}&7: &f{message}");
        this.pmSoundEnabled = plugin.getConfig().getBoolean("private-messages.sound.enabled", true);
        this.pmSoundName = plugin.getConfig().getString("private-messages.sound.name", "ENTITY_EXPERIENCE_ORB_PICKUP");
        this.pmSoundVolume = (float) plugin.getConfig().getDouble("private-messages.sound.volume", 1.0);
        this.pmSoundPitch = (float) plugin.getConfig().getDouble("private-messages.sound.pitch", 1.0);
        this.spyFormat = plugin.getConfigManager().getString(
                "spy.format", "&c[Spy] {sender} -> {receiver}: {message}");
    }

    @Override
    public void onMessage(String channel, String message) {
        RedisMessageData data = RedisMessageData.fromJson(message);
        if (data == null) return;

        // Skips messages this server published itself, because Redis pub/sub delivers a
        // publication to every subscriber, including the publisher's own.
        if (localServerId.equals(data.getServerId())) return;

        String type = data.getType();

        // A type code with no branch here is ignored silently, though fromJson already returns
        // null for codes it does not know.
        if (RedisMessageData.TYPE_PM.equals(type)) {
            handlePrivateMessage(data);
        } else if (RedisMessageData.TYPE_JOIN.equals(type)) {
            handlePlayerJoin(data);
        } else if (RedisMessageData.TYPE_QUIT.equals(type)) {
            handlePlayerQuit(data);
        } else if (RedisMessageData.TYPE_HEARTBEAT.equals(type)) {
            handleHeartbeat(data);
        } else if (RedisMessageData.TYPE_STAFFCHAT.equals(type)) {
            handleStaffChat(data);
        } else if (RedisMessageData.TYPE_PUBLIC_CHAT.equals(type)) {
            handlePublicChat(data);
        } else if (RedisMessageData.TYPE_BROADCAST.equals(type)) {
            handleBroadcast(data);
        } else if (RedisMessageData.TYPE_SNAPSHOT.equals(type)) {
            handleSnapshot(data);
        } else if (RedisMessageData.TYPE_CLEAR_CHAT.equals(type)) {
            handleClearChat(data);
        }
    }

    private void handlePrivateMessage(RedisMessageData data) {
        String targetName = data.getTargetName();
        if (targetName == null) return;

        // The receiver is looked up by exact name on the subscriber thread. If that player is not
        // online on this server the message is dropped, since this handler only delivers to a
        // local player.
        Player receiver = Bukkit.getPlayerExact(targetName);
        if (receiver == null || !receiver.isOnline()) return;

        // Everything below runs as a task tied to the receiver, so delivery, the sound and the
        // state updates happen in the receiver's scheduler context.
        FoliaUtils.runEntityTask(plugin, receiver, () -> {
            String senderName = data.getSenderName();
            String message = data.getMessage();
            String serverTag = data.getServerId();

            // A missing or malformed sender UUID leaves senderUuid null. That skips the ignore
            // check below, but the message is still delivered.
            UUID senderUuid = null;
            if (data.getSenderUuid() != null) {
                try {
                    senderUuid = UUID.fromString(data.getSenderUuid());
                } catch (IllegalArgumentException ignored) {
                }
            }

            // Check ignore
            if (senderUuid != null && plugin.getIgnoreManager().isIgnored(receiver.getUniqueId(), senderUuid)) {
                return;
            }

            if (plugin.getMuteManager() != null
                    && plugin.getMuteManager().isPmsMuted(receiver.getUniqueId())) {
                return;
            }

            // Example: with the default format, sender s1, receiver r1, message hi and tags off,
            // the line is "&bs1 &3-> &br1&7: &fhi" before colorizing. With tags on, the rendered
            // tag sits directly before s1 inside {sender}.
            String tag = "";
            if (redisManager.isShowServerTag()) {
                tag = redisManager.getServerTagFormat().replace("{server}", serverTag);
            }
            String formattedMessage = pmFromFormat
                    .replace("{sender}", tag + senderName)
                    .replace("{receiver}", receiver.getName())
                    .replace("{message}", message);

            // Only leading whitespace of the assembled line is removed; inner and trailing spaces
            // are kept.
            formattedMessage = formattedMessage.replaceFirst("^\\s+", "");
            receiver.sendMessage(ColorUtils.colorize(formattedMessage));

            if (pmSoundEnabled) {
                try {
                    // Sound.valueOf throws for a name that is not a Sound constant. The catch
                    // keeps a bad config value from aborting the task; the message has already
                    // been sent, so it simply plays no sound.
                    org.bukkit.Sound sound = org.bukkit.Sound.valueOf(pmSoundName);
                    receiver.playSound(receiver.getLocation(), sound, pmSoundVolume, pmSoundPitch);
                } catch (Exception ignored) {
                }
            }

            // Records the remote sender's name and server for this receiver. This happens only
            // after delivery, so it is never reached for ignored or PM-muted messages.
            plugin.getPrivateMessageManager().setLastCrossServerSender(receiver.getUniqueId(), senderName, serverTag);

            // Spies only see messages that were actually delivered, because the ignore and mute
            // returns come first. The receiver is skipped in the spy loop, since they already got
            // the normal line.
            if (plugin.getPrivateMessageManager().hasAnySpyEnabled()) {
                String spyTag = "";
                if (redisManager.isShowServerTag()) {
                    spyTag = redisManager.getServerTagFormat().replace("{server}", serverTag);
                }
                String spyMessage = spyFormat
                        .replace("{sender}", spyTag + senderName)
                        .replace("{receiver}", receiver.getName())
                        .replace("{message}", message);

                spyMessage = spyMessage.replaceFirst("^\\s+", "");
                String spyColored = ColorUtils.colorize(spyMessage);

                java.util.UUID recipientUuid = receiver.getUniqueId();
                for (java.util.UUID spyUuid : plugin.getPrivateMessageManager().getSpySet()) {
                    if (spyUuid.equals(recipientUuid)) continue;

                    Player spy = Bukkit.getPlayer(spyUuid);
                    if (spy != null && spy.isOnline()) {
                        spy.sendMessage(spyColored);
                    }
                }
            }
        });
    }

    /**
     * Tracking is updated even when the join text is empty or cross-server join messages are off;
     * only the broadcast depends on those.
     */
    private void handlePlayerJoin(RedisMessageData data) {
        String playerName = data.getPlayerName();
        if (playerName != null) {
            redisManager.addNetworkPlayer(playerName, data.getServerId());
        }

        String formattedMessage = data.getFormattedMessage();
        if (formattedMessage == null || formattedMessage.isEmpty()) return;

        JoinMessageManager joinMessageManager = plugin.getJoinMessageManager();
        if (joinMessageManager != null && joinMessageManager.isCrossServerActive()) {
            FoliaUtils.runTask(plugin, () -> {
                String colored = ColorUtils.colorize(formattedMessage);
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.sendMessage(colored);
                }
            });
        }
    }

    private void handlePlayerQuit(RedisMessageData data) {
        String playerName = data.getPlayerName();
        if (playerName != null) {
            String trackedServer = redisManager.getPlayerServer(playerName);
            // Removes the player only when no server is tracked for them, or when the tracked
            // server is the one reporting the quit. Example: a player moves from server A to B and
            // B's JOIN arrives first, so tracking says B. A's later QUIT carries A, which does not
            // match, so the entry for B is kept.
            if (trackedServer == null || trackedServer.equals(data.getServerId())) {
                redisManager.removeNetworkPlayer(playerName);
            }
        }

        String formattedMessage = data.getFormattedMessage();
        if (formattedMessage == null || formattedMessage.isEmpty()) return;

        JoinMessageManager joinMessageManager = plugin.getJoinMessageManager();
        if (joinMessageManager != null && joinMessageManager.isCrossServerActive()) {
            FoliaUtils.runTask(plugin, () -> {
                String colored = ColorUtils.colorize(formattedMessage);
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.sendMessage(colored);
                }
            });
        }
    }

    /**
     * Passes the remote server's full player list and the sender's timestamp to the manager. For a
     * parsed heartbeat the array is never null, because fromJson either builds it or returns null.
     */
    private void handleHeartbeat(RedisMessageData data) {
        String serverId = data.getServerId();
        String[] players = data.getPlayers();
        if (players != null) {
            redisManager.updateServerPlayers(serverId, players, data.getTimestamp());
        }
    }

    /**
     * Staff chat goes to the console and to online players with the quickchat.staffchat
     * permission. The server tag is prepended before colorizing, so color codes in the tag are
     * translated too.
     */
    private void handleStaffChat(RedisMessageData data) {
        String formattedMessage = data.getFormattedMessage();
        if (formattedMessage == null) return;

        FoliaUtils.runTask(plugin, () -> {
            String tag = "";
            if (redisManager.isShowServerTag()) {
                tag = redisManager.getServerTagFormat().replace("{server}", data.getServerId());
            }

            String colored = ColorUtils.colorize(tag + formattedMessage);
            Bukkit.getConsoleSender().sendMessage(colored);
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("quickchat.staffchat")) {
                    player.sendMessage(colored);
                }
            }
        });
    }

    /**
     * Here formattedMessage is component JSON, not legacy text. It is parsed into BaseComponents
     * and sent with the server tag in front. If parsing fails, the original string is sent as
     * legacy colored text by sendPublicChatLegacy.
     */
    private void handlePublicChat(RedisMessageData data) {
        String formattedMessage = data.getFormattedMessage();
        if (formattedMessage == null) return;

        FoliaUtils.runTask(plugin, () -> {
            java.util.UUID senderUuid = null;
            if (data.getSenderUuid() != null) {
                try {
                    senderUuid = java.util.UUID.fromString(data.getSenderUuid());
                } catch (IllegalArgumentException ignored) {
                }
            }

            // The set of players who ignore the sender is fetched once and checked per recipient.
            // Without a usable sender UUID, no recipient is filtered for ignoring.
            java.util.Set<java.util.UUID> senderIgnoredBy = (senderUuid != null)
                    ? plugin.getIgnoreManager().getWhoIgnores(senderUuid) : null;

            String processedMessage = formattedMessage;
            // Without hex support, replace "#rrggbb" colors in the JSON with the nearest named color
            if (!ColorUtils.isSupportsHex()) {
                StringBuilder sb = new StringBuilder(processedMessage.length());
                // Scans for each "color":" value and copies the text between matches unchanged.
                // Example: for {"text":"hi","color":"&#12ab34"}, the text up to "color":" is
                // copied, then the optional & and the # are skipped. 12ab34 passes isValidHex and
                // is replaced by the named color from ColorUtils, and i moves past the six digits
                // to the closing quote.
                int i = 0;
                String target = "\"color\":\"";
                while (i < processedMessage.length()) {
                    int idx = processedMessage.indexOf(target, i);
                    if (idx == -1) {
                        sb.append(processedMessage, i, processedMessage.length());
                        break;
                    }
                    sb.append(processedMessage, i, idx + target.length());
                    int colorStart = idx + target.length();
                    int hexStart = colorStart;
                    if (hexStart < processedMessage.length() && processedMessage.charAt(hexStart) == '&') {
                        hexStart++;
                    }
                    // The test hexStart + 7 <= length guarantees the # and all six digits lie
                    // inside the string before substring is taken.
                    if (hexStart < processedMessage.length() && processedMessage.charAt(hexStart) == '#'
                            && hexStart + 7 <= processedMessage.length()) {
                        String hex = processedMessage.substring(hexStart + 1, hexStart + 7);
                        if (isValidHex(hex)) {
                            sb.append(ColorUtils.approximateHexToChatColorName(hex));
                            i = hexStart + 7;
                            continue;
                        }
                    }
                    // A value that is not a six-digit hex color is left unchanged. i returns to
                    // just after "color":", and the next search starts there, so nothing already
                    // appended is copied twice.
                    i = colorStart;
                }
                processedMessage = sb.toString();
            }

            BaseComponent[] components;
            try {
                components = ComponentSerializer.parse(processedMessage);
            } catch (Exception e) {
                // Falls back using the unmodified formattedMessage, not processedMessage, and
                // returns so the component path sends nothing.
                sendPublicChatLegacy(data, formattedMessage);
                return;
            }

            // An empty root component holds the optional tag and the parsed parts as extras, so
            // every recipient and the console get one combined message.
            net.md_5.bungee.api.chat.TextComponent fullMessage = new net.md_5.bungee.api.chat.TextComponent("");

            if (redisManager.isShowServerTag()) {
                String tag = redisManager.getServerTagFormat().replace("{server}", data.getServerId());
                // The tag is colorized as legacy text and then converted to components, unlike the
                // body, which arrives as JSON.
                fullMessage.addExtra(new net.md_5.bungee.api.chat.TextComponent(
                        TextComponent.fromLegacyText(ColorUtils.colorize(tag))));
            }

            for (BaseComponent comp : components) {
                fullMessage.addExtra(comp);
            }

            // Recipients who are chat-muted or who ignore the sender are skipped. The console copy
            // below is sent as legacy text with no filter.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (plugin.getMuteManager() != null
                        && plugin.getMuteManager().isChatMuted(player.getUniqueId())) {
                    continue;
                }

                if (senderIgnoredBy != null && senderIgnoredBy.contains(player.getUniqueId())) {
                    continue;
                }

                ColorUtils.sendMessageWithSender(player, senderUuid, fullMessage);
            }

            Bukkit.getConsoleSender().sendMessage(fullMessage.toLegacyText());

            // Mentions are checked against the uncolored raw text when the publisher included it.
            // Without an rm value, no mention notices are sent.
            String rawMessage = data.getRawMessage();
            if (rawMessage != null && plugin.getMentionHandler() != null) {
                plugin.getMentionHandler().notifyMentions(rawMessage, data.getSenderName());
            }
        });
    }

    /**
     * Called from inside the public chat task when the JSON cannot be parsed, and treats the
     * string as legacy color codes. It applies the same mute, ignore, console and mention steps as
     * the component path.
     */
    private void sendPublicChatLegacy(RedisMessageData data, String formattedMessage) {
        String tag = "";
        if (redisManager.isShowServerTag()) {
            tag = redisManager.getServerTagFormat().replace("{server}", data.getServerId());
        }
        String colored = ColorUtils.colorize(tag + formattedMessage);

        UUID senderUuid = null;
        if (data.getSenderUuid() != null) {
            try {
                senderUuid = UUID.fromString(data.getSenderUuid());
            } catch (IllegalArgumentException ignored) {
            }
        }

        java.util.Set<java.util.UUID> senderIgnoredBy = (senderUuid != null)
                ? plugin.getIgnoreManager().getWhoIgnores(senderUuid) : null;

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.getMuteManager() != null
                    && plugin.getMuteManager().isChatMuted(player.getUniqueId())) {
                continue;
            }
            if (senderIgnoredBy != null && senderIgnoredBy.contains(player.getUniqueId())) {
                continue;
            }
            player.sendMessage(colored);
        }

        Bukkit.getConsoleSender().sendMessage(colored);

        String rawMessage = data.getRawMessage();
        if (rawMessage != null && plugin.getMentionHandler() != null) {
            plugin.getMentionHandler().notifyMentions(rawMessage, data.getSenderName());
        }
    }

    /**
     * Accepts exactly six characters, each in 0-9, a-f or A-F; any other length returns false at
     * once.
     */
    private static boolean isValidHex(String hex) {
        if (hex.length() != 6) return false;
        for (int j = 0; j < 6; j++) {
            char c = hex.charAt(j);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike public chat, no mute or ignore filter is applied before Bukkit.broadcastMessage.
     */
    private void handleBroadcast(RedisMessageData data) {
        String formattedMessage = data.getFormattedMessage();
        if (formattedMessage == null) return;

        FoliaUtils.runTask(plugin, () -> {
            String colored = ColorUtils.colorize(formattedMessage);
            Bukkit.broadcastMessage(colored);
        });
    }

    /**
     * Runs on the subscriber thread without scheduling. Only restoreSnapshot is called here.
     */
    private void handleSnapshot(RedisMessageData data) {
        // When the plugin has no chat item manager, the snapshot is dropped.
        if (plugin.getChatItemManager() != null) {
            plugin.getChatItemManager().restoreSnapshot(
                    data.getSnapshotId(),
                    data.getPlayerName(),
                    data.isEnderChest(),
                    data.getSerializedItems()
            );
        }
    }

    /**
     * No payload is read. onMessage already discards this server's own messages, so only clears
     * published by other servers reach clearGlobalChatLocal here.
     */
    private void handleClearChat(RedisMessageData data) {
        FoliaUtils.runTask(plugin, () -> {
            if (plugin.getChatManager() != null) {
                plugin.getChatManager().clearGlobalChatLocal();
            }
        });
    }
}
