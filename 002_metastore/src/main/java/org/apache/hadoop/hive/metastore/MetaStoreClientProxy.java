/*
 * Creates a java.lang.reflect.Proxy that sends every call on the client to the given invocation
 * handler. The proxy exposes the client class's own interfaces, so callers can still cast the
 * result to IMetaStoreClient or IMetaStoreClientExtension.
 */
package org.apache.hadoop.hive.metastore;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

final class MetaStoreClientProxy {
  private MetaStoreClientProxy() {}

  static IMetaStoreClient newProxyInstance(ClassLoader classLoader,
                                           Class<? extends IMetaStoreClient> clientClass,
                                           InvocationHandler invocationHandler) {
    return (IMetaStoreClient) Proxy.newProxyInstance(
        classLoader, getClientInterfaces(clientClass), invocationHandler);
  }

  @SuppressWarnings("unchecked")
  private static Class<?>[] getClientInterfaces(Class<? extends IMetaStoreClient> clientClass) {
    // Interfaces from the class hierarchy that are always exposed by the proxy
    ImmutableSet<Class<?>> orderImportant = ImmutableSet.of(
        IMetaStoreClient.class, IMetaStoreClientExtension.class);

    Set<Class<?>> interfaces = Sets.newHashSet(clientClass.getInterfaces());
    // An interface inherited through a superclass or superinterface is added only when it is one
    // of the two client types. The set drops duplicates, which Proxy.newProxyInstance would
    // otherwise reject.
    for (Object iface : ClassUtils.getAllInterfaces(clientClass)) {
      if (orderImportant.contains(iface)) {
        interfaces.add((Class<?>) iface);
      }
    }

    return interfaces.toArray(new Class<?>[0]);
  }
}
