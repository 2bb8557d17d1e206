/*
 * Drives the settings, color and join message menus through clicks and commands. The tests check
 * what each player receives, what the open inventory shows, and that choices survive a rejoin or a
 * restart. has asserts that a text is among a player's messages, or in the printed server output
 * when who is null.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MenuTest extends ServerTest {

    private void has(String who, String text) {
        String got = joined(who == null ? server.printed() : received(who));
        assertTrue(got.contains(text), text + " not in:\n" + got);
    }

    @Test
    void settingsMenuHidesChatRefusesPmsWithCooldownAndKeepsItAfterRejoin() throws Exception {
        start();
        // Slot 11 of the settings menu toggles global chat.
        run("join Alice", "join Bob", "chat Alice /chatsettings", "click Alice 11");
        has("Alice", "&eChat global: &cDesactivado");
        assertTrue(player("Alice").getOpenInventory().getTopInventory().getItem(11).getItemMeta().getDisplayName().contains("Desactivado"));
        // This click comes right after the first, inside the menu cooldown, so the private message
        // toggle must stay unchanged; the wait below lets the next click through.
        run("click Alice 15");
        assertFalse(joined(received("Alice")).contains("privados: &cDesactivado"), "second click within 500 ms");
        run("wait 12", "click Alice 15", "chat Bob hello", "chat Alice hi", "chat Bob /msg Alice psst");
        has("Alice", "&eMensajes privados: &cDesactivado");
        has("Alice", "No puedes enviar mensajes porque tienes el chat global desactivado.");
        has("Bob", "El jugador Alice tiene los mensajes privados desactivados.");
        // With global chat off Alice sees no public line, and with private messages off she gets
        // no message either.
        assertFalse(joined(received("Alice")).contains("hello") || joined(received("Alice")).contains("psst"));
        // After the rejoin, the reopened menu printed by the server must still show both toggles
        // off.
        run("quit Alice", "join Alice", "wait 10", "chat Alice /chatsettings");
        has(null, "11: BOOK \"&eChat global: &cDesactivado\"");
        has(null, "15: WRITABLE_BOOK \"&eMensajes privados: &cDesactivado\"");
    }

    @Test
    void toggleCommandsForSelfAndOthersCheckTheirPermissions() throws Exception {
        start();
        // Bob lacks the admin permissions, so toggling Alice, version, and his own chattoggle
        // after losing that permission give the three refusals; his msgtoggle succeeds.
        run("join Alice", "join Bob", "perm Alice quickchat.admin.chattoggle", "chat Bob /quickchat msgtoggle", "chat Alice /msg Bob hi",
                "chat Bob /quickchat chattoggle Alice", "chat Bob /quickchat version",
                "perm Bob quickchat.chattoggle false", "chat Bob /quickchat chattoggle",
                "chat Alice /quickchat chattoggle Bob", "chat Bob hello");
        has("Bob", "&aMensajes privados: &cDesactivado");
        has("Alice", "El jugador Bob tiene los mensajes privados desactivados.");
        assertEquals(3, received("Bob").stream().filter(l -> l.equals("&cNo tienes permiso.")).count());
        has("Alice", "&aChat global de Bob: &cDesactivado");
        has("Bob", "No puedes enviar mensajes porque tienes el chat global desactivado.");
    }

    @Test
    void colorMenuSetsColourAndStylesByPermissionAndPage() throws Exception {
        set("colors/chatcolors.yml", "items.colors.gold.permission", "quickchat.color.gold");
        // Adds a green color at slot 10 of page 2, reachable only after turning the page.
        for (Map.Entry<String, Object> e : Map.<String, Object>of("name", "&aGreen", "color", "&a", "material", "LIME_WOOL", "slot", 10, "page", 2).entrySet()) {
            set("colors/chatcolors.yml", "items.colors.green." + e.getKey(), e.getValue());
        }
        start();
        run("join Alice", "join Bob", "perm Bob quickchat.menucolors false", "chat Bob /chatcolors",
                "chat Alice /chatcolors", "click Alice 14");
        has("Bob", "&cNo tienes permiso.");
        has(null, "14: BOOK \"&f&lBold\" lore [&7Status: &aON]");
        // Slot 12 is gold, which needs the permission configured above.
        run("wait 12", "click Alice 12");
        has("Alice", "&cYou need quickchat.color.gold for this color.");
        run("chat Alice bold");
        has("Bob", "&7&lbold");
        // Slot 26 turns to page 2, where slot 10 picks the new green; the mention takes the same
        // color and bold.
        run("chat Alice /chatcolors", "wait 12", "click Alice 26", "wait 12", "click Alice 10", "chat Alice hi @Bob");
        has(null, "10: LIME_WOOL \"&aGreen\"");
        has("Alice", "Chat color selected: &aGreen");
        has("Bob", "&a&lhi &a&l@Bob");
        // After the rejoin, color and bold still apply; slot 22 resets both, so the plain line
        // falls back to &7.
        run("quit Alice", "join Alice", "wait 10", "chat Alice again", "chat Alice /chatcolors", "wait 12", "click Alice 22", "chat Alice plain");
        has("Bob", "&a&lagain");
        has("Alice", "&eChat color and styles reset.");
        has("Bob", "&f&7plain");
    }

    @Test
    void colourResetKeepsTheOtherSettingsAfterRestart() throws Exception {
        start();
        // Bob's msgtoggle and his color reset are both saved, and after the restart the reset must
        // not have undone the private message setting.
        run("join Alice", "join Bob", "chat Bob /quickchat msgtoggle", "chat Bob /chatcolors", "click Bob 10",
                "wait 12", "chat Bob /chatcolors", "click Bob 22");
        stop();
        start();
        run("join Alice", "join Bob", "wait 10", "chat Alice /msg Bob hi", "chat Bob plain");
        has("Alice", "El jugador Bob tiene los mensajes privados desactivados.");
        has("Alice", "&f&7plain");
    }

    @Test
    void joinMessagesFollowTheChosenThemeAndCanBeTurnedOff() throws Exception {
        set("joinmessages/joinmessages.yml", "items.designs.royal.permission", "quickchat.joinmsg.royal");
        start();
        // Slot 13 is the royal theme, refused without its permission, and slot 11 picks Classic.
        run("join Bob", "join Alice", "chat Alice /joinmessage", "click Alice 13", "wait 12", "click Alice 11");
        has("Alice", "You need quickchat.joinmsg.royal for this theme.");
        has("Alice", "Theme selected: &aClassic");
        run("quit Alice", "join Alice", "wait 10");
        // The vanilla join line is suppressed, and Bob gets the chosen theme's lines instead.
        assertFalse(joined(server.printed()).contains("[console] &eAlice joined the game"), "vanilla line suppressed");
        has("Bob", "&eAlice joined the game");
        has("Bob", "&c[-] &fAlice");
        has("Bob", "&a[+] &fAlice");
        // Slot 23 turns off Alice's join and leave messages.
        run("chat Alice /joinmessage", "click Alice 23", "perm Bob quickchat.joinmessage false", "chat Bob /joinmessage");
        has("Alice", "Your join/leave messages are now disabled.");
        has("Bob", "&cNo tienes permiso.");
        List<String> before = List.copyOf(received("Bob"));
        run("quit Alice", "join Alice", "wait 10");
        // With the messages off, Bob receives nothing at all for Alice's quit and rejoin.
        assertEquals(before, received("Bob"));
    }
}
