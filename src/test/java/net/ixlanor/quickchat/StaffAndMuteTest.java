/*
 * Checks staff chat from players and the console, its toggle mode, disabled staff chat and /say,
 * the mute menu's effect on chat and private messages, clear chat, and /say placeholders. got is a
 * plain substring test on the joined transcript, used with both assertTrue and assertFalse.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StaffAndMuteTest extends ServerTest {

    private boolean got(String name, String text) {
        return joined(received(name)).contains(text);
    }

    @Test
    void staffChatFromPlayerConsoleAndToggleMode() throws Exception {
        start();
        // Bob lacks staff permission, so he is refused and sees no staff line, including the
        // console's.
        run("join Alice op", "join Bob", "chat Alice /staffchat hi staff", "console staffchat from console", "chat Bob /staffchat nope");
        assertTrue(got("Alice", "&8[&cStaff&8] &cAlice: &fhi staff"));
        assertTrue(got("Alice", "&cConsole: &ffrom console"));
        assertTrue(got("Bob", "&cNo tienes permiso."));
        assertFalse(got("Bob", "Staff"));
        // A bare /staffchat toggles a mode in which plain chat goes to staff only. The second one
        // ends it, so "public" reaches Bob.
        run("chat Alice /staffchat", "chat Alice secret", "chat Alice /staffchat", "chat Alice public");
        assertTrue(got("Alice", "&cAlice: &fsecret"));
        assertFalse(got("Bob", "secret"));
        assertTrue(got("Bob", "public"));
    }

    @Test
    void disabledStaffChatAndSayTellTheSender() throws Exception {
        set("config.yml", "staffchat.enabled", false);
        set("config.yml", "server-broadcast.enabled", false);
        start();
        // With staff chat disabled, nothing about StaffChat is logged at start.
        assertFalse(joined(server.printed()).contains("StaffChat"));
        run("join Alice op", "join Bob", "chat Alice /staffchat hi", "chat Alice /say hi");
        assertTrue(got("Alice", "&cEl StaffChat está desactivado."));
        assertTrue(got("Alice", "&cEl comando /say está desactivado."));
        assertFalse(got("Bob", "&ehi"));
    }

    @Test
    void muteMenuMutesChatAndPmsClearsAndSurvivesRestart() throws Exception {
        start();
        run("join Alice op", "join Bob", "chat Bob /mutechat", "chat Alice /mutechat");
        assertTrue(got("Bob", "&cNo tienes permiso."));
        assertTrue(got("Alice", "opened inventory \"&8Chat Mute Control\""));
        // Per the checks below, slot 11 mutes global chat. Op Alice still speaks while Bob is
        // refused.
        run("click Alice 11", "chat Bob hello", "chat Alice still me");
        assertTrue(got("Bob", "Global chat has been muted by an administrator."));
        assertTrue(got("Bob", "&cGlobal chat is currently muted."));
        assertFalse(got("Bob", "hello"));
        assertTrue(got("Bob", "still me"));
        // Slot 15 disables private messages, and the bypass permission lets Bob chat during the
        // mute.
        run("wait 10", "click Alice 15", "chat Bob /msg Alice psst", "perm Bob quickchat.bypass.mutechat", "chat Bob bypassing");
        assertTrue(got("Alice", "&cPrivate messages have been disabled."));
        assertTrue(got("Bob", "&c[PM] Private messages are currently disabled."));
        assertFalse(got("Alice", "psst"));
        assertTrue(got("Alice", "bypassing"));
        // Slot 13 clears chat. After the restart the mute is still on, and the console command
        // lifts it.
        run("wait 10", "click Alice 13", "wait 5");
        assertTrue(got("Bob", "Global chat has been cleared by an administrator."));
        stop();
        start();
        run("join Bob", "chat Bob after restart", "console quickchat mutechat", "chat Bob free now");
        assertTrue(got("Bob", "&cGlobal chat is currently muted."));
        assertFalse(got("Bob", "after restart"));
        assertTrue(got("Bob", "free now"));
    }

    @Test
    void clearChatSparesBypassHolders() throws Exception {
        start();
        run("join Alice op", "join Bob", "chat Bob /clearchat", "chat Alice /clearchat", "wait 5");
        assertTrue(got("Bob", "&cNo tienes permiso."));
        // Bob gets exactly 100 single-space lines before the notice. Op Alice gets none of them,
        // only a bypass note.
        assertEquals(100, received("Bob").stream().filter(" "::equals).count());
        assertTrue(got("Bob", "&a&l[CHAT] &aGlobal chat has been cleared by an administrator."));
        assertFalse(received("Alice").contains(" "));
        assertTrue(got("Alice", "but you bypassed it."));
    }

    @Test
    void sayBroadcastsWithPlaceholdersAndChecksPermissionAndUsage() throws Exception {
        start();
        // Bob lacks permission, a bare /say shows usage, the placeholder is expanded, and the
        // console may also broadcast.
        run("join Alice op", "join Bob", "chat Bob /say x", "chat Alice /say", "chat Alice /say hi %quickchat_chat_status%", "console say from console");
        assertTrue(got("Bob", "&cNo tienes permiso."));
        assertTrue(got("Alice", "&cUso: /say <mensaje>"));
        assertTrue(got("Bob", "&c&l[SERVER] &ehi &aActivado"));
        assertTrue(got("Bob", "&c&l[SERVER] &efrom console"));
        assertFalse(got("Bob", "[SERVER] &ex"));
    }
}
