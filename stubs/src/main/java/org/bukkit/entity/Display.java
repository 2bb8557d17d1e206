// Stand-in for the Bukkit Display entity: billboard, view range, interpolation, transformation.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;
    private float viewRange = 1f;
    private boolean persistent = true;
    private int interpolationDuration, interpolationDelay;
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

    protected Display(Location location) { super(UUID.randomUUID(), location); }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public void setViewRange(float viewRange) { this.viewRange = viewRange; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
    public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    /**
     * Returns the stored object itself, whereas Bukkit builds a new Transformation on each call.
     */
    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
}
