/*
 * Checks a normal start: enable log, default files, a formatted and logged chat line, and the
 * disable log on stop. It also checks that the plug-in disables itself when LuckPerms is not
 * loaded.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void enablesWritesDefaultsAndFormatsChat() throws Exception {
        start();
        String out = joined(server.printed());
        assertTrue(out.contains("Plugin enabled successfully!"), out);
        assertTrue(server.getPluginManager().isPluginEnabled("Quickchat"));
        for (String file : new String[] {"config.yml", "messages.yml", "redis.yml", "colors/chatcolors.yml", "chat-mute/mutechat.yml"}) {
            assertTrue(new File(dir.toFile(), "plugins/Quickchat/" + file).exists(), file);
        }
        run("join Alice op", "chat Alice hello");
        assertTrue(joined(received("Alice")).contains("Alice&f&8: &f&7hello"), joined(received("Alice")));
        assertTrue(joined(server.printed()).contains("[console] [CHATLOG] Alice: hello"));
        // The server is kept in a local because stop sets the field to null, and the disable
        // message is read afterwards.
        org.bukkit.Server running = server;
        stop();
        assertTrue(joined(running.printed()).contains("[Quickchat] Quickchat has been disabled!"));
    }

    @Test
    void withoutLuckPermsLogsAndDisablesItself() throws Exception {
        // Starts without the LuckPerms plug-in, which the plug-in requires.
        start("LuckPerms");
        assertTrue(joined(server.printed()).contains("LuckPerms not found! This plugin requires LuckPerms to function."));
        assertFalse(server.getPluginManager().isPluginEnabled("Quickchat"));
    }
}
