// Stand-in for the host platform's MessageBus: subscribers are called synchronously by a proxy publisher.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
  private final Map<Topic<?>, List<Object>> subscribers = new ConcurrentHashMap<>();

  public MessageBusConnection connect() {
    return new MessageBusConnection() {
      private final List<Runnable> unsubscribes = new CopyOnWriteArrayList<>();

      @Override
      public <L> void subscribe(Topic<L> topic, L handler) {
        List<Object> list = subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
        list.add(handler);
        unsubscribes.add(() -> list.remove(handler));
      }

      @Override
      public void disconnect() {
        unsubscribes.forEach(Runnable::run);
        unsubscribes.clear();
      }

      @Override
      public void dispose() { disconnect(); }
    };
  }

  public MessageBusConnection connect(Disposable parent) {
    MessageBusConnection connection = connect();
    Disposer.register(parent, connection);
    return connection;
  }

  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> cl = topic.getListenerClass();
    return (L)Proxy.newProxyInstance(cl.getClassLoader(), new Class<?>[]{cl}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      for (Object handler : subscribers.getOrDefault(topic, List.of())) {
        try {
          method.invoke(handler, args);
        }
        catch (InvocationTargetException e) {
          // The first handler that throws ends delivery, and its exception reaches the publisher's
          // caller, whereas the platform's bus still calls the remaining handlers before
          // rethrowing.
          throw e.getCause();
        }
      }
      return null;
    });
  }
}
