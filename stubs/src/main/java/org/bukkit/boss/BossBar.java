// Stand-in for the Bukkit BossBar: shown to its players; each change a player can see is printed.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class BossBar {
    private final Server server;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(Server server, String title, BarColor color, BarStyle style) {
        this.server = server;
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public String getTitle() { return title; }
    public BarColor getColor() { return color; }
    public BarStyle getStyle() { return style; }
    public double getProgress() { return progress; }
    public boolean isVisible() { return visible; }
    public List<Player> getPlayers() { return new ArrayList<>(players); }

    public void setTitle(String title) {
        boolean changed = !title.equals(this.title);
        this.title = title;
        if (changed) show();
    }

    /**
     * Color changes are not printed or shown here, although Bukkit sends a color change to the
     * bar's players.
     */
    public void setColor(BarColor color) { this.color = color; }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    /**
     * Only the flag is stored here, while Bukkit hides the bar from its players whenever visible
     * is false.
     */
    public void setVisible(boolean visible) { this.visible = visible; }

    public void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
        print(player, "bossbar shown: ");
    }

    public void removePlayer(Player player) {
        if (players.remove(player)) print(player, "bossbar removed: ");
    }

    public void removeAll() {
        for (Player p : players) removePlayer(p);
    }

    private void show() {
        for (Player p : players) print(p, "bossbar: ");
    }

    private void print(Player player, String what) {
        server.print("[" + player.getName() + "] " + what + title + " (" + color + ", " + style + ", " + progress + ")");
    }
}
