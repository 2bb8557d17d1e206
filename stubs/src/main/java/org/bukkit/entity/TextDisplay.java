// Stand-in for the Bukkit TextDisplay entity: its text is printed when it is shown, changed or removed.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;

public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private String text = "";
    private Color backgroundColor;
    private boolean shadowed;
    private TextAlignment alignment = TextAlignment.CENTER;

    public TextDisplay(Location location) { super(location); }

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text;
        // Unlike Bukkit, each change is also printed, with line breaks shown as " / ".
        Bukkit.getServer().print("[display] text display at " + location + ": " + text.replace("\n", " / "));
    }

    public void setBackgroundColor(Color color) { this.backgroundColor = color; }
    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }

    @Override
    public void remove() {
        if (isValid()) Bukkit.getServer().print("[display] text display removed: " + text.replace("\n", " / "));
        super.remove();
    }
}
