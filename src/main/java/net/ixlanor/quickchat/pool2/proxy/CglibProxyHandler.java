/*
 * Routes every method call on a cglib-generated subclass proxy to the shared doInvoke of
 * BaseProxyHandler, passing only the intercepted method and its arguments; the proxy instance and
 * MethodProxy go unused.
 */
package net.ixlanor.quickchat.pool2.proxy;

import java.lang.reflect.Method;

import net.ixlanor.quickchat.pool2.UsageTracking;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * {@code MethodInterceptor} used for proxying classes without interface.
 *
 * @see BaseProxyHandler
 */
class CglibProxyHandler<T> extends BaseProxyHandler<T> implements MethodInterceptor {

  CglibProxyHandler(final T target, final UsageTracking<T> usageTracking) {
    super(target, usageTracking);
  }

  @Override
  public Object intercept(final Object object, final Method method, final Object[] args,
      final MethodProxy methodProxy) throws Throwable {
    return doInvoke(method, args);
  }
}
