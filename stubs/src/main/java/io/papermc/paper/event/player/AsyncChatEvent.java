// Stand-in for Paper's AsyncChatEvent: the chat line as an adventure component and its viewers.
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private boolean cancelled;

    /**
     * Paper's constructor also takes a renderer and separate current and original messages; this
     * stub keeps one component, returned as originalMessage.
     */
    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.originalMessage = message;
    }

    public Set<Audience> viewers() { return viewers; }
    public Component originalMessage() { return originalMessage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
