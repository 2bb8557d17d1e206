/*
 * Carries one cross-server chat event as a small value object and converts it to and from a
 * compact JSON string. A private constructor fixes the type code and the originating server id.
 * Each event type has its own static factory, which fills only the fields that type uses and
 * leaves the rest null, false or zero. toJson writes the type and server under the keys "t" and
 * "s", then the per-type fields under short keys. fromJson reads the same keys back, so a message
 * is built by a factory, serialized with toJson on one server and rebuilt with fromJson on
 * another.
 */
package net.ixlanor.quickchat.redis;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RedisMessageData {

    /**
     * Type codes are written under the "t" key and drive the switches in both toJson and fromJson.
     * A code that fromJson's switch does not list makes it return null, so a new type needs a
     * factory and a case in both switches.
     */
    public static final String TYPE_PM = "PM";
    public static final String TYPE_JOIN = "JOIN";
    public static final String TYPE_QUIT = "QUIT";
    public static final String TYPE_HEARTBEAT = "HB";
    public static final String TYPE_STAFFCHAT = "SC";
    public static final String TYPE_PUBLIC_CHAT = "PC";
    public static final String TYPE_BROADCAST = "BC";
    public static final String TYPE_SNAPSHOT = "SN";
    public static final String TYPE_CLEAR_CHAT = "CC";

    /**
     * Set once in the constructor. The other fields are private, have no setters and are assigned
     * only by a factory or by fromJson, so an instance does not change after it is returned.
     */
    private final String type;
    private final String serverId;

    private String senderName;
    private String senderUuid;
    private String targetName;
    private String message;

    /**
     * Shared by join, quit and snapshot messages, which all serialize it under the same "p" key.
     */
    private String playerName;

    /**
     * Used only by heartbeats, together with timestamp. The array reference is kept as given and
     * getPlayers returns it as is.
     */
    private String[] players;

    private long timestamp;

    private String formattedMessage;

    private String rawMessage;

    /**
     * Snapshot fields. serializedItems is carried as an opaque string and is never parsed in this
     * class.
     */
    private String snapshotId;
    private boolean enderChest;
    private String serializedItems;

    private RedisMessageData(String type, String serverId) {
        this.type = type;
        this.serverId = serverId;
    }

    public static RedisMessageData privateMessage(String serverId, String senderName,
                                                   String senderUuid, String targetName, String message) {
        RedisMessageData data = new RedisMessageData(TYPE_PM, serverId);
        data.senderName = senderName;
        data.senderUuid = senderUuid;
        data.targetName = targetName;
        data.message = message;
        return data;
    }

    public static RedisMessageData playerJoin(String serverId, String playerName, String formattedMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_JOIN, serverId);
        data.playerName = playerName;
        data.formattedMessage = formattedMessage;
        return data;
    }

    public static RedisMessageData playerQuit(String serverId, String playerName, String formattedMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_QUIT, serverId);
        data.playerName = playerName;
        data.formattedMessage = formattedMessage;
        return data;
    }

    public static RedisMessageData heartbeat(String serverId, String[] players) {
        RedisMessageData data = new RedisMessageData(TYPE_HEARTBEAT, serverId);
        data.players = players;
        // The heartbeat is stamped with the sending server's clock when it is created, not when
        // toJson runs. A heartbeat built now and serialized later therefore carries the earlier
        // time.
        data.timestamp = System.currentTimeMillis();
        return data;
    }

    public static RedisMessageData staffChat(String serverId, String senderName,
                                              String senderUuid, String formattedMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_STAFFCHAT, serverId);
        data.senderName = senderName;
        data.senderUuid = senderUuid;
        data.formattedMessage = formattedMessage;
        return data;
    }

    public static RedisMessageData publicChat(String serverId, String senderName,
                                               String senderUuid, String formattedMessage, String rawMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_PUBLIC_CHAT, serverId);
        data.senderName = senderName;
        data.senderUuid = senderUuid;
        data.formattedMessage = formattedMessage;
        data.rawMessage = rawMessage;
        return data;
    }

    public static final RedisMessageData broadcast(String serverId, String formattedMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_BROADCAST, serverId);
        data.formattedMessage = formattedMessage;
        return data;
    }

    public static RedisMessageData snapshot(String serverId, String snapshotId, String playerName,
                                             boolean enderChest, String serializedItems) {
        RedisMessageData data = new RedisMessageData(TYPE_SNAPSHOT, serverId);
        data.snapshotId = snapshotId;
        data.playerName = playerName;
        data.enderChest = enderChest;
        data.serializedItems = serializedItems;
        return data;
    }

    /**
     * A clear-chat message carries nothing but the type and server id, and both switches have an
     * empty case for it.
     */
    public static RedisMessageData clearChat(String serverId) {
        return new RedisMessageData(TYPE_CLEAR_CHAT, serverId);
    }

    /**
     * Builds a fresh JSONObject on each call and returns its string form, with "t" and "s" always
     * present plus only the keys the type uses. The optional fields su, fm (join and quit only)
     * and rm are written only when non-null. fromJson reads them with optString and a null
     * default, so an absent key comes back as null.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        json.put("t", type);
        json.put("s", serverId);

        switch (type) {
            case TYPE_PM:
                json.put("sn", senderName);
                if (senderUuid != null) json.put("su", senderUuid);
                json.put("tn", targetName);
                json.put("m", message);
                break;
            case TYPE_JOIN:
            case TYPE_QUIT:
                json.put("p", playerName);
                if (formattedMessage != null) json.put("fm", formattedMessage);
                break;
            case TYPE_HEARTBEAT:
                // A null players array is written as an empty "ps" array. fromJson requires that
                // key, so the receiver gets a zero-length array instead of a failed parse.
                json.put("ps", players != null ? players : new String[0]);
                json.put("ts", timestamp);
                break;
            case TYPE_STAFFCHAT:
                json.put("sn", senderName);
                if (senderUuid != null) json.put("su", senderUuid);
                json.put("fm", formattedMessage);
                break;
            case TYPE_PUBLIC_CHAT:
                json.put("sn", senderName);
                if (senderUuid != null) json.put("su", senderUuid);
                json.put("fm", formattedMessage);
                if (rawMessage != null) json.put("rm", rawMessage);
                break;
            case TYPE_BROADCAST:
                json.put("fm", formattedMessage);
                break;
            case TYPE_SNAPSHOT:
                json.put("id", snapshotId);
                json.put("p", playerName);
                json.put("ec", enderChest);
                json.put("items", serializedItems);
                break;
            case TYPE_CLEAR_CHAT:
                break;
        }

        return json.toString();
    }

    /**
     * Returns null instead of throwing on any failure. Malformed JSON, a missing required key or a
     * wrong value type is caught by the catch-all, and an unknown type code hits the default case.
     * Callers must test the result for null before using it.
     */
    public static RedisMessageData fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String type = obj.getString("t");
            String serverId = obj.getString("s");
            RedisMessageData data = new RedisMessageData(type, serverId);

            switch (type) {
                case TYPE_PM:
                    data.senderName = obj.getString("sn");
                    // optString with a null default keeps an absent sender UUID as null rather
                    // than turning it into an empty string.
                    data.senderUuid = obj.optString("su", null);
                    data.targetName = obj.getString("tn");
                    data.message = obj.getString("m");
                    break;
                case TYPE_JOIN:
                case TYPE_QUIT:
                    data.playerName = obj.getString("p");
                    data.formattedMessage = obj.optString("fm", null);
                    break;
                case TYPE_HEARTBEAT:
                    JSONArray arr = obj.getJSONArray("ps");
                    data.players = new String[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        data.players[i] = arr.getString(i);
                    }
                    // A heartbeat without "ts" is stamped with the receiving server's current time
                    // instead, so it reads as fresh.
                    data.timestamp = obj.optLong("ts", System.currentTimeMillis());
                    break;
                case TYPE_STAFFCHAT:
                    data.senderName = obj.getString("sn");
                    data.senderUuid = obj.optString("su", null);
                    data.formattedMessage = obj.getString("fm");
                    break;
                case TYPE_PUBLIC_CHAT:
                    data.senderName = obj.getString("sn");
                    data.senderUuid = obj.optString("su", null);
                    data.formattedMessage = obj.getString("fm");
                    data.rawMessage = obj.optString("rm", null);
                    break;
                case TYPE_BROADCAST:
                    data.formattedMessage = obj.getString("fm");
                    break;
                case TYPE_SNAPSHOT:
                    data.snapshotId = obj.getString("id");
                    data.playerName = obj.getString("p");
                    data.enderChest = obj.getBoolean("ec");
                    data.serializedItems = obj.getString("items");
                    break;
                case TYPE_CLEAR_CHAT:
                    break;
                default:
                    return null;
            }

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public String getType() { return type; }
    public String getServerId() { return serverId; }
    public String getSenderName() { return senderName; }
    public String getSenderUuid() { return senderUuid; }
    public String getTargetName() { return targetName; }
    public String getMessage() { return message; }
    public String getPlayerName() { return playerName; }
    public String[] getPlayers() { return players; }
    public long getTimestamp() { return timestamp; }
    public String getFormattedMessage() { return formattedMessage; }
    public String getRawMessage() { return rawMessage; }
    public String getSnapshotId() { return snapshotId; }
    public boolean isEnderChest() { return enderChest; }
    public String getSerializedItems() { return serializedItems; }
}
