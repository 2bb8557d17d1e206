/*
 * Routes private messages between players. sendPrivateMessage runs a chain of gates before it
 * formats and delivers both copies: the global PM mute, world isolation, the target's own PM mute,
 * the ignore list and a cancellable PrivateMessageEvent. After delivery it plays a sound, records
 * the reply target and echoes the message to spies. sendCrossServerMessage checks only the global
 * mute, shows the sender their copy, publishes through Redis and notifies local spies. Reply state
 * is kept as local sender UUIDs or as remote sender name and server, and each recording path
 * clears the other kind, so a receiver holds at most one kind of last sender.
 */
package unnamed;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.events.PrivateMessageEvent;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class PrivateMessageManager {

    private final Quickchat plugin;
    /**
     * Receiver UUID to the UUID of the last local player who messaged them; it is removed when a
     * cross-server sender is recorded for that receiver.
     */
    private final Map<UUID, UUID> lastMessageSenders;
    /**
     * Players who receive copies of other people's private messages; a concurrent key set, so it
     * can be iterated while players toggle in and out.
     */
    private final Set<UUID> spies;
    /**
     * Receiver UUID to the name of the last remote sender, kept in step with the server map below.
     */
    private final Map<UUID, String> lastCrossServerSenderNames;
    private final Map<UUID, String> lastCrossServerSenderServers;
    private boolean soundEnabled;
    private String soundName;
    private Sound sound;
    private boolean customSound;
    private float soundVolume;
    private float soundPitch;
    /**
     * Set after the first sound failure so the warning is logged only once per settings load.
     */
    private boolean soundErrorLogged;

    public PrivateMessageManager(Quickchat plugin) {
        this.plugin = plugin;
        this.lastMessageSenders = new ConcurrentHashMap<>();
        this.spies = ConcurrentHashMap.newKeySet();
        this.lastCrossServerSenderNames = new ConcurrentHashMap<>();
        this.lastCrossServerSenderServers = new ConcurrentHashMap<>();
        loadSettings();
    }

    /**
     * A sound name that is not a Sound enum constant after uppercasing is played by its raw string
     * as a resource pack sound; e.g. "entity_experience_orb_pickup" resolves to the enum, while
     * "custom.ping" sets customSound. soundErrorLogged is reset so a reload can warn again.
     */
    private void loadSettings() {
        this.soundEnabled = plugin.getConfig().getBoolean("private-messages.sound.enabled", true);
        this.soundName = plugin.getConfig().getString("private-messages.sound.name", "ENTITY_EXPERIENCE_ORB_PICKUP");
        this.soundVolume = (float) plugin.getConfig().getDouble("private-messages.sound.volume", 1.0);
        this.soundPitch = (float) plugin.getConfig().getDouble("private-messages.sound.pitch", 1.0);
        this.soundErrorLogged = false;

        try {
            this.sound = Sound.valueOf(this.soundName.toUpperCase(Locale.ROOT));
            this.customSound = false;
        } catch (IllegalArgumentException e) {
            this.sound = null;
            this.customSound = true;
            plugin.getLogger().info("[Sound] Sonido personalizado de Resource Pack detectado: " + this.soundName);
        }
    }

    /**
     * Only the sound settings are re-read; spies and reply targets are kept.
     */
    public void reloadConfig() {
        loadSettings();
    }

    /**
     * Returns true only when the message was delivered. Every refusal tells the sender why, except
     * null players and cancellation by an event listener.
     */
    public boolean sendPrivateMessage(Player sender, Player receiver, String rawMessage) {
        if (sender == null || receiver == null) {
            return false;
        }

        if (plugin.getChatManager().isPrivateMessagesMuted() && !sender.hasPermission("quickchat.bypass.mutechat")) {
            sender.sendMessage(ColorUtils.colorize(plugin.getChatManager().getMessage("pms-are-muted", "&c[PM] Private messages are currently disabled.")));
            return false;
        }

        WorldIsolationManager worldManager = plugin.getWorldIsolationManager();
        // The world check applies only when the manager exists, is enabled and blocks PMs; one-way
        // mode and the bypass permission both skip it entirely.
        if (worldManager != null && worldManager.isEnabled() && worldManager.blocksPrivateMessages()) {
            if (!worldManager.isOneWay() && !sender.hasPermission("quickchat.bypass.worldisolation")) {
                String senderWorldName = sender.getWorld().getName().toLowerCase(Locale.ROOT);
                String receiverWorldName = receiver.getWorld().getName().toLowerCase(Locale.ROOT);

                boolean senderIsolated = worldManager.isIsolated(senderWorldName);
                boolean receiverIsolated = worldManager.isIsolated(receiverWorldName);

                boolean isCrossWorld = !senderWorldName.equals(receiverWorldName);

                // Blocks when either side is in an isolated world and the worlds differ; e.g. a
                // sender in isolated "Arena" cannot reach "world", but two players both in "Arena"
                // pass.
                if ((senderIsolated || receiverIsolated) && isCrossWorld) {
                    sender.sendMessage(ColorUtils.colorize(
                            worldManager.getString("messages.pm-blocked",
                                    "&c[Chat] No puedes enviar mensajes privados a jugadores fuera de tu mundo.")));
                    return false;
                }
            }
        }

        // Honours the receiver's own PM mute, which the mutechat bypass permission overrides.
        if (plugin.getMuteManager() != null && plugin.getMuteManager().isPmsMuted(receiver.getUniqueId()) && !sender.hasPermission("quickchat.bypass.mutechat")) {
            String muteMessage = plugin.getMuteManager().getSettings().getString(
                    "messages.pms-disabled-target",
                    "&cEl jugador %player% tiene los mensajes privados desactivados."
            ).replace("%player%", receiver.getName());
            sender.sendMessage(ColorUtils.colorize(muteMessage));
            return false;
        }

        // Unlike the mute checks, no bypass permission applies here.
        if (plugin.getIgnoreManager().isIgnored(receiver, sender)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.cannot-send-pm")
                    .replace("{player}", receiver.getName()));
            return false;
        }

        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("Intentando enviar mensaje privado de " + sender.getName() + " a " + receiver.getName());
        }

        // Listeners may cancel the message or change its text; the possibly changed
        // event.getMessage() is what is stripped, formatted and shown to spies.
        PrivateMessageEvent event = new PrivateMessageEvent(sender, receiver, rawMessage);
        plugin.getServer().getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("Mensaje privado cancelado por otro plugin");
            }
            return false;
        }

        String message = event.getMessage();
        // Stripping runs after the event, so colour codes added by a listener are also removed for
        // senders without quickchat.colors.
        if (!sender.hasPermission("quickchat.colors")) {
            message = ColorUtils.stripUnparsedColors(message);
        }

        // The "to" format builds the sender's copy and the "from" format builds the receiver's;
        // both defaults are the same text.
        String formatTo = plugin.getConfigManager().getString("private-messages.format.to", "&b{sender} -> {receiver}: &f{message}");
        String formatFrom = plugin.getConfigManager().getString("private-messages.format.from", "&b{sender} -> {receiver}: &f{message}");

        // {message} is replaced last, so a message that literally contains "{sender}" keeps that
        // text instead of being filled with a name.
        String toSender = formatTo
                .replace("{sender}", sender.getName())
                .replace("{receiver}", receiver.getName())
                .replace("{message}", message);

        String toReceiver = formatFrom
                .replace("{sender}", sender.getName())
                .replace("{receiver}", receiver.getName())
                .replace("{message}", message);

        // Drops only leading whitespace, e.g. "  &bAlex -> Sam" becomes "&bAlex -> Sam".
        String trimmedToSender = toSender.replaceFirst("^\\s+", "");
        String trimmedToReceiver = toReceiver.replaceFirst("^\\s+", "");

        sender.sendMessage(ColorUtils.colorize(trimmedToSender));
        receiver.sendMessage(ColorUtils.colorize(trimmedToReceiver));

        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("Mensaje enviado correctamente");
        }

        // Uses the enum sound when it resolved, otherwise the string overload; if that overload is
        // absent at runtime (NoSuchMethodError), it falls back to a console playsound command. The
        // outer catch handles Exceptions, not Errors.
        if (soundEnabled) {
            try {
                if (!customSound && sound != null) {
                    receiver.playSound(receiver.getLocation(), sound, soundVolume, soundPitch);
                } else {
                    try {
                        receiver.playSound(receiver.getLocation(), soundName, soundVolume, soundPitch);
                    } catch (NoSuchMethodError e) {
                        // Keeps only letters, digits and underscores of the receiver name before
                        // it goes into the command text.
                        String safeName = receiver.getName().replaceAll("[^a-zA-Z0-9_]", "");
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "playsound "
                                + soundName + " " + safeName + " ~ ~ ~ "
                                + soundVolume + " " + soundPitch);
                    }
                }
            } catch (Exception e) {
                if (!soundErrorLogged) {
                    plugin.getLogger().warning("[Sound] Error reproduciendo sonido '" + soundName + "': " + e.getMessage());
                    soundErrorLogged = true;
                }
            }
        }

        // Recording the local sender and dropping any remote one makes the next reply go to this
        // sender.
        lastMessageSenders.put(receiver.getUniqueId(), sender.getUniqueId());

        lastCrossServerSenderNames.remove(receiver.getUniqueId());
        lastCrossServerSenderServers.remove(receiver.getUniqueId());

        notifySpies(sender, receiver, message);

        return true;
    }

    /**
     * Returns false silently when Redis is off. Otherwise it returns true once the message is
     * published; whether the recipient exists is not checked here.
     */
    public boolean sendCrossServerMessage(Player sender, String recipientName, String message) {
        RedisManager redis = plugin.getRedisManager();
        if (redis == null || !redis.isEnabled()) {
            return false;
        }

        if (plugin.getChatManager().isPrivateMessagesMuted() && !sender.hasPermission("quickchat.bypass.mutechat")) {
            sender.sendMessage(ColorUtils.colorize(plugin.getChatManager().getMessage("pms-are-muted", "&c[PM] Private messages are currently disabled.")));
            return false;
        }

        if (!sender.hasPermission("quickchat.colors")) {
            message = ColorUtils.stripUnparsedColors(message);
        }

        String formatTo = plugin.getConfigManager().getString("private-messages.format.to", "&b{sender} &3-> &b{receiver}&7: &f{message}");

        String serverDisplay = "";
        // Prefixes the recipient with a server tag when Redis knows their server; e.g. tag format
        // "[{server}] " and server "lobby" give "[lobby] Alex".
        if (redis.isShowServerTag()) {
            String recipientServer = redis.getPlayerServer(recipientName);
            if (recipientServer != null) {
                serverDisplay = redis.getServerTagFormat()
                        .replace("{server}", recipientServer);
            }
        }

        String toMessage = formatTo
                .replace("{sender}", sender.getName())
                .replace("{receiver}", serverDisplay + recipientName)
                .replace("{message}", message);

        String trimmedTo = toMessage.replaceFirst("^\\s+", "");
        sender.sendMessage(ColorUtils.colorize(trimmedTo));

        // The published text is the colour-stripped message, not the formatted line shown to the
        // sender.
        redis.publishPrivateMessage(sender.getName(), sender.getUniqueId().toString(), recipientName, message);

        // Notify local spies
        notifyCrossServerSpies(sender.getName(), recipientName, message);

        return true;
    }

    /**
     * Spies are matched to the sender by name, and the remote receiver is never excluded. The line
     * is colourized once, outside the loop.
     */
    private void notifyCrossServerSpies(String senderName, String receiverName, String message) {
        if (spies.isEmpty()) return;

        String spyFormat = plugin.getConfigManager().getString("spy.format", "&c[Spy] {sender} -> {receiver}: {message}");
        String spyMessage = spyFormat
                .replace("{sender}", senderName)
                .replace("{receiver}", receiverName)
                .replace("{message}", message);
        spyMessage = spyMessage.replaceFirst("^\\s+", "");
        String coloredSpy = ColorUtils.colorize(spyMessage);

        for (UUID spyId : spies) {
            Player spy = Bukkit.getPlayer(spyId);
            if (spy != null && spy.isOnline()) {
                // Don't send the spy message to the sender
                if (spy.getName().equals(senderName)) continue;

                spy.sendMessage(coloredSpy);
            }
        }
    }

    /**
     * Records a remote sender for reply and removes the local one, so a reply resolves to the
     * remote player.
     */
    public void setLastCrossServerSender(UUID receiverUUID, String senderName, String senderServer) {
        lastCrossServerSenderNames.put(receiverUUID, senderName);
        lastCrossServerSenderServers.put(receiverUUID, senderServer);
        lastMessageSenders.remove(receiverUUID);
    }

    /**
     * Returns null when no remote sender is recorded.
     */
    public String getLastCrossServerSenderName(UUID playerUUID) {
        return lastCrossServerSenderNames.get(playerUUID);
    }

    public boolean hasAnySpyEnabled() {
        return !spies.isEmpty();
    }

    /**
     * A read-only view, so later toggles show through it.
     */
    public Set<UUID> getSpySet() {
        return Collections.unmodifiableSet(spies);
    }

    /**
     * Spies who are the sender or the receiver are skipped, since they already see the message.
     */
    private void notifySpies(Player sender, Player receiver, String message) {
        if (spies.isEmpty()) return;

        String spyFormat = plugin.getConfigManager().getString("spy.format", "&c[Espía] {sender} -> {receiver}: {message}");
        String spyMessage = spyFormat
                .replace("{sender}", sender.getName())
                .replace("{receiver}", receiver.getName())
                .replace("{message}", message);
        spyMessage = spyMessage.replaceFirst("^\\s+", "");

        for (UUID spyId : spies) {
            Player spy = Bukkit.getPlayer(spyId);
            if (spy != null && spy.isOnline() &&
                    !spy.getUniqueId().equals(sender.getUniqueId()) &&
                    !spy.getUniqueId().equals(receiver.getUniqueId())) {
                spy.sendMessage(ColorUtils.colorize(spyMessage));
            }
        }
    }

    public UUID getLastMessageSender(UUID playerUUID) {
        return lastMessageSenders.get(playerUUID);
    }

    /**
     * Returns the new state: true means the player now spies.
     */
    public boolean toggleSpy(UUID playerUUID) {
        if (spies.contains(playerUUID)) {
            spies.remove(playerUUID);
            return false;
        } else {
            spies.add(playerUUID);
            return true;
        }
    }

    public boolean hasSpyEnabled(UUID playerUUID) {
        return spies.contains(playerUUID);
    }

    /**
     * Removes only this player's own entries; other receivers that stored this player as their
     * sender keep those entries.
     */
    public void cleanupPlayer(UUID playerUUID) {
        lastMessageSenders.remove(playerUUID);
        lastCrossServerSenderNames.remove(playerUUID);
        lastCrossServerSenderServers.remove(playerUUID);
        spies.remove(playerUUID);
    }
}
