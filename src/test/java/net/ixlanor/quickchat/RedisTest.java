/*
 * Runs the plug-in against a live redis-server on localhost:6379, with this test acting as the
 * other server. A Jedis pattern subscription collects what the plug-in publishes, and publish
 * sends crafted RedisMessageData as "remote" or "ghost". The tests cover chat, private messages,
 * staff chat, broadcasts, clear chat, joins and quits, snapshots and heartbeat expiry. startRedis
 * must come before any run, and each test's subscription is ended afterwards.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.ixlanor.quickchat.redis.RedisMessageData;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * The plug-in (server-id "here") against a real redis-server on localhost; the other server is this
 * test, publishing and reading the plug-in's own RedisMessageData on channels of its own.
 */
class RedisTest extends ServerTest {

    /**
     * The nanoTime prefix keeps this test's channels apart from other runs on the same
     * redis-server.
     */
    private final String ch = "qctest" + System.nanoTime() + ":";
    /**
     * The subscriber thread fills this queue and next drains it. Messages from every channel land
     * here, including the test's own publishes.
     */
    private final BlockingQueue<RedisMessageData> got = new LinkedBlockingQueue<>();
    private final JedisPubSub sub = new JedisPubSub() {
        @Override
        public void onPMessage(String pattern, String channel, String message) {
            // Every message on the pattern is decoded whatever its channel, and next filters by
            // type and server id.
            got.add(RedisMessageData.fromJson(message));
        }
    };

    private void startRedis() throws Exception {
        set("redis.yml", "redis.enabled", true);
        set("redis.yml", "redis.server-id", "here");
        // All seven channels get the prefix, so the single pattern ch + "*" covers each of them.
        for (String c : new String[] {"private-messages", "player-updates", "heartbeat", "staff-chat", "public-chat", "server-broadcast", "snapshot"}) {
            set("redis.yml", "redis.channels." + c, ch + c);
        }
        // psubscribe blocks until punsubscribe, so it runs on its own thread, and the
        // try-with-resources closes the connection afterwards.
        new Thread(() -> {
            try (Jedis j = new Jedis("localhost", 6379)) {
                j.psubscribe(sub, ch + "*");
            }
        }).start();
        start();
        try (Jedis j = new Jedis("localhost", 6379)) {
            // Polls up to 100 times, 50 ms apart (about five seconds), until the test is
            // subscribed and the plug-in listens on the snapshot channel. Redis pub/sub keeps
            // nothing, so anything published earlier would be lost.
            for (int i = 0; i < 100 && (!sub.isSubscribed() || j.pubsubNumSub(ch + "snapshot").get(ch + "snapshot") == 0); i++) Thread.sleep(50);
            assertEquals(1L, j.pubsubNumSub(ch + "snapshot").get(ch + "snapshot"), "plug-in not subscribed");
        }
    }

    @AfterEach
    void unsubscribe() {
        // Ends the blocking psubscribe so its thread can finish.
        if (sub.isSubscribed()) sub.punsubscribe();
    }

    private void publish(String channel, RedisMessageData data) {
        try (Jedis j = new Jedis("localhost", 6379)) {
            // A fresh connection is needed because a connection in subscribe mode cannot publish.
            j.publish(ch + channel, data.toJson());
        }
    }

