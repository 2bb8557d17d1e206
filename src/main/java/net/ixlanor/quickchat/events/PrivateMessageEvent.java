package net.ixlanor.quickchat.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired on the main thread before a private message is delivered. Listeners may cancel it or
 * rewrite its text; what is sent is the event's message after all listeners ran.
 */
public class PrivateMessageEvent extends Event implements Cancellable {

    /**
     * One HandlerList is shared by every instance of this event. Bukkit finds it through the
     * static getHandlerList, so both methods return the same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player sender;
    private final Player receiver;
    private String message;
    private boolean cancelled;

    public PrivateMessageEvent(Player sender, Player receiver, String message) {
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
    }

    public Player getSender() { return sender; }
    public Player getReceiver() { return receiver; }
    public String getMessage() { return message; }
    /**
     * Replaces the text that will be delivered. Listeners that run later see the new text.
     */
    public void setMessage(String message) { this.message = message; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
