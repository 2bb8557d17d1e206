package unnamed;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageManager {
    
    private final Quickchat plugin;
    private FileConfiguration messages;
    private File messagesFile;
    
    public MessageManager(Quickchat plugin) {
        this.plugin = plugin;
        createMessagesFile();
        reload();
    }
    
    /**
     * Reloads the messages configuration
     */
    public void reload() {
        // The file is resolved here as well so reload works even if createMessagesFile was never
        // called.
        if (messagesFile == null) {
            messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        }
        
        messages = YamlConfiguration.loadConfiguration(messagesFile);
        
        // Load and apply defaults
        final InputStream defaultStream = plugin.getResource("messages.yml");
        if (defaultStream != null) {
            final FileConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // Defaults come from the bundled copy, so keys absent from the server's file still
            // resolve to shipped text.
            messages.setDefaults(defaultConfig);
        }
    }
    
    /**
     * Gets the messages configuration
     * @return The messages configuration
     */
    public FileConfiguration getMessages() {
        // Lazy load guards callers that run before the constructor's reload finished assigning the
        // field.
        if (messages == null) {
            reload();
        }
        return messages;
    }
    
    /**
     * Creates the messages file if it doesn't exist
     */
    public void createMessagesFile() {
        if (messagesFile == null) {
            messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        }
        
        if (!messagesFile.exists()) {
            // Passing false keeps an existing edited file; it is only copied when absent.
            plugin.saveResource("messages.yml", false);
        }
    }
    
    /**
     * Gets a message from the configuration.
     * @param key The message key
     * @return The colored message
     */
    public String getMessage(String key) {
        return getMessageOrDefault(key, null);
    }

    /**
     * Gets a message from the configuration with a default fallback.
     * @param key The message key
     * @param def The default message if key is missing
     * @return The colored message
     */
    public String getMessageOrDefault(String key, String def) {
        String msg = getMessages().getString(key, def);
        // Null is reached only when the key is missing from both files and no default was given; a
        // visible placeholder is returned instead of null.
        if (msg == null) {
            return ColorUtils.colorize("&cMissing message: " + key);
        }
        return ColorUtils.colorize(msg);
    }
}
