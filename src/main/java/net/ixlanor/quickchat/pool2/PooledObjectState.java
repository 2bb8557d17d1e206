/*
 * Names the states of a pooled object, from idle and allocated through eviction, validation,
 * invalid, abandoned and returning.
 */
package net.ixlanor.quickchat.pool2;

public enum PooledObjectState {
    IDLE,

    ALLOCATED,

    EVICTION,

    EVICTION_RETURN_TO_HEAD,

    VALIDATION,

    VALIDATION_PREALLOCATED,

    VALIDATION_RETURN_TO_HEAD,

    INVALID,

    ABANDONED,

    RETURNING;
}
