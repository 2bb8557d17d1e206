/*
 * Gives last use as epoch milliseconds, with a default that converts it to an Instant.
 */
package net.ixlanor.quickchat.pool2;

import java.time.Instant;

public interface TrackedUse {
    @Deprecated
    long getLastUsed();

    default Instant getLastUsedInstant() {
        return Instant.ofEpochMilli(getLastUsed());
    }
}
