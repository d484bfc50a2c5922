// Stand-in for the host platform's ComponentManager: services created lazily from plugin.xml.
package com.intellij.openapi.components;

import com.intellij.ide.plugins.PluginDescriptors;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ComponentManager extends UserDataHolderBase implements Disposable, ComponentManagerEx {
  private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
  private final MessageBus messageBus = new MessageBus();
  private final CoroutineScope coroutineScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
  private volatile boolean disposed;

  /** "applicationService" or "projectService". */
  protected abstract String serviceTag();

  public MessageBus getMessageBus() { return messageBus; }

  public boolean isDisposed() { return disposed; }

  @SuppressWarnings("unchecked")
  public <T> T getService(Class<T> serviceClass) {
    Object existing = services.get(serviceClass);
    if (existing != null) return (T)existing;
    synchronized (this) {
      existing = services.get(serviceClass);
      if (existing != null) return (T)existing;
      Class<?> implementation = findImplementation(serviceClass);
      if (implementation == null) return null;
      Object instance = instantiate(implementation);
      services.put(serviceClass, instance);
      if (instance instanceof Disposable disposable) Disposer.register(this, disposable);
      return (T)instance;
    }
  }

  @Override
  public <T> Object getServiceAsync(Class<T> keyClass, Continuation<? super T> continuation) {
    // Creates the service at once on the calling thread instead of suspending, as the platform's
    // asynchronous loading would.
    return getService(keyClass);
  }

  private Class<?> findImplementation(Class<?> serviceClass) {
    for (PluginDescriptors.Entry entry : PluginDescriptors.getEntries("com.intellij." + serviceTag())) {
      if (serviceClass.getName().equals(serviceKey(entry))) {
        try {
          return Class.forName(entry.get("serviceImplementation"), true, serviceClass.getClassLoader());
        }
        catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    // Any concrete class is made a service here even when plugin.xml does not register it; the
    // platform gives null unless the class is registered or annotated @Service.
    boolean concrete = !serviceClass.isInterface() && !Modifier.isAbstract(serviceClass.getModifiers());
    return concrete ? serviceClass : null;
  }

  /** The name a service is looked up by: its interface, or its implementation when it has none. */
  protected static String serviceKey(PluginDescriptors.Entry entry) {
    return entry.get("serviceInterface") != null ? entry.get("serviceInterface") : entry.get("serviceImplementation");
  }

  private Object instantiate(Class<?> implementation) {
    try {
      for (Class<?>[] signature : new Class<?>[][]{{Project.class, CoroutineScope.class}, {Project.class}, {CoroutineScope.class}, {}}) {
        Constructor<?> constructor;
        try {
          constructor = implementation.getDeclaredConstructor(signature);
        }
        catch (NoSuchMethodException e) {
          continue;
        }
        constructor.setAccessible(true);
        Object[] args = new Object[signature.length];
        for (int i = 0; i < signature.length; i++) {
          args[i] = signature[i] == CoroutineScope.class ? coroutineScope : this;
        }
        return constructor.newInstance(args);
      }
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create service " + implementation.getName(), e.getCause() != null ? e.getCause() : e);
    }
    throw new IllegalStateException("No suitable constructor in service " + implementation.getName());
  }

  @Override
  public void dispose() {
    disposed = true;
    CoroutineScopeKt.cancel(coroutineScope, null);
  }
}
