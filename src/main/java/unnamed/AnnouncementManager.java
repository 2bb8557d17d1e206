/*
 * Loads timed chat announcements from announcements.yml, picks one per tick either in rotation or
 * at random, and delivers it to online players, globally or grouped by world. loadConfig cancels
 * the timer, rebuilds the message map, order list and world lists, then restarts the repeating
 * async timer when enabled. broadcast shares the instance lock with loadConfig, chooses a key
 * through chooseMessageKey and hands the Announcement to sendToPlayers, which filters players and
 * schedules delivery to sendAnnouncement. Each Announcement colorizes its lines once at load, so
 * delivery only re-renders lines when PlaceholderAPI placeholders are present. Rotation cursors in
 * rotationIndex are not cleared by loadConfig, so they survive reloads.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class AnnouncementManager {

    private final Quickchat plugin;
    private FileConfiguration config;
    private File file;

    /**
     * Settings read by loadConfig; the sound volume and pitch are only reassigned when the global
     * sound is enabled, otherwise they keep earlier values.
     */
    private boolean enabled;
    private int interval;
    private String order;
    private int minPlayers;
    private String prefix;
    private boolean soundEnabled;
    private Sound sound;
    private float soundVolume;
    private float soundPitch;
    private boolean perWorld;

    /**
     * Announcements keyed by their YAML id; messageOrder keeps the same ids in the order they were
     * read for global rotation.
     */
    private final Map<String, Announcement> messages = new ConcurrentHashMap<>();
    /**
     * Lowercased world name to the list of announcement ids for that world; the key "default"
     * serves worlds with no list of their own.
     */
    private final Map<String, List<String>> worldMessages = new ConcurrentHashMap<>();
    private final List<String> messageOrder = new ArrayList<>();
    /**
     * One cursor per list key ("global" or a lowercased world name); a stored index may equal the
     * list size and is wrapped on the next read.
     */
    private final Map<String, Integer> rotationIndex = new ConcurrentHashMap<>();

    /**
     * Null whenever no repeating timer is scheduled.
     */
    private FoliaUtils.WrappedTask timerTask;

    public AnnouncementManager(Quickchat plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Synchronized with broadcast so a tick cannot run while the maps are being rebuilt.
     */
    public synchronized void loadConfig() {
        file = new File(plugin.getDataFolder(), "announcements.yml");
        // Copies the bundled default file out only when none exists yet, so edits on disk are
        // kept.
        if (!file.exists()) plugin.saveResource("announcements.yml", false);
        config = YamlConfiguration.loadConfiguration(file);

        // The old timer is cancelled before the maps are cleared, and broadcast shares this lock,
        // so a running tick never sees a half-loaded set.
        cancelTimerTask();
        messages.clear();
        worldMessages.clear();
        messageOrder.clear();

        enabled = config.getBoolean("enabled", false);
        interval = config.getInt("interval", 300);
        // Uppercased so "random" in the file still matches the RANDOM check in chooseMessageKey.
        order = config.getString("order", "SEQUENTIAL").toUpperCase();

        minPlayers = config.getInt("min-players", 1);

        prefix = config.getString("prefix", "");
        if (prefix == null) prefix = "";

        soundEnabled = config.getBoolean("sound.enabled", false);
        if (soundEnabled) {
            String soundName = config.getString("sound.name", "BLOCK_NOTE_BLOCK_PLING");
            try {
                // Sound.valueOf throws for an unknown name; the global sound is then switched off
                // rather than failing the whole load.
                sound = Sound.valueOf(soundName);
            } catch (Exception e) {
                plugin.getLogger().warning("[Announcements] Invalid global sound: " + soundName);
                soundEnabled = false;
            }
            soundVolume = (float) config.getDouble("sound.volume", 0.5);
            soundPitch = (float) config.getDouble("sound.pitch", 1.5);
        }

        perWorld = config.getBoolean("per-world", false);
        if (perWorld) {
            ConfigurationSection worldsSection = config.getConfigurationSection("worlds");
            if (worldsSection != null) {
                for (String world : worldsSection.getKeys(false)) {
                    List<String> list = worldsSection.getStringList(world);
                    // Keys are lowercased to match the lowercased world names broadcast builds
                    // from online players.
                    worldMessages.put(world.toLowerCase(), new ArrayList<>(list));
                }
            }
        }

        ConfigurationSection msgsSection = config.getConfigurationSection("messages");
        if (msgsSection != null) {
            for (String id : msgsSection.getKeys(false)) {
                ConfigurationSection msgSection = msgsSection.getConfigurationSection(id);
                if (msgSection == null) continue;

                // A scalar "lines" value yields an empty string list, so the single string is read
                // as a one-line fallback.
                List<String> lines = msgSection.getStringList("lines");
                if (lines.isEmpty()) {
                    String single = msgSection.getString("lines");
                    if (single != null && !single.isEmpty()) lines.add(single);
                }

                List<String> hoverLines = msgSection.getStringList("hover");
                String clickCommand = msgSection.getString("click");
                String reqPerm = msgSection.getString("permission");

                Sound msgSound = null;
                float volume = 1.0f;
                float pitch = 1.0f;
                // Volume and pitch are only read once the name resolves; an invalid name leaves
                // msgSound null, so the global sound is used instead.
                if (msgSection.contains("sound.name")) {
                    try {
                        msgSound = Sound.valueOf(msgSection.getString("sound.name"));
                        volume = (float) msgSection.getDouble("sound.volume", 1.0);
                        pitch = (float) msgSection.getDouble("sound.pitch", 1.0);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Announcements] Invalid sound for message '" + id + "'");
                    }
                }

                // An empty hover list is passed as null, which lets the Announcement count as
                // plain text when there is also no click value.
                messages.put(id, new Announcement(id, lines, hoverLines.isEmpty() ? null : hoverLines,
                        clickCommand, reqPerm, msgSound, volume, pitch));
                messageOrder.add(id);
            }
        }

        // When disabled the timer stays off, since it was already cancelled above.
        if (enabled) {
            startTimer();
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[Announcements] Loaded " + messages.size() + " messages. Timer started.");
            }
        }
    }

    public void reload() {
        loadConfig();
    }

    /**
     * Stops only the repeating timer task.
     * Message data and loaded config are preserved.
     */
    public void stopTimer() {
        cancelTimerTask();
    }

    /**
     * Flips only the in-memory flag; the next loadConfig restores the value from the file.
     */
    public void toggle() {
        enabled = !enabled;
        if (enabled) {
            startTimer();
        } else {
            cancelTimerTask();
        }
    }

    private void cancelTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Cancels any existing task first so two timers never run at once; a non-positive interval
     * leaves no timer at all.
     */
    private void startTimer() {
        cancelTimerTask();
        if (interval <= 0) return;

        // The interval is in seconds and the scheduler takes ticks at 20 per second, e.g. 300
        // becomes 6000; the long multiply avoids int overflow.
        timerTask = FoliaUtils.runTaskTimerAsync(plugin, this::broadcast, interval * 20L, interval * 20L);
    }

    /**
     * Restarting the timer after an immediate broadcast pushes the next scheduled one a full
     * interval away instead of possibly firing soon after.
     */
    public void broadcastNow() {
        FoliaUtils.runTaskAsynchronously(plugin, this::broadcast);
        if (enabled) {
            startTimer();
        }
    }

    private synchronized void broadcast() {
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        // With min-players 3 and two players online, nothing is sent and no rotation cursor moves.
        if (online.size() < minPlayers) return;

        if (perWorld) {
            Map<String, List<Player>> playersByWorld = new HashMap<>();
            for (Player player : online) {
                String worldName = player.getWorld().getName().toLowerCase();
                playersByWorld.computeIfAbsent(worldName, k -> new ArrayList<>()).add(player);
            }

            for (Map.Entry<String, List<Player>> entry : playersByWorld.entrySet()) {
                String worldName = entry.getKey();
                List<Player> players = entry.getValue();

                // A world without its own list falls back to the "default" list; if neither exists
                // the world is skipped.
                List<String> worldList = worldMessages.getOrDefault(worldName,
                        worldMessages.get("default"));

                if (worldList == null || worldList.isEmpty()) continue;

                // Each world keeps its own cursor, so worlds sharing the default list still rotate
                // independently.
                String chosenId = chooseMessageKey(worldName, worldList);
                if (chosenId == null) continue;

                Announcement ann = messages.get(chosenId);
                // An id listed under a world but absent from messages is skipped, though its
                // cursor has already advanced.
                if (ann == null) continue;

                // Permission and exclusion are checked per player
                sendToPlayers(ann, players);

            }
        } else {
            if (messageOrder.isEmpty()) return;
            String chosenId = chooseMessageKey("global", messageOrder);
            if (chosenId == null) return;

            Announcement ann = messages.get(chosenId);
            if (ann == null) return;

            // Permission and exclusion are checked per player
            List<Player> players = new ArrayList<>(online);
            sendToPlayers(ann, players);
        }
    }

    /**
     * Chooses which announcement key to display from the given list.
     *
     *   - "RANDOM"  -> pick a random entry each time
     *   - everything else -> round-robin, index persisted per list key
     */
    private String chooseMessageKey(String key, List<String> list) {
        if (list.isEmpty()) return null;

        // RANDOM draws uniformly and leaves the cursor untouched.
        if ("RANDOM".equals(order)) {
            return list.get(ThreadLocalRandom.current().nextInt(list.size()));
        }

        // Round-robin (SEQUENTIAL and any other value)
        // Each list key has its own cursor.
        int index = rotationIndex.getOrDefault(key, 0);
        // Wraps the cursor; it also resets one left past the end after a reload shortened the
        // list.
        if (index >= list.size()) index = 0;
        String chosen = list.get(index);
        // For a list of three, successive calls return entries 0, 1, 2 storing 1, 2, 3, and the
        // stored 3 is reset to 0 on the fourth call.
        rotationIndex.put(key, index + 1);
        return chosen;
    }

    private void sendToPlayers(Announcement ann, List<Player> players) {
        for (Player player : players) {
            // Mute manager may be null, in which case no player is excluded.
            if (plugin.getMuteManager() != null && plugin.getMuteManager().isChatMuted(player.getUniqueId())) continue;
            // A null or empty permission means every player not excluded above receives the
            // announcement.
            if (ann.permission != null && !ann.permission.isEmpty() && !player.hasPermission(ann.permission)) continue;

            // On Folia the player's own scheduler is looked up by reflection and the send runs
            // there with no retired callback and zero delay; if reflection fails the send happens
            // on the current thread.
            if (FoliaUtils.isFolia()) {
                try {
                    Object scheduler = player.getClass().getMethod("getScheduler").invoke(player);
                    scheduler.getClass().getMethod("execute", Plugin.class, Runnable.class, Runnable.class, long.class)
                            .invoke(scheduler, plugin, (Runnable) () -> sendAnnouncement(player, ann), null, 0L);
                } catch (Exception e) {
                    sendAnnouncement(player, ann);
                }
            } else {
                sendAnnouncement(player, ann);
            }
        }
    }

    private void sendAnnouncement(Player player, Announcement ann) {
        // A per-message sound takes precedence over the global one.
        if (ann.sound != null) {
            player.playSound(player.getLocation(), ann.sound, ann.volume, ann.pitch);
        } else if (soundEnabled && sound != null) {
            player.playSound(player.getLocation(), sound, soundVolume, soundPitch);
        }

        // Placeholders are resolved per player only when PlaceholderAPI is available
        // and the announcement contains any '%'; otherwise pre-colorized lines are used.
        boolean needsPapi = plugin.isPlaceholderApiEnabled() && ann.hasPlaceholders;

        // Plain-text announcements go out as ordinary chat lines; the other branch builds one
        // component per line, each carrying the same hover and click.
        if (ann.isPlainText) {
            for (int i = 0; i < ann.lines.size(); i++) {
                String line = ann.renderedLines.get(i);
                if (needsPapi) {
                    String raw = ann.lines.get(i);
                    // Placeholders are resolved on the raw line before prefixing and colorizing,
                    // the same order used for the pre-rendered lines.
                    line = ColorUtils.colorize(applyPrefix(PlaceholderAPI.setPlaceholders(player, raw)));
                }
                // Lines that render to an empty string are not sent.
                if (!line.isEmpty()) player.sendMessage(line);
            }
        } else {
            for (int i = 0; i < ann.lines.size(); i++) {
                String line = ann.renderedLines.get(i);
                if (needsPapi) {
                    String raw = ann.lines.get(i);
                    line = ColorUtils.colorize(applyPrefix(PlaceholderAPI.setPlaceholders(player, raw)));
                }
                if (line.isEmpty()) continue;

                TextComponent component = new TextComponent(TextComponent.fromLegacyText(line));

                if (ann.hoverLines != null && !ann.hoverLines.isEmpty()) {
                    StringBuilder hoverText = new StringBuilder();
                    for (int j = 0; j < ann.hoverLines.size(); j++) {
                        // Use pre-colorized hover line if no placeholder needed
                        String hl = ann.renderedHoverLines.get(j);
                        if (needsPapi) {
                            // Hover lines are colorized but never get the prefix.
                            hl = ColorUtils.colorize(PlaceholderAPI.setPlaceholders(player, ann.hoverLines.get(j)));
                        }
                        hoverText.append(hl);
                        // Hover lines are joined with newlines and no trailing separator.
                        if (j < ann.hoverLines.size() - 1) hoverText.append("\n");
                    }
                    // Uses the Text content constructor, falling back to the legacy
                    // component-array form when the running chat API lacks that class or method.
                    try {
                        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                new Text(hoverText.toString())));
                    } catch (NoSuchMethodError | NoClassDefFoundError e) {
                        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                TextComponent.fromLegacyText(hoverText.toString())));
                    }
                }

                if (ann.clickCommand != null && !ann.clickCommand.isEmpty()) {
                    String cmd = ann.clickCommand;
                    if (needsPapi) cmd = PlaceholderAPI.setPlaceholders(player, cmd);

                    if (cmd.toLowerCase().startsWith("http://") || cmd.toLowerCase().startsWith("https://")) {
                        component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, cmd));
                    } else {
                        component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd));
                    }
                }

                player.spigot().sendMessage(component);
            }
        }
    }

    /**
     * Lines whose visible text begins with three dashes or three of one of the listed line
     * characters count as separators and keep no prefix; with prefix "[Info] ", "&7-----" is
     * unchanged and "Hello" becomes "[Info] Hello".
     */
    private String applyPrefix(String line) {
        if (prefix.isEmpty()) return line;
        String stripped = ChatColor.stripColor(ColorUtils.colorize(line)).trim();
        return (stripped.startsWith("---") || stripped.startsWith("\u2550\u2550\u2550") || stripped.startsWith("\u2501\u2501\u2501") || stripped.startsWith("\u2500\u2500\u2500"))
                ? line
                : prefix + line;
    }

    public boolean isEnabled() { return enabled; }
    public int getMessageCount() { return messages.size(); }
    public int getInterval() { return interval; }
    /**
     * Returns the live map used for broadcasting, not a copy.
     */
    public Map<String, Announcement> getMessages() { return messages; }

    /**
     * Inner class so its constructor can call the enclosing applyPrefix; the prefix in effect when
     * the Announcement is built is baked into renderedLines.
     */
    public class Announcement {
        public final String id;
        public final List<String> lines;
        public final List<String> hoverLines;
        public final String clickCommand;
        public final String permission;
        public final Sound sound;
        public final float volume;
        public final float pitch;
        // true when any line, hover line or click value contains '%'
        public final boolean hasPlaceholders;
        public final boolean isPlainText;
        // lines colorized once at load time
        public final List<String> renderedLines;
        public final List<String> renderedHoverLines;

        public Announcement(String id, List<String> lines, List<String> hoverLines,
                     String clickCommand, String permission, Sound sound, float volume, float pitch) {
            this.id = id;
            // Null lines become an empty list, so the announcement sends nothing rather than
            // failing.
            this.lines = lines != null ? lines : Collections.emptyList();
            this.hoverLines = hoverLines;
            this.clickCommand = clickCommand;
            this.permission = permission;
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
            // Plain text only when there is neither hover text nor a click value.
            this.isPlainText = (hoverLines == null || hoverLines.isEmpty()) &&
                    (clickCommand == null || clickCommand.isEmpty());

            // Pre-render at load time - placeholders are still resolved dynamically
            // at broadcast time (they need to be player-specific), but formatting
            // codes (color, bold etc.) are applied once here instead of per-player.
            boolean foundPlaceholder = false;

            List<String> rl = new ArrayList<>();
            for (String line : this.lines) {
                if (line.contains("%")) foundPlaceholder = true;
                // Prefix is applied before colorizing, so color codes in the prefix are rendered
                // too.
                rl.add(ColorUtils.colorize(applyPrefix(line)));
            }
            this.renderedLines = Collections.unmodifiableList(rl);

            List<String> rh = new ArrayList<>();
            if (this.hoverLines != null) {
                for (String hl : this.hoverLines) {
                    if (hl.contains("%")) foundPlaceholder = true;
                    rh.add(ColorUtils.colorize(hl));
                }
            }
            this.renderedHoverLines = Collections.unmodifiableList(rh);

            // Also detect placeholders in click commands
            if (this.clickCommand != null && this.clickCommand.contains("%")) foundPlaceholder = true;

            this.hasPlaceholders = foundPlaceholder;
        }
    }
}
