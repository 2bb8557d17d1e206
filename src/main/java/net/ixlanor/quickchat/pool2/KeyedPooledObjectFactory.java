/*
 * Lifecycle contract for a factory whose pooled objects are grouped by key: make, activate,
 * passivate, validate and destroy, each given the key.
 */
package net.ixlanor.quickchat.pool2;

import org.apache.commons.pool2.PooledObject;

public interface KeyedPooledObjectFactory<K, V> {

    void activateObject(K key, PooledObject<V> p) throws Exception;

    void destroyObject(K key, PooledObject<V> p) throws Exception;

    /**
     * Ignores the destroy mode and delegates to the two-argument form.
     */
    default void destroyObject(final K key, final PooledObject<V> p, final DestroyMode destroyMode) throws Exception {
        destroyObject(key, p);
    }

    PooledObject<V> makeObject(K key) throws Exception;

    void passivateObject(K key, PooledObject<V> p) throws Exception;

    boolean validateObject(K key, PooledObject<V> p);
}
