package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventPriority;

/**
 * Thin reader over the plugin's main configuration. Every getter reads the current
 * FileConfiguration, so values follow the last reloadConfig.
 */
public class ChatConfig {
    private final Quickchat plugin;
    private FileConfiguration config;

    public ChatConfig(Quickchat plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    /**
     * getConfig must be fetched again after reloadConfig; otherwise this class keeps reading the
     * old object.
     */
    public void reloadConfig() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    /**
     * Copies only the direct children of default-global. Nested sections come through as
     * ConfigurationSection values, not maps. A missing section gives an empty map.
     */
    public Map<String, Object> getGlobalFormat() {
        Map<String, Object> format = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("default-global");

        if (section != null) {
            for (String key : section.getKeys(false)) {
                format.put(key, section.get(key));
            }
        }

        return format;
    }

    /**
     * A group entry that is not a section, such as a plain string, is left out of the result.
     */
    public Map<String, Map<String, Object>> getGroupFormats() {
        Map<String, Map<String, Object>> groupFormats = new HashMap<>();
        ConfigurationSection groupsSection = config.getConfigurationSection("groups");

        if (groupsSection != null) {
            for (String groupName : groupsSection.getKeys(false)) {
                ConfigurationSection groupSection = groupsSection.getConfigurationSection(groupName);

                if (groupSection != null) {
                    Map<String, Object> groupFormat = new HashMap<>();

                    // Only the first level of each group is copied, the same as the global format.
                    for (String key : groupSection.getKeys(false)) {
                        groupFormat.put(key, groupSection.get(key));
                    }

                    groupFormats.put(groupName, groupFormat);
                }
            }
        }

        return groupFormats;
    }

    /**
     * @return siempre devuelve true
     */
    public boolean shouldInheritGroupColor() {
        return true;
    }

    /**
     * @return siempre devuelve true
     */
    public boolean shouldInheritSuffixColor() {
        return true;
    }

    /**
     * Verifica si el modo debug está habilitado en la configuración.
     *
     * @return true si el modo debug está habilitado, false en caso contrario
     */
    public boolean isDebugEnabled() {
        return config.getBoolean("settings.debug", false);
    }

    /**
     * Obtiene un valor de configuración como String
     *
     * @param path Ruta de la configuración
     * @param def Valor por defecto si no se encuentra
     * @return El valor como String o el valor por defecto si no existe
     */
    public String getString(String path, String def) {
        return config.getString(path, def);
    }

    /**
     * Obtiene un valor de configuración como boolean
     *
     * @param path Ruta de la configuración
     * @param def Valor por defecto si no se encuentra
     * @return El valor como boolean o el valor por defecto si no existe
     */
    public boolean getBoolean(String path, boolean def) {
        return config.getBoolean(path, def);
    }

    /**
     * Obtiene una lista de strings desde la configuración
     *
     * @param path Ruta de la configuración
     * @return La lista de strings o una lista vacía si no existe
     */
    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    /**
     * Obtiene la prioridad de evento configurada para un tipo de evento específico
     * Si no está configurada, devuelve EventPriority.NORMAL como fallback
     *
     * @param eventType Tipo de evento
     * @return La prioridad de evento configurada o EventPriority.NORMAL por defecto
     */
    public EventPriority getEventPriority(String eventType) {
        // Matching ignores case, so "high" becomes HIGH. A misspelled name logs a warning and
        // falls back to NORMAL. A missing key goes straight to NORMAL without a warning.
        String priorityStr = config.getString("event-priority." + eventType, "NORMAL");
        try {
            return EventPriority.valueOf(priorityStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid event priority: " + priorityStr + " for event: " + eventType + ". Using NORMAL instead.");
            return EventPriority.NORMAL;
        }
    }

    /**
     * Obtiene la prioridad de evento configurada para mensajes privados
     * Si no está configurada, devuelve EventPriority.NORMAL como fallback
     *
     * @return La prioridad de evento configurada o EventPriority.NORMAL por defecto
     */
    public EventPriority getPrivateMessageEventPriority() {
        // Reads the same key as getEventPriority("private-message"), but logs its own warning
        // text.
        String priorityStr = config.getString("event-priority.private-message", "NORMAL");
        try {
            return EventPriority.valueOf(priorityStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid event priority: " + priorityStr + " for private messages. Using NORMAL instead.");
            return EventPriority.NORMAL;
        }
    }

    /**
     * Verifica si el filtro de reducción de caracteres repetidos está habilitado
     * @return true si el filtro está habilitado, false en caso contrario
     */
    public boolean isReduceRepeatedCharactersEnabled() {
        return config.getBoolean("text-filters.reduce-repeated-characters", true);
    }

    /**
     * Obtiene el número máximo de caracteres repetidos permitidos
     * @return Número máximo de caracteres repetidos
     */
    public int getMaxRepeatedCharacters() {
        // Returned as configured; no lower bound is applied here.
        return config.getInt("text-filters.max-repeated-characters", 3);
    }

    /**
     * Verifica si el filtro de conversión de mayúsculas está habilitado
     * @return true si el filtro está habilitado, false en caso contrario
     */
    public boolean isConvertUppercaseEnabled() {
        return config.getBoolean("text-filters.convert-uppercase", true);
    }

    /**
     * Obtiene el porcentaje de mayúsculas necesario para empezar a convertir a minúsculas
     * por fragmentos (0-100)
     * @return Porcentaje de mayúsculas
     */
    public int getUppercaseThresholdPercentage() {
        // A whole percent; the value is not clamped to 0–100 here.
        return config.getInt("text-filters.uppercase-threshold-percentage", 80);
    }

    /**
     * Obtiene la longitud mínima del mensaje para aplicar el filtro de mayúsculas
     * @return Longitud mínima del mensaje
     */
    public int getMinUppercaseMessageLength() {
        return config.getInt("text-filters.min-uppercase-message-length", 4);
    }

    /**
     * Obtiene el formato para los mensajes del chatlog en la consola
     * @return El formato configurado con placeholders
     */
    public String getConsoleLogFormat() {
        // Mixes %...% placeholders with {message}; none are resolved in this class.
        return config.getString("console-log-format", "[CHATLOG]%luckperms_prefix%%player_name%: {message}");
    }

    /**
     * Verifica si la función de burbujas de chat está habilitada
     * 
     * @return true si las burbujas de chat están habilitadas, false en caso contrario
     */
    public boolean isChatBubblesEnabled() {
        return config.getBoolean("chat-bubbles.enabled", true);
    }

    /**
     * Obtiene la duración en segundos que las burbujas de chat permanecerán visibles
     * 
     * @return La duración en segundos
     */
    public int getChatBubbleDuration() {
        return config.getInt("chat-bubbles.duration-seconds", 5);
    }

    /**
     * Obtiene el desplazamiento vertical de la burbuja de chat sobre la cabeza del jugador
     * 
     * @return El desplazamiento vertical
     */
    public double getChatBubbleHeightOffset() {
        return config.getDouble("chat-bubbles.height-offset", 2.2);
    }

    /**
     * Obtiene el formato de texto para las burbujas de chat
     * 
     * @return El formato del texto de la burbuja
     */
    public String getChatBubbleFormat() {
        return config.getString("chat-bubbles.format", "&f{message}");
    }

    /**
     * Obtiene el color de fondo de las burbujas de chat en formato hexadecimal
     * 
     * @return El color de fondo en formato hexadecimal
     */
    public String getChatBubbleBackgroundColor() {
        // Returned as the raw string; parsing the hex value is left to the caller.
        return config.getString("chat-bubbles.background-color", "#80000000");
    }

    /**
     * Obtiene el ancho de línea del texto en las burbujas de chat
     * 
     * @return El ancho de línea
     */
    public int getChatBubbleLineWidth() {
        return config.getInt("chat-bubbles.line-width", 30);
    }

    /**
     * Obtiene la distancia de visualización para las burbujas de chat
     * 
     * @return La distancia de visualización
     */
    public float getChatBubbleViewDistance() {
        // Stored as a double in the file and narrowed to float here.
        return (float) config.getDouble("chat-bubbles.view-distance", 0.5);
    }
}
