package net.ixlanor.quickchat.pool2.proxy;

import java.lang.reflect.Method;

import net.ixlanor.quickchat.pool2.UsageTracking;

/**
 * Base implementation for object wrappers when using a
 * {@link net.ixlanor.quickchat.pool2.proxy.ProxySource}: every call on the proxy is reported to the
 * usage tracking, then invoked on the pooled object.
 *
 * @param <T> type of the pooled object being wrapped
 */
abstract class BaseProxyHandler<T> {

  private final T pooledObject;
  private final UsageTracking<T> usageTracking;

  BaseProxyHandler(final T pooledObject, final UsageTracking<T> usageTracking) {
    this.pooledObject = pooledObject;
    this.usageTracking = usageTracking;
  }

  /**
   * Use is recorded before the call, even when the call then throws. With null tracking nothing is
   * recorded. An exception from the pooled method comes back wrapped in InvocationTargetException,
   * as Method.invoke does.
   */
  Object doInvoke(final Method method, final Object[] args) throws Throwable {
    if (usageTracking != null) {
      usageTracking.use(pooledObject);
    }
    return method.invoke(pooledObject, args);
  }
}
