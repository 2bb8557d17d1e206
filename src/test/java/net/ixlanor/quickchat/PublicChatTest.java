/*
 * Checks public chat lines for each recipient: group formats, hover and click parts, suffix
 * placeholders, the chat log, Paper's chat event, colour permission and tags, filters, mentions,
 * world isolation and the Discord line. Settings are written with set before start, because the
 * files are read when the plug-in starts.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PublicChatTest extends ServerTest {

    /**
     * Because the transcript is joined, a hasNot check also covers every earlier line.
     */
    private void has(String player, String text) {
        assertTrue(joined(received(player)).contains(text), player + ": " + joined(received(player)));
    }

    private void hasNot(String player, String text) {
        assertFalse(joined(received(player)).contains(text), player + ": " + joined(received(player)));
    }

    @Test
    void groupFormatHoverClickPlaceholdersAndLog() throws Exception {
        set("config.yml", "default-global.suffix", "&8 [%quickchat_chat_status%&8]: ");
        start();
        run("join Alice", "join Bob", "join Dave", "group Alice admin", "group Dave vip &6VIP",
                "chat Alice hi", "chat Bob yo", "chat Dave hey");
        // Hover and click parts appear in braces after the text, including the group's URL.
        has("Bob", "&c[Admin] &f&cAlice&f&8 [&aActivado&8]: &f&fhi {hover: &f&f&cAdministrador del servidor} {click: OPEN_URL https://example.com/staff}");
        has("Bob", "{click: SUGGEST_COMMAND /msg Alice }");
        has("Alice", "&7[Miembro] &f&7Bob&f&8 [&aActivado&8]: &f&7yo");
        // a group without its own format takes the global one, the name coloured from the group's display name
        has("Alice", "&f&f&6Dave&f&8 [&aActivado&8]: &f&7hey");
        assertTrue(joined(server.printed()).contains("[console] [CHATLOG] Alice: hi"));
    }

    @Test
    void paperEventSkipsHiddenAndIgnoringRecipients() throws Exception {
        set("config.yml", "event-priority.use-paper-event", true);
        start();
        // Carl turns his global chat off and Bob ignores Alice, so neither gets her line while
        // Alice still sees her own.
        run("join Alice", "join Bob", "join Carl", "perm Carl quickchat.admin",
                "chat Carl /quickchat chattoggle", "chat Bob /ignore Alice", "chat Alice hello");
        assertTrue(joined(server.printed()).contains("&aAsyncChatEvent &7(Paper)"));
        has("Alice", "&7hello");
        hasNot("Bob", "hello");
        hasNot("Carl", "hello");
    }

    @Test
    void coloursNeedPermission() throws Exception {
        start();
        // Only op Alice may use colour tags. Bob's &a, rainbow and &l are stripped to plain text.
        run("join Alice op", "join Bob", "chat Alice <gradient:#ff0000:#0000ff>hello &rworld</gradient>",
                "chat Bob &aworld <rainbow>x</rainbow> &lz");
        // a reset inside the gradient drops formatting, the gradient goes on
        has("Bob", "&x&6&6&0&0&9&9w&x&4&c&0&0&b&2o");
        has("Alice", "&f&7world x z");
    }

    @Test
    void dollarAndBackslashInsideColourTagsStayAsTyped() throws Exception {
        start();
        // $ and backslash carry meaning in Java regex replacements. These lines check that both
        // stay literal and that each one takes a single colour step.
        run("join Alice op", "join Bob", "chat Alice <gradient:#ff0000:#0000ff>a$1 b\\c</gradient>",
                "chat Alice <rainbow>d$1</rainbow>", "chat Alice <pattern:#ff0000:#00ff00>e\\f</pattern>",
                "chat Alice <gradient:red>g$1</gradient>");
        has("Bob", "&x&f&f&0&0&0&0a&x&d&4&0&0&2&a$&x&a&a&0&0&5&51&x&7&f&0&0&7&f &x&5&5&0&0&a&ab&x&2&a&0&0&d&4\\&x&0&0&0&0&f&fc");
        has("Bob", "&x&f&f&0&0&0&0d&x&0&0&f&f&0&0$&x&9&4&0&0&d&31");
        has("Bob", "&x&f&f&0&0&0&0e&x&0&0&f&f&0&0\\&x&f&f&0&0&0&0f");
        // a gradient of one colour keeps its text uncoloured
        has("Bob", "&f&7g$1");
    }

    @Test
    void textFiltersThresholdsAndBypass() throws Exception {
        start();
        // HELLOOOOO is lowered and its run cut to three letters. ABC and the mixed line keep their
        // capitals. Op Alice's line passes unfiltered.
        run("join Alice op", "join Bob", "chat Bob HELLOOOOO", "chat Bob ABC", "chat Bob AAAAAAAA bbb", "chat Alice WOOOOOW",
                "perm Bob quickchat.colors", "chat Bob &#ff0000red");
        has("Alice", "&7hellooo");
        // a hex colour keeps its six digits under the repeated-character filter
        has("Alice", "&x&f&f&0&0&0&0red");
        has("Alice", "&7ABC");
        has("Alice", "&7AAA bbb");
        has("Bob", "&7WOOOOOW");
    }

    @Test
    void mentionHighlightsWithSoundAndActionBar() throws Exception {
        start();
        // Both mentions are highlighted for every reader. Bob, the sender, gets no action bar.
        run("join Alice", "join Bob", "join Carol", "chat Bob hi @Alice and @Carol see you");
        has("Alice", "&7hi &a&l@Alice&7 and &a&l@Carol&7 see you");
        has("Alice", "sound BLOCK_NOTE_BLOCK_PLING 1.0 2.0");
        has("Alice", "actionbar: &e&lYou were mentioned by Bob!");
        hasNot("Bob", "actionbar");
    }

    @Test
    void worldIsolationModesAndBypass() throws Exception {
        set("world-isolation.yml", "enabled", true);
        start();
        // Moving Bob to the world "event" cuts chat both ways under the default mode.
        run("join Alice", "join Bob", "world Bob event", "chat Alice a1", "chat Bob b1");
        hasNot("Bob", "a1");
        hasNot("Alice", "b1");
        run("perm Bob quickchat.bypass.worldisolation", "chat Bob b2");
        has("Alice", "b2");
        // The restart reads the changed file again, and the temporary folder keeps the earlier
        // setting.
        stop();
        set("world-isolation.yml", "isolation-mode", "one-way");
        start();
        // In one-way mode Bob still hears Alice, but his lines don't reach her.
        run("join Alice", "join Bob", "world Bob event", "chat Alice a3", "chat Bob b3");
        has("Bob", "a3");
        hasNot("Alice", "b3");
    }

    @Test
    void discordGetsEachLineOnItsChannel() throws Exception {
        set("config.yml", "discordsrv.channel", "minecraft");
        start();
        // The &a is stripped from the Discord line, which goes to the configured channel.
        run("join Alice", "chat Alice &ahi there");
        assertTrue(joined(server.printed()).contains("[discord #minecraft] Alice: hi there"));
    }
}
