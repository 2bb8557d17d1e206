package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TimedTest extends ServerTest {

    private List<String> announcements(String name) {
        // Keeps only lines carrying the announcement prefix, written with '&' codes as the output
        // shows them.
        return received(name).stream().filter(l -> l.contains("[&bInfo&8]")).collect(Collectors.toList());
    }

    @Test
    void announcementsRunOnTheirInterval() throws Exception {
        set("announcements.yml", "enabled", true);
        set("announcements.yml", "interval", 1);
        start();
        run("join Alice op", "wait 50");
        String got = joined(announcements("Alice"));
        assertTrue(got.contains("para hablar en privado") && got.contains("{click: RUN_COMMAND /chatsettings}"), got);
    }

    @Test
    void announcementsKeepOrderNeedMinPlayersAndSkipHiddenChat() throws Exception {
        set("announcements.yml", "min-players", 2);
        start();
        // With min-players at 2 and only Alice online, forcing the next announcement must deliver
        // nothing.
        run("join Alice op", "chat Alice /quickchat announcements next", "wait 2");
        assertEquals(0, announcements("Alice").size());
        // Bob's join meets the minimum, and the console then turns Bob's chat off, so he is
        // expected to get no announcements.
        run("join Bob", "wait 5", "console quickchat chattoggle Bob");
        for (int i = 0; i < 3; i++) run("chat Alice /quickchat announcements next", "wait 2");
        List<String> got = announcements("Alice");
        assertEquals(3, got.size(), joined(got));
        // Three forced steps give privado, ajustar, privado, so the rotation returns to its first
        // entry after the second.
        assertTrue(got.get(0).contains("privado") && got.get(1).contains("ajustar") && got.get(2).contains("privado"), joined(got));
        assertEquals(0, announcements("Bob").size());
    }

    @Test
    void bossBarShownOnJoinAndRemovedOnQuit() throws Exception {
        set("config.yml", "bossbar.enabled", true);
        set("config.yml", "bossbar.title", "&eHola %quickchat_chat_status%");
        set("config.yml", "bossbar.color", "RED");
        start();
        run("join Alice", "quit Alice");
        String got = joined(server.printed());
        assertTrue(got.contains("[Alice] bossbar shown: &eHola &aActivado (RED, SOLID, 1.0)"), got);
        assertTrue(got.contains("[Alice] bossbar removed: &eHola &aActivado"), got);
    }

    @Test
    void chatBubbleReplacedExpiresAndGoesOnQuit() throws Exception {
        set("config.yml", "chat-bubbles.duration-seconds", 1);
        start();
        run("join Alice", "chat Alice one", "chat Alice two", "wait 50", "chat Alice three", "quit Alice");
        // Each new line from Alice removes the previous bubble before its own is shown, the wait
        // outlasts the 1-second duration so two is removed before three appears, and quitting
        // removes three.
        String got = joined(server.printed().stream().filter(l -> l.startsWith("[display]")).collect(Collectors.toList()));
        assertEquals(String.join("\n", "[display] text display at world 0.0,68.0,0.0: &fone", "[display] text display removed: &fone",
                "[display] text display at world 0.0,68.0,0.0: &ftwo", "[display] text display removed: &ftwo",
                "[display] text display at world 0.0,68.0,0.0: &fthree", "[display] text display removed: &fthree"), got);
    }
}
