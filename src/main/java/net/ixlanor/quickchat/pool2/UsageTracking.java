/*
 * Declares one method, use, which receives a pooled object of type T.
 */
package net.ixlanor.quickchat.pool2;

public interface UsageTracking<T> {
    void use(T pooledObject);
}
