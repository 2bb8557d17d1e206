/*
 * Routes every call made through a JDK dynamic proxy to the shared doInvoke of BaseProxyHandler
 * with the invoked method and its arguments, leaving the proxy instance argument unused.
 */
package net.ixlanor.quickchat.pool2.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import net.ixlanor.quickchat.pool2.UsageTracking;

/**
 * {@code InvocationHandler} for classes with interface.
 *
 * @see BaseProxyHandler
 */
class JdkProxyHandler<T> extends BaseProxyHandler<T> implements InvocationHandler {

  JdkProxyHandler(final T target, final UsageTracking<T> usageTracking) {
    super(target, usageTracking);
  }

  @Override
  public Object invoke(final Object o, final Method method, final Object[] args) throws Throwable {
    return doInvoke(method, args);
  }

}
