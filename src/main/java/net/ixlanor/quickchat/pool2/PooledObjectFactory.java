/*
 * Same lifecycle contract as the keyed factory but without a key; the mode-taking destroyObject
 * ignores the mode and calls destroyObject(p).
 */
package net.ixlanor.quickchat.pool2;

import org.apache.commons.pool2.PooledObject;

public interface PooledObjectFactory<T> {

    void activateObject(PooledObject<T> p) throws Exception;

    void destroyObject(PooledObject<T> p) throws Exception;

    default void destroyObject(final PooledObject<T> p, final DestroyMode destroyMode) throws Exception {
        destroyObject(p);
    }

    PooledObject<T> makeObject() throws Exception;

    void passivateObject(PooledObject<T> p) throws Exception;

    boolean validateObject(PooledObject<T> p);
}
