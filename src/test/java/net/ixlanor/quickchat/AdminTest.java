/*
 * Runs scripted server sessions to check the admin command. The tests cover reload rereading
 * messages.yml and config.yml, subcommand replies, tab completion and refusal of non-op players,
 * and the quickchat placeholders following the toggles.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AdminTest extends ServerTest {

    @Test
    void reloadPicksUpChangedFiles() throws Exception {
        start();
        run("join Alice op");
        set("messages.yml", "commands.qchat.reloaded", "&aListo");
        set("config.yml", "server-broadcast.format", "&c[NEW] &e{message}");
        // Both files are edited after start, so the new texts appear only if reload reads them
        // again; /say then has to use the new broadcast format.
        run("chat Alice /quickchat reload", "wait 2", "chat Alice /say hi");
        String got = joined(received("Alice"));
        assertTrue(got.contains("&aListo"), got);
        assertTrue(got.contains("&c[NEW] &ehi"), got);
    }

    @Test
    void subcommandsCompletionAndRefusal() throws Exception {
        start();
        run("join Alice op", "join Bob", "chat Alice /quickchat version", "chat Alice /quickchat testcolors",
                "chat Alice /quickchat colors", "chat Alice /quickchat help", "chat Alice /quickchat nope");
        String got = joined(received("Alice"));
        // Each expected line comes from a different subcommand, and the last one is the reply to
        // the unknown "nope".
        for (String s : new String[] {"&7Versión: &f1.0.0", "&7Autor: &fIxlanor", "&a✔ Hex nativo", "&a✔ PlaceholderAPI", "&a✔ LuckPerms",
                "&b&lPrueba de colores", "&c&c&f Red", "&e/quickchat reload &7- Recarga", "&cSubcomando desconocido. Usa /quickchat help"}) {
            assertTrue(got.contains(s), s + "\n" + got);
        }
        // Completion offers only the subcommands that start with the typed text, so "te" yields
        // just testcolors and "n" after announcements yields just next.
        assertEquals(List.of("testcolors"), server.tabComplete(player("Alice"), "quickchat te"));
        assertEquals(List.of("next"), server.tabComplete(player("Alice"), "quickchat announcements n"));
        run("chat Bob /quickchat reload", "chat Bob /quickchat announcements next", "wait 2");
        List<String> bob = received("Bob");
        // Bob is not op, so both admin commands end in the refusal, and nothing else reaches him
        // after his own join line.
        assertEquals(List.of("&eBob joined the game", "&cNo tienes permiso.", "&cNo tienes permiso."), bob.subList(bob.size() - 3, bob.size()));
    }

    @Test
    void placeholdersFollowTheToggles() throws Exception {
        start();
        run("join Alice op", "wait 5");
        String say = "chat Alice /say %quickchat_msg_enabled% %quickchat_msg_status% %quickchat_chat_enabled% %quickchat_chat_status%";
        // The same line is said before and after msgtoggle, so only the msg placeholders change,
        // from true and Activado to false and Desactivado, while the chat ones stay true.
        run(say, "chat Alice /quickchat msgtoggle", say);
        String got = joined(received("Alice"));
        assertTrue(got.contains("&etrue &aActivado true &aActivado"), got);
        assertTrue(got.contains("&efalse &cDesactivado true &aActivado"), got);
        // No placeholder may be left unreplaced in any line.
        assertFalse(got.contains("%quickchat"), got);
    }
}
