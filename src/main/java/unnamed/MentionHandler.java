/*
 * Turns symbol-prefixed player names in chat text into formatted, colored mentions, and alerts
 * each mentioned online player with an optional sound and an action-bar message. loadSettings
 * copies the settings from the plugin configuration into fields, at construction and again on
 * reload, and every later call reads those fields. formatMentions rewrites the text and also
 * notifies, while notifyMentions only notifies and takes the sender as a plain name. When the
 * configured symbol is empty, both methods treat the whole trimmed message as one player name.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class MentionHandler {
    
    private final Quickchat plugin;
    /**
     * loadSettings rewrites these fields on each call, except soundVolume and soundPitch, which
     * are read only while sound is enabled and otherwise keep their earlier values.
     */
    private boolean mentionsEnabled;
    private String mentionFormat;
    private String mentionSymbol;
    private String actionbarMessage;
    private boolean soundEnabled;
    private Sound mentionSound;
    private float soundVolume;
    private float soundPitch;
    
    public MentionHandler(Quickchat plugin) {
        this.plugin = plugin;
        loadSettings();
    }
    
    /**
     * Reads only from the configuration the plugin currently holds; it does not reload the file
     * itself.
     */
    public void reload() {
        loadSettings();
    }
    
    private void loadSettings() {
        mentionsEnabled = plugin.getConfig().getBoolean("mentions.enabled", true);
        mentionSymbol = plugin.getConfig().getString("mentions.symbol", "@");
        
        // An explicit mentions.format wins; otherwise the format is built from mentions.color, the
        // symbol and the name placeholder, so the default symbol gives "&a&l@%player_name%".
        if (plugin.getConfig().contains("mentions.format")) {
            mentionFormat = plugin.getConfig().getString("mentions.format", "&a&l" + mentionSymbol + "%player_name%");
        } else {
            String colorCode = plugin.getConfig().getString("mentions.color", "&a&l");
            mentionFormat = colorCode + mentionSymbol + "%player_name%";
        }
        
        actionbarMessage = plugin.getConfig().getString("mentions.actionbar", "&e&lYou were mentioned by %player_name%!");
        
        soundEnabled = plugin.getConfig().getBoolean("mentions.sound.enabled", true);
        // Invalid sound names switch soundEnabled off for this load, so notifications skip the
        // sound until a reload finds a valid name.
        if (soundEnabled) {
            String soundName = plugin.getConfig().getString("mentions.sound.name", "BLOCK_NOTE_BLOCK_PLING");
            try {
                mentionSound = Sound.valueOf(soundName);
            } catch (IllegalArgumentException e) {
                // Fallback for servers where the modern enum name is missing
                if (soundName.equals("BLOCK_NOTE_BLOCK_PLING")) {
                    // Try legacy name
                    try {
                        mentionSound = Sound.valueOf("NOTE_PLING");
                        if (plugin.getConfigManager().isDebugEnabled()) {
                            plugin.getLogger().info("Using legacy sound NOTE_PLING instead of BLOCK_NOTE_BLOCK_PLING.");
                        }
                    } catch (IllegalArgumentException ex) {
                        mentionSound = null;
                        soundEnabled = false;
                        plugin.getLogger().warning("Invalid sound name for mentions: " + soundName + " (and fallback failed)");
                    }
                } else {
                    plugin.getLogger().warning("Invalid sound name for mentions: " + soundName);
                    mentionSound = null;
                    soundEnabled = false;
                }
            }
            // Stored as doubles in the config and narrowed to float, the type that playSound
            // takes; the defaults are volume 1.0 and pitch 2.0.
            soundVolume = (float) plugin.getConfig().getDouble("mentions.sound.volume", 1.0);
            soundPitch = (float) plugin.getConfig().getDouble("mentions.sound.pitch", 2.0);
        }
    }
    
    /**
     * Returns the message with each mention of an online player other than the sender replaced by
     * the colored format, and notifies each such player once; without a match, the original string
     * comes back unchanged.
     */
    public String formatMentions(Player sender, String message) {
        if (!mentionsEnabled) {
            return message;
        }
        
        // An empty symbol is contained in every string, so this early return never applies to it;
        // that case falls through to the whole-message branch below.
        if (!message.contains(mentionSymbol) && !mentionSymbol.isEmpty()) {
            return message;
        }
        
        String resultMessage = message;
        
        // Fetch current active colors and altcolors to respect the user's preferences in the mentioned message
        // Colorized like the message, so getLastColors below sees them after an earlier mention
        String playerColors = ColorUtils.colorize(getPlayerColors(sender));
        
        if (mentionSymbol.isEmpty()) {
            // Whole-message mode: the mention replaces the entire message, and the sender's own
            // name is left untouched and not notified.
            Player mentioned = Bukkit.getPlayerExact(message.trim());
            if (mentioned != null && !mentioned.equals(sender)) {
                notifyMentioned(mentioned, sender);
                String currentChatColor = org.bukkit.ChatColor.getLastColors(resultMessage);
                // Restore the player's color stack (including altcolors) after the mention
                String appliedColors = playerColors + currentChatColor;
                String configuredFormat = mentionFormat.replace("%player_name%", mentioned.getName());
                String coloredMention = ColorUtils.colorize(configuredFormat);
                return coloredMention + appliedColors;
            }
            return message;
        }
        
        // The split words are used only to find candidate names; the rewriting itself runs a regex
        // over the full, growing resultMessage.
        String[] words = message.split("\\s+");
        Set<UUID> processedMentions = new HashSet<>();
        String mentionSymbolLower = mentionSymbol.toLowerCase();

        for (String word : words) {
            // The symbol prefix is compared case-insensitively, so a letter symbol matches in
            // either case.
            if (word.toLowerCase().startsWith(mentionSymbolLower)) {
                String playerName = word.substring(mentionSymbol.length());
                // Only trailing punctuation is stripped, so "@Steve!!" yields "Steve", while
                // "@Ste-ve" keeps its inner dash and finds no player.
                playerName = playerName.replaceAll("[^a-zA-Z0-9_]+$", "");
                
                if (playerName.isEmpty()) continue;
                
                Player mentioned = Bukkit.getPlayerExact(playerName);
                
                // The set add runs last because of short-circuiting, so it records only real
                // mentions; a repeated "@Steve" is skipped because the first pass already replaced
                // every occurrence.
                if (mentioned != null && !mentioned.equals(sender) && processedMentions.add(mentioned.getUniqueId())) {
                    notifyMentioned(mentioned, sender);
                    
                    // The pattern uses the player's real name case-insensitively, so "@steve" and
                    // "@STEVE" are both rewritten to the canonical name; a longer name sharing the
                    // prefix, like "@Steve2", does not match here.
                    Pattern pattern = Pattern.compile("(?i)" + Pattern.quote(mentionSymbol) + Pattern.quote(mentioned.getName()) + "(?![a-zA-Z0-9_])");
                    Matcher matcher = pattern.matcher(resultMessage);
                    StringBuffer sb = new StringBuffer();
                    
                    while(matcher.find()) {
                        // Use the message up to the mention to get the current color stack at that point
                        String messageBefore = resultMessage.substring(0, matcher.start());
                        String currentChatColor = ChatColor.getLastColors(messageBefore);
                        
                        // Example: in "&bhi @Steve there", the text before the match ends in aqua,
                        // so the replacement is the mention, then a reset plus the sender's
                        // colors, then aqua, and "there" stays aqua.
                        String appliedColors = playerColors + currentChatColor;
                        
                        String configuredFormat = mentionFormat.replace("%player_name%", mentioned.getName());
                        String coloredMention = ColorUtils.colorize(configuredFormat);
                        
                        // quoteReplacement keeps "$" or "\" in the format from being read as group
                        // references.
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(coloredMention + appliedColors));
                    }
                    // Copies the text after the last match; without it the end of the message
                    // would be lost.
                    matcher.appendTail(sb);
                    resultMessage = sb.toString();
                }
            }
        }
        
        return resultMessage;
    }
    
    /**
     * Builds a reset followed by the sender's colors. Example: base "&7", selected "&b" and styles
     * ["&l"] give "&r&b&l"; with no selected color the result is "&r&7", and styles are added only
     * when a color is selected.
     */
    private String getPlayerColors(Player player) {
        StringBuilder colors = new StringBuilder("&r");
        
        if (plugin.getFormatManager() != null) {
            String baseColor = plugin.getFormatManager().getBaseChatColor(player);
            // A base value containing %message% is skipped, leaving only the reset.
            if (baseColor != null && !baseColor.isEmpty() && !baseColor.contains("%message%")) {
                colors.append(baseColor);
            }
        }
        
        if (plugin.getChatColorsManager() != null) {
            String selectedChatColor = plugin.getChatColorsManager().getColor(player);
            if (selectedChatColor != null && !selectedChatColor.isEmpty()) {
                // A selected chat color replaces the base color
                if (selectedChatColor.contains("%message%")) {
                    // A selected value containing %message% contributes no color, but its styles
                    // are still appended.
                    colors = new StringBuilder("&r");
                } else {
                    colors = new StringBuilder("&r" + selectedChatColor);
                }
                
                for (String altColor : plugin.getChatColorsManager().getStyles(player)) {
                    colors.append(altColor);
                }
            }
        }
        
        return colors.toString();
    }
    
    private void notifyMentioned(Player mentioned, Player mentioner) {
        if (soundEnabled && mentionSound != null) {
            mentioned.playSound(mentioned.getLocation(), mentionSound, soundVolume, soundPitch);
        }
        
        if (actionbarMessage != null && !actionbarMessage.isEmpty()) {
            String processed = actionbarMessage.replace("%player_name%", mentioner.getName());
            ColorUtils.sendActionbar(mentioned, processed);
        }
    }
    
    /**
     * Same as notifyMentioned, except the action bar names the sender by the given string.
     */
    private void notifyMentionedByName(Player mentioned, String senderName) {
        if (soundEnabled && mentionSound != null) {
            mentioned.playSound(mentioned.getLocation(), mentionSound, soundVolume, soundPitch);
        }
        
        if (actionbarMessage != null && !actionbarMessage.isEmpty()) {
            String processed = actionbarMessage.replace("%player_name%", senderName);
            ColorUtils.sendActionbar(mentioned, processed);
        }
    }
    
    /**
     * Sends the same notifications as formatMentions without changing any text, for callers that
     * have only the sender's name; null or empty messages do nothing.
     */
    public void notifyMentions(String message, String senderName) {
        if (!mentionsEnabled) {
            return;
        }
        
        if (message == null || message.isEmpty()) {
            return;
        }
        
        if (mentionSymbol.isEmpty()) {
            Player mentioned = Bukkit.getPlayerExact(message.trim());
            if (mentioned != null) {
                // The sender is excluded by comparing names case-insensitively, because no Player
                // object is available here.
                if (!mentioned.getName().equalsIgnoreCase(senderName)) {
                    notifyMentionedByName(mentioned, senderName);
                }
            }
            return;
        }
        
        String[] words = message.split("\\s+");
        String mentionSymbolLower = mentionSymbol.toLowerCase();
        
        Set<UUID> processedMentions = new HashSet<>();
        
        for (String word : words) {
            if (word.toLowerCase().startsWith(mentionSymbolLower)) {
                String playerName = word.substring(mentionSymbol.length());
                playerName = playerName.replaceAll("[^a-zA-Z0-9_]+$", "");
                
                if (playerName.isEmpty()) continue;
                
                Player mentioned = Bukkit.getPlayerExact(playerName);
                
                if (mentioned != null && !mentioned.getName().equalsIgnoreCase(senderName)) {
                    // Each player is alerted at most once per message, even when named several
                    // times.
                    if (processedMentions.add(mentioned.getUniqueId())) {
                        notifyMentionedByName(mentioned, senderName);
                    }
                }
            }
        }
    }
}
