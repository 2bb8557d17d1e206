// Stand-in for the Bukkit Transformation of a display entity.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation, scale;
    private final Quaternionf leftRotation, rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        // The vectors and quaternions are stored and returned as given; Bukkit copies them and
        // rejects null.
        this.translation = translation;
        this.leftRotation = leftRotation;
        this.scale = scale;
        this.rightRotation = rightRotation;
    }

    public Quaternionf getLeftRotation() { return leftRotation; }
    public Vector3f getScale() { return scale; }
    public Quaternionf getRightRotation() { return rightRotation; }
}
