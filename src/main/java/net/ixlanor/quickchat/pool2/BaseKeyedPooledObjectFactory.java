/*
 * Keyed factory base in which subclasses supply create and wrap. makeObject chains those two, so a
 * new value for a key comes back already wrapped as a PooledObject. The lifecycle hooks do
 * nothing, and validation accepts every object.
 */
package net.ixlanor.quickchat.pool2;

import org.apache.commons.pool2.BaseObject;
import org.apache.commons.pool2.PooledObject;

public abstract class BaseKeyedPooledObjectFactory<K, V> extends BaseObject implements KeyedPooledObjectFactory<K, V> {

    @Override
    public void activateObject(final K key, final PooledObject<V> p) throws Exception {
        // The default implementation is a no-op.
    }

    public abstract V create(K key) throws Exception;

    @Override
    public void destroyObject(final K key, final PooledObject<V> p) throws Exception {
        // The default implementation is a no-op.
    }

    @Override
    public PooledObject<V> makeObject(K key) throws Exception {
        return this.wrap(this.create(key));
    }

    @Override
    public void passivateObject(final K key, final PooledObject<V> p) throws Exception {
        // The default implementation is a no-op.
    }

    @Override
    public boolean validateObject(final K key, final PooledObject<V> p) {
        // Because this always returns true, no object is rejected by validation unless a subclass
        // overrides it.
        return true;
    }

    public abstract PooledObject<V> wrap(V value);
}
