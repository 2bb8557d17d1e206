/*
 * Tells destroyObject whether an object is destroyed normally or as abandoned.
 */
package net.ixlanor.quickchat.pool2;

public enum DestroyMode {
    NORMAL,

    ABANDONED;
}
