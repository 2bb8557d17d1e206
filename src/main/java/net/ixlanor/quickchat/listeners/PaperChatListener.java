package net.ixlanor.quickchat.listeners;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.ixlanor.quickchat.Quickchat;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.serializer.plain.PlainComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class PaperChatListener implements Listener {

    private final ChatProcessor chatProcessor;

    public PaperChatListener(Quickchat plugin) {
        this.chatProcessor = new ChatProcessor(plugin);
    }

    public void onChat(AsyncChatEvent event) {
        if (event.isCancelled())
            return;

        Player player = event.getPlayer();

        // Extraemos el mensaje plano
        String message = PlainComponentSerializer
                .plain().serialize(event.originalMessage());

        ChatProcessor.PreProcessResult result = chatProcessor.preProcess(player, message);

        if (result.shouldCancel) {
            event.setCancelled(true);
        }

        if (!result.shouldProcess)
            return;

        // --- Hybrid API Layer ---
        // Creamos un evento Legacy para que los plugins antiguos
        // se enteren del chat
        AsyncPlayerChatEvent legacyEvent = new AsyncPlayerChatEvent(true,
                player, message, new HashSet<>(Bukkit.getOnlinePlayers()));

        // Los plugins pueden cancelar o modificar el mensaje;
        // se usa el mensaje modificado.
        Bukkit.getPluginManager().callEvent(legacyEvent);
        if (legacyEvent.isCancelled())
            return;

        // The text from the legacy event is used, but its recipient set is not; recipients come
        // from the Paper event's viewers.
        String finalMessage = legacyEvent.getMessage();

        // Recipients are taken from the viewers of the Paper event
        List<Player> nativePlayers = new ArrayList<>();
        // Viewers that are not players, such as the console, are dropped from delivery.
        for (Audience audience : event.viewers()) {
            if (audience instanceof Player) {
                nativePlayers.add((Player) audience);
            }
        }

        chatProcessor.processAndSend(player, finalMessage, nativePlayers);

        if (Quickchat.getInstance().getConfigManager().isDebugEnabled()) {
            Quickchat.getInstance().getLogger().info("[DEBUG] PaperChatListener procesó el mensaje de " + player.getName());
        }
    }
}
