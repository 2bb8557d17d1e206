/*
 * Checks private messaging as players see it. It covers /msg and /reply delivery, the sound, the
 * debug log, errors and tab completion, listeners on PrivateMessageEvent, refusals from toggles,
 * ignores and the mute, the spy view and the ignore list. Each test starts a fresh server, runs
 * console lines in order and then searches each player's joined transcript.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.ixlanor.quickchat.events.PrivateMessageEvent;

import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class PrivateMessageTest extends ServerTest {

    /**
     * The whole transcript is searched as one newline-joined string, and a failure prints all of
     * it.
     */
    private void has(String name, String text) {
        assertTrue(joined(received(name)).contains(text), name + ": " + joined(received(name)));
    }

    private void hasNot(String name, String text) {
        assertFalse(joined(received(name)).contains(text), name + ": " + joined(received(name)));
    }

    @Test
    void msgReplySoundDebugLogAndErrors() throws Exception {
        set("config.yml", "settings.debug", true);
        start();
        // Order matters here. The reply commands only work because the first /msg set a target,
        // and Carol never messaged anyone, so her /r fails.
        run("join Alice", "join Bob", "join Carol", "chat Alice /msg Bob hi &cthere", "chat Bob /reply back",
                "chat Alice /r again", "chat Alice /msg Zed x", "chat Alice /msg Alice x", "chat Alice /msg Bob", "chat Carol /r x");
        // The &c that Alice typed is gone from Bob's line, yet the debug log below keeps the raw
        // text.
        has("Bob", "&bAlice &3-> &bBob&7: &fhi there");
        has("Bob", "sound ENTITY_EXPERIENCE_ORB_PICKUP");
        has("Alice", "&bBob &3-> &bAlice&7: &fback");
        has("Bob", "&bAlice &3-> &bBob&7: &fagain");
        has("Alice", "&cJugador '&eZed&c' no encontrado.");
        has("Alice", "&cNo puedes enviarte mensajes a ti mismo.");
        has("Alice", "&cUso: /msg <jugador> <mensaje>");
        has("Carol", "&cNo tienes a nadie a quien responder.");
        assertTrue(joined(server.printed()).contains("[PM Debug] Alice -> Bob: hi &cthere"));
        assertEquals(List.of("Alice"), server.tabComplete(player("Bob"), "msg Al"));
    }

    @Test
    void eventListenersCancelOrRewrite() throws Exception {
        start();
        // The listener cancels a body of exactly "secret". For any other body it replaces "darn"
        // with "****" before delivery.
        server.getPluginManager().registerEvent(PrivateMessageEvent.class, new Listener() {}, EventPriority.NORMAL, (l, e) -> {
            PrivateMessageEvent pm = (PrivateMessageEvent) e;
            if (pm.getMessage().equals("secret")) pm.setCancelled(true);
            else pm.setMessage(pm.getMessage().replace("darn", "****"));
        }, server.getPluginManager().getPlugin("Quickchat"));
        run("join Alice", "join Bob", "chat Alice /msg Bob secret", "chat Alice /msg Bob oh darn");
        hasNot("Bob", "secret");
        has("Bob", "&foh ****");
        hasNot("Bob", "darn");
    }

    @Test
    void refusedWhenPmsOffIgnoredOrMuted() throws Exception {
        start();
        // Each refusal has a different cause. First Bob's msgtoggle, which needs quickchat.admin,
        // then his ignore of Alice, which also hides her public line, then the mute menu. Op Admin
        // still reaches Bob afterwards.
        run("join Admin op", "join Alice", "join Bob", "perm Bob quickchat.admin", "chat Bob /quickchat msgtoggle",
                "chat Alice /msg Bob first", "chat Bob /quickchat msgtoggle", "chat Bob /ignore Alice", "chat Alice /msg Bob second",
                "chat Alice hello all", "chat Bob /unignore Alice", "chat Admin /mutechat", "click Admin 15", "close Admin",
                "chat Alice /msg Bob third", "chat Admin /msg Bob fourth");
        has("Alice", "&cEl jugador Bob tiene los mensajes privados desactivados.");
        has("Alice", "&cNo puedes enviar mensajes a &eBob&c.");
        has("Alice", "&c[PM] Private messages are currently disabled.");
        for (String text : new String[] {"first", "second", "hello all", "third"}) hasNot("Bob", text);
        has("Bob", "&ffourth");
    }

    @Test
    void spySeesOthersMessages() throws Exception {
        start();
        // Dan lacks quickchat.spy, so only Carol sees the copy of Alice's message.
        run("join Alice", "join Bob", "join Carol", "join Dan", "chat Dan /spy", "perm Carol quickchat.spy", "chat Carol /spy",
                "chat Alice /msg Bob psst");
        has("Dan", "&cNo tienes permiso.");
        has("Carol", "&aEspía de mensajes privados activado.");
        has("Carol", "&c[Espía] Alice -> Bob: psst");
        hasNot("Dan", "psst");
    }

    @Test
    void ignoreOnlineOfflineListAndExempt() throws Exception {
        start();
        // Dan joins and quits so that he is known while offline. Alice's exempt permission stops
        // Bob from ignoring her, and the lower-case "dan" is echoed as typed.
        run("join Dan", "quit Dan", "join Alice", "join Bob", "perm Alice quickchat.ignore.exempt", "chat Bob /ignore Alice",
                "chat Bob /ignore dan", "wait 5", "chat Bob /ignore", "chat Bob /unignore Dan", "wait 5", "chat Bob /ignore");
        has("Bob", "&cNo puedes ignorar a ese jugador.");
        has("Bob", "&aAhora ignoras a &edan&a.");
        has("Bob", "&7- &fDan &8(desconectado)");
        has("Bob", "&aYa no ignoras a &eDan&a.");
        has("Bob", "&7No ignoras a nadie.");
        // Completion still offers Bob to Alice even though Bob ignores her.
        assertEquals(List.of("Bob"), server.tabComplete(player("Alice"), "ignore B"));
    }
}
