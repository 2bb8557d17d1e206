package net.ixlanor.quickchat.pool2.proxy;

import net.ixlanor.quickchat.pool2.UsageTracking;

/**
 * A ProxySource knows how to create proxies and how to resolve them.
 * 
 * @param <T> the type of objects
 *
 */
interface ProxySource<T> {

  /**
   * Returns originally constructed proxy object as a given type
   * 
   * @param object object
   * @return a proxy object
   */
  T resolveProxy(T object);

  /**
   * Returns a newly constructed proxy object
   * 
   * @param object object
   * @param usageTracking usage tracking
   * @return a proxy object
   */
  T createProxy(T object, UsageTracking<T> usageTracking);

}
