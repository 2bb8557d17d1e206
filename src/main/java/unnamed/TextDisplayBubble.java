/*
 * Spawns a text display entity at a location with the given lines, rides it on a player through
 * mount, and despawns it through remove. The entity reference is cleared on the first remove, so
 * later calls do nothing. On Folia the despawn is scheduled on the entity's own task.
 */
package unnamed;

import java.util.List;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

public class TextDisplayBubble implements ChatBubble {

    private volatile TextDisplay textDisplay;

    public TextDisplayBubble(Location location, List<String> lines, String backgroundColor, float viewDistance) {
        // The lines are joined with newlines so the display shows them as separate rows.
        String joinedText = String.join("\n", lines);
        this.textDisplay = (TextDisplay) location.getWorld().spawnEntity(location, EntityType.TEXT_DISPLAY);
        this.textDisplay.setText(joinedText);
        this.textDisplay.setBillboard(Display.Billboard.CENTER);
        this.textDisplay.setViewRange(viewDistance);
        // The entity is not persistent, so it is not saved with its chunk.
        this.textDisplay.setPersistent(false);
        // With zero interpolation duration, the transformation set in mount applies at once
        // instead of animating.
        this.textDisplay.setInterpolationDuration(0);
        this.textDisplay.setInterpolationDelay(-1);
        this.applyBackground(backgroundColor);
        this.textDisplay.setShadowed(true);
        this.textDisplay.setAlignment(TextDisplay.TextAlignment.CENTER);
    }

    private void applyBackground(String backgroundColor) {
        // Null, empty or none gives a fully transparent background.
        if (backgroundColor == null || backgroundColor.isEmpty() || backgroundColor.equalsIgnoreCase("none")) {
            this.textDisplay.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        } else {
            try {
                String hex = backgroundColor.startsWith("#") ? backgroundColor.substring(1) : backgroundColor;
                // Eight hex digits are read as AARRGGBB and six as RRGGBB at full opacity, so
                // #80FF0000 gives alpha 128 and red 255. Any other length, or a parse error,
                // leaves the entity's default background.
                if (hex.length() == 8) {
                    int a = Integer.parseInt(hex.substring(0, 2), 16);
                    int r = Integer.parseInt(hex.substring(2, 4), 16);
                    int g = Integer.parseInt(hex.substring(4, 6), 16);
                    int b = Integer.parseInt(hex.substring(6, 8), 16);
                    this.textDisplay.setBackgroundColor(Color.fromARGB(a, r, g, b));
                } else if (hex.length() == 6) {
                    int r = Integer.parseInt(hex.substring(0, 2), 16);
                    int g = Integer.parseInt(hex.substring(2, 4), 16);
                    int b = Integer.parseInt(hex.substring(4, 6), 16);
                    this.textDisplay.setBackgroundColor(Color.fromRGB(r, g, b));
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void mount(Player player, double eyeYOffset) {
        TextDisplay td = this.textDisplay;
        if (td != null && td.isValid()) {
            // The offset goes into the transformation's translation and keeps rotation and scale,
            // so the text sits that far above the mount point. If this step fails, the bubble is
            // still mounted.
            try {
                Transformation t = td.getTransformation();
                td.setTransformation(new Transformation(
                        new Vector3f(0f, (float) eyeYOffset, 0f),
                        t.getLeftRotation(),
                        t.getScale(),
                        t.getRightRotation()
                ));
            } catch (Exception ignored) {
            }
            // As a passenger, the display moves with the player.
            player.addPassenger(td);
        }
    }

    @Override
    public void remove() {
        final TextDisplay td = this.textDisplay;
        this.textDisplay = null;
        if (td == null) return;

        // On Folia an entity may only be touched from its own region's thread, so the removal is
        // scheduled there. Elsewhere it runs on the caller's thread.
        if (FoliaUtils.isFolia()) {
            FoliaUtils.runEntityTask(Quickchat.getInstance(), td, () -> {
                if (td.isValid()) {
                    Entity vehicle = td.getVehicle();
                    if (vehicle != null) {
                        vehicle.removePassenger(td);
                    }
                    td.remove();
                }
            });
        } else {
            if (td.isValid()) {
                Entity vehicle = td.getVehicle();
                if (vehicle != null) {
                    vehicle.removePassenger(td);
                }
                td.remove();
            }
        }
    }
}
