// Stand-in for the host platform's Disposer: a real parent/child tree, children disposed last-in first-out before their parent.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.*;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();
  private static final Set<Disposable> disposed = Collections.newSetFromMap(new WeakHashMap<>());

  private Disposer() { }

  public static synchronized void register(Disposable parent, Disposable child) {
    if (disposed.contains(parent)) throw new IllegalStateException("Parent already disposed: " + parent);
    Disposable old = parents.put(child, parent);
    if (old != null) children.get(old).remove(child);
    children.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> kids;
    synchronized (Disposer.class) {
      if (!disposed.add(disposable)) return;
      kids = children.remove(disposable);
      Disposable parent = parents.remove(disposable);
      if (parent != null && children.containsKey(parent)) children.get(parent).remove(disposable);
    }
    if (kids != null) {
      for (int i = kids.size() - 1; i >= 0; i--) {
        synchronized (Disposer.class) { parents.remove(kids.get(i)); }
        // An exception from a child stops this loop, leaving its older siblings and the parent
        // undisposed; the platform disposes the rest first.
        dispose(kids.get(i));
      }
    }
    disposable.dispose();
  }
}
