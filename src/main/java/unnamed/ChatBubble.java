/*
 * Contract for a chat bubble that attaches above a player and can be removed.
 */
package unnamed;

import org.bukkit.entity.Player;

public interface ChatBubble {
    void mount(Player player, double eyeYOffset);

    void remove();
}
