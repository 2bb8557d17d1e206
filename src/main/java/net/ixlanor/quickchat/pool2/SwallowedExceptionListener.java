/*
 * Single callback, onSwallowException, that is handed an exception.
 */
package net.ixlanor.quickchat.pool2;

public interface SwallowedExceptionListener {

    void onSwallowException(Exception exception);
}
