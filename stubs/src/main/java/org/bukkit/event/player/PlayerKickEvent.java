// Stand-in for the Bukkit PlayerKickEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerKickEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private String leaveMessage;

    /**
     * No kick reason is kept, unlike Bukkit's event.
     */
    public PlayerKickEvent(Player player, String leaveMessage) {
        super(player);
        this.leaveMessage = leaveMessage;
    }

    public String getLeaveMessage() { return leaveMessage; }
    public void setLeaveMessage(String leaveMessage) { this.leaveMessage = leaveMessage; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
