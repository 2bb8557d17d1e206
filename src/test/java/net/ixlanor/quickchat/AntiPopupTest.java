/*
 * Checks the anti-popup feature through scripted sessions. When it is on, the login and server
 * data packets carry enforcesSecureChat=true and chat loses its sender marker. A player who leaves
 * before the delay is processed only after rejoining, and turning the feature off by reload leaves
 * packets and chat as they were.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AntiPopupTest extends ServerTest {

    @Test
    void rewritesLoginPacketAndReportsStatus() throws Exception {
        start();
        run("join Alice op", "chat Alice hello", "console quickchat antipopup status");
        String alice = joined(received("Alice"));
        // enforcesSecureChat=true in both packets and no "{sender" in chat show the rewrite took
        // effect, against the false value and the marker seen in the last test.
        assertTrue(alice.contains("packet ClientboundLoginPacket[playerId=") && alice.contains("hardcore=false, enforcesSecureChat=true]"), alice);
        assertTrue(alice.contains("ClientboundServerDataPacket[motd=A Minecraft Server, enforcesSecureChat=true]"), alice);
        assertFalse(alice.contains("{sender"), alice);
        String console = joined(server.printed());
        assertTrue(console.contains("[console] &7Estado: &aActivado") && console.contains("&7Compatibilidad: &aCompatible"), console);
    }

    @Test
    void playerWhoLeavesBeforeTheDelayGetsThePacketsOnTheNextJoin() throws Exception {
        set("config.yml", "settings.debug", true);
        start();
        // Alice leaves at once, so after the wait no player has been processed and no packets were
        // applied.
        run("join Alice", "quit Alice", "wait 30", "console quickchat antipopup status");
        String console = joined(server.printed());
        assertTrue(console.contains("Players Processed: 0"), console);
        assertFalse(console.contains("AntiPopup packets applied to player: Alice"), console);
        run("join Alice", "wait 30", "console quickchat antipopup status");
        console = joined(server.printed());
        // The applied message must come after the login packet of the second join, so the packets
        // go to the rejoined player and not to her first visit.
        assertTrue(console.indexOf("AntiPopup packets applied to player: Alice") > console.lastIndexOf("[Alice] packet ClientboundLoginPacket"), console);
        assertTrue(console.contains("Players Processed: 1"), console);
    }

    @Test
    void turnedOffByReloadLeavesPacketsAndChatAlone() throws Exception {
        start();
        run("join Alice op");
        set("config.yml", "anti-popup.enabled", false);
        // Bob joins only after the reload, so his login packet keeps false and his chat keeps the
        // sender marker.
        run("console quickchat reload", "join Bob", "chat Bob hi");
        String bob = joined(received("Bob"));
        assertTrue(bob.contains("hardcore=false, enforcesSecureChat=false]"), bob);
        assertTrue(bob.contains("{sender Bob}"), bob);
    }
}