    /** The next message of the type the plug-in published. */
    private RedisMessageData next(String type) throws InterruptedException {
        // Messages of other types, or from other server ids such as the test's "remote", are
        // discarded for good. Each poll waits five seconds, so this fails only after five quiet
        // seconds.
        for (RedisMessageData d; (d = got.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (d.getType().equals(type) && d.getServerId().equals("here")) return d;
        }
        // fail throws, so the return exists only to satisfy the return type.
        return fail("nothing published of type " + type);
    }

    private static void await(Supplier<?> what, String part) throws InterruptedException {
        // String.valueOf turns lists and null into text, so contains works for both.
        for (int i = 0; i < 100 && !String.valueOf(what.get()).contains(part); i++) Thread.sleep(50);
        assertTrue(String.valueOf(what.get()).contains(part), part + " not in " + what.get());
    }

    private List<String> tab(String player, String partial) {
        // Calls the msg command's completer directly with one argument, which shows names known
        // only from the network.
        return server.getPluginManager().findCommand("msg").tabComplete(player(player), "msg", new String[] {partial});
    }

    @Test
    void publicChatCrossesWithTagHiddenAndIgnoredMentioned() throws Exception {
        startRedis();
        // Carol's chat is off and Dave ignores Zed, so neither should see the remote line that Bob
        // gets.
        run("join Alice op", "join Bob", "join Carol", "join Dave", "perm Carol quickchat.admin",
                "chat Carol /quickchat chattoggle", "chat Dave /ignore Zed", "chat Alice hello there");
        RedisMessageData out = next(RedisMessageData.TYPE_PUBLIC_CHAT);
        assertEquals("Alice", out.getSenderName());
        assertTrue(out.getFormattedMessage().contains("hello there"), out.getFormattedMessage());
        // The formatted field carries JSON text. The plain field holds the mention that triggers
        // Bob's notice.
        publish("public-chat", RedisMessageData.publicChat("remote", "Zed", Server.offlineUuid("Zed").toString(), "{\"text\":\"Zed: hi @Bob\"}", "hi @Bob"));
        await(() -> received("Bob"), "[&bremote&7] &fZed: hi @Bob");
        await(() -> received("Bob"), "You were mentioned by Zed");
        assertFalse(joined(received("Carol")).contains("hi @Bob"));
        assertFalse(joined(received("Dave")).contains("hi @Bob"));
    }

    @Test
    void privateMessagesReplyTabCompleteAndSpyCross() throws Exception {
        startRedis();
        run("join Alice op", "join Carol", "perm Carol quickchat.spy", "chat Carol /spy");
        // A join with a null message only marks Zed as online elsewhere, and the await below waits
        // until completion knows him.
        publish("player-updates", RedisMessageData.playerJoin("remote", "Zed", null));
        await(() -> tab("Alice", "z"), "Zed");
        run("chat Alice /msg Zed psst");
        RedisMessageData pm = next(RedisMessageData.TYPE_PM);
        assertEquals("Alice Zed psst", pm.getSenderName() + " " + pm.getTargetName() + " " + pm.getMessage());
        assertTrue(joined(received("Carol")).contains("Alice -> Zed: psst"), joined(received("Carol")));
        // Zed's message sets Alice's reply target, so her /r goes back to Zed over the network.
        publish("private-messages", RedisMessageData.privateMessage("remote", "Zed", null, "Alice", "yo"));
        await(() -> received("Alice"), "[&bremote&7] Zed &3-> &bAlice&7: &fyo");
        run("chat Alice /r back");
        pm = next(RedisMessageData.TYPE_PM);
        assertEquals("Zed back", pm.getTargetName() + " " + pm.getMessage());
    }

    @Test
    void staffChatSayAndClearChatCross() throws Exception {
        startRedis();
        run("join Alice op", "join Bob", "perm Bob quickchat.staffchat");
        publish("staff-chat", RedisMessageData.staffChat("remote", "Zed", null, "&cZed: on duty"));
        publish("server-broadcast", RedisMessageData.broadcast("remote", "&eremote news"));
        // Clear chat is sent on the public-chat channel.
        publish("public-chat", RedisMessageData.clearChat("remote"));
        await(() -> received("Bob"), "[&bremote&7] &cZed: on duty");
        await(() -> received("Bob"), "&eremote news");
        await(() -> received("Bob"), "Global chat has been cleared");
        // The reads below follow the order of the commands, because next throws away other types
        // while it searches.
        run("chat Alice /staffchat shift change", "chat Alice /say hear ye", "chat Alice /clearchat");
        assertTrue(next(RedisMessageData.TYPE_STAFFCHAT).getFormattedMessage().contains("shift change"));
        assertTrue(next(RedisMessageData.TYPE_BROADCAST).getFormattedMessage().contains("hear ye"));
        next(RedisMessageData.TYPE_CLEAR_CHAT);
    }

    @Test
    void joinAndQuitCrossButServerSwitchIsNotAnnounced() throws Exception {
        set("joinmessages/joinmessages.yml", "redis.cross-server", true);
        startRedis();
        run("join Alice", "join Bob");
        publish("player-updates", RedisMessageData.playerJoin("remote", "Zed", "&eZed joined the network"));
        await(() -> received("Alice"), "Zed joined the network");
        run("quit Bob");
        RedisMessageData quit = next(RedisMessageData.TYPE_QUIT);
        assertEquals("Bob", quit.getPlayerName());
        assertTrue(quit.getFormattedMessage().contains("Bob left the game"), quit.getFormattedMessage());
        // Carol moves to the remote server, Zed comes over from it
        run("join Carol", "quit Carol");
        publish("player-updates", RedisMessageData.playerJoin("remote", "Carol", null));
        run("wait 30", "join Zed");
        assertFalse(joined(received("Alice")).contains("Carol left"), joined(received("Alice")));
        assertFalse(joined(received("Alice")).contains("Zed joined the game"), joined(received("Alice")));
    }

    @Test
    void snapshotOpensByIdOnTheOtherServer() throws Exception {
        startRedis();
        // Holding a named sword and typing <inv> publishes a snapshot, and Alice's line links
        // /qcview with its id.
        run("join Alice op", "hold Alice DIAMOND_SWORD 1 &bBlade", "chat Alice <inv>");
        RedisMessageData sn = next(RedisMessageData.TYPE_SNAPSHOT);
        assertTrue(joined(received("Alice")).contains("/qcview " + sn.getSnapshotId()));
        // Reuses the plug-in's own serialised items with the name swapped, under a new id from
        // "remote". Opening it by id shows that foreign snapshots can be viewed.
        publish("snapshot", RedisMessageData.snapshot("remote", "feed0001", "Zed", false, sn.getSerializedItems().replace("Alice", "Zed")));
        run("wait 10", "chat Alice /qcview feed0001");
        await(() -> received("Alice"), "opened inventory \"&8Zed's Inventory\" (54 slots) | 27: DIAMOND_SWORD \"&bBlade\"");
    }

    @Test
    void silentServerExpiresFromTheNetwork() throws Exception {
        set("redis.yml", "redis.heartbeat.interval-seconds", 1);
        set("redis.yml", "redis.heartbeat.server-timeout-seconds", 1);
        startRedis();
        run("join Alice op");
        RedisMessageData beat;
        while ((beat = next(RedisMessageData.TYPE_HEARTBEAT)).getPlayers().length == 0) ;
        assertArrayEquals(new String[] {"Alice"}, beat.getPlayers());
        // One heartbeat adds Casper to completion, and "ghost" never beats again.
        publish("heartbeat", RedisMessageData.heartbeat("ghost", new String[] {"Casper"}));
        await(() -> tab("Alice", "c"), "Casper");
        run("wait 1200"); // the cleanup runs every 60 seconds
        await(() -> server.printed(), "Server 'ghost' timed out");
        assertFalse(tab("Alice", "c").contains("Casper"));
    }
}
