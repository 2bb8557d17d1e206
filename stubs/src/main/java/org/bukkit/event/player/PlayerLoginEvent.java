// Stand-in for the Bukkit PlayerLoginEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLoginEvent extends PlayerEvent {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private static final HandlerList HANDLERS = new HandlerList();
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player) { super(player); }

    public Result getResult() { return result; }
    /**
     * Reads the address from the player object; Bukkit returns the address handed to the event
     * when it is created.
     */
    public java.net.InetAddress getAddress() { return player.getAddress().getAddress(); }
    public void setResult(Result result) { this.result = result; }
    public String getKickMessage() { return kickMessage; }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
