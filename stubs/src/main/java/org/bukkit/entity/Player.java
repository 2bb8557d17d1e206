// Stand-in for the Bukkit Player: name, UUID, permissions, world, inventories and open view; every
// message, sound and inventory it receives is printed as a [Name] line and kept in received().
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender, OfflinePlayer, InventoryHolder, Audience {
    protected final Server server;
    private final String name;
    private String displayName;
    private boolean op;
    private boolean online = true;
    private boolean playedBefore;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, 27, "Ender Chest");
    private volatile InventoryView openView;
    private ItemStack cursor;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Spigot spigot = new Spigot();

    public Player(Server server, String name, UUID id, World world) {
        super(id, new Location(world, 0, 64, 0));
        this.server = server;
        this.name = name;
        this.displayName = name;
    }

    /** Every line this player received, as printed (section sign shown as '&'). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    protected void receive(String line) {
        line = line.replace('\u00A7', '&');
        received.add(line);
        server.print("[" + name + "] " + line);
    }

    @Override public void sendMessage(String message) { receive(message); }
    @Override public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName == null ? name : displayName; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    @Override public boolean isOnline() { return online; }
    protected void setOnline(boolean online) { this.online = online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    public void setPlayedBefore(boolean playedBefore) { this.playedBefore = playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public Spigot spigot() { return spigot; }
    /**
     * Always the loopback address on port 25565, where Bukkit returns the address the client
     * connected from.
     */
    public InetSocketAddress getAddress() { return new InetSocketAddress("127.0.0.1", 25565); }

    /** Sets or, with null, unsets a permission, as a permissions plug-in would. */
    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node);
        else permissions.put(node, value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        return server.getPluginManager().permissionDefault(node, op);
    }

    public void setLocation(Location location) { this.location = location; }

    /**
     * Nothing is played. The location is ignored, and the sound, volume and pitch are only
     * recorded and printed.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("sound " + sound + " " + volume + " " + pitch);
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        receive("sound " + sound + " " + volume + " " + pitch);
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public ItemStack getItemInHand() { return inventory.getItemInMainHand(); }
    public InventoryView getOpenInventory() { return openView; }
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack item) { this.cursor = item; }
    /**
     * Does nothing in this stub, while on the server this resends the whole inventory to the
     * client.
     */
    public void updateInventory() {}

    public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        openView = new InventoryView(this, top);
        receive("opened inventory \"" + top.getTitle() + "\" (" + top.getSize() + " slots)" + top.describe());
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        openView = null;
        receive("closed inventory \"" + view.getTitle() + "\"");
    }

    @Override public String toString() { return "Player{" + name + "}"; }

    /** Components: printed as legacy text, with each hover text and click action after it. */
    public class Spigot implements CommandSender.Spigot {
        @Override
        public void sendMessage(BaseComponent... components) { receive(describe(components)); }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            receive((type == ChatMessageType.ACTION_BAR ? "actionbar: " : "") + describe(components));
        }

        /** Chat from a player: the client could report it, so the sender is shown. */
        public void sendMessage(UUID sender, BaseComponent... components) {
            receive(describe(components) + " {sender " + server.getOfflinePlayer(sender).getName() + "}");
        }
    }

    public static String describe(BaseComponent... components) {
        StringBuilder text = new StringBuilder(BaseComponent.toLegacyText(components));
        List<BaseComponent> all = new ArrayList<>();
        for (BaseComponent c : components) collect(c, all);
        for (BaseComponent c : all) {
            HoverEvent hover = c.getHoverEvent();
            if (hover != null && hover.getAction() == HoverEvent.Action.SHOW_TEXT) {
                StringBuilder h = new StringBuilder();
                for (Content content : hover.getContents()) {
                    Object value = ((Text) content).getValue();
                    h.append(value instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) value) : String.valueOf(value));
                }
                text.append(" {hover: ").append(h.toString().replace("\n", " / ")).append('}');
            }
            ClickEvent click = c.getClickEvent();
            if (click != null) text.append(" {click: ").append(click.getAction()).append(' ').append(click.getValue()).append('}');
        }
        return text.toString();
    }

    private static void collect(BaseComponent c, List<BaseComponent> all) {
        all.add(c);
        if (c.getExtra() != null) for (BaseComponent e : c.getExtra()) collect(e, all);
    }
}
