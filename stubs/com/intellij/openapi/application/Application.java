// Stand-in for the host platform's Application: application-level services and the Swing event thread.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

public class Application extends ComponentManager {
  @Override
  protected String serviceTag() { return "applicationService"; }

  public boolean isDispatchThread() { return EventQueue.isDispatchThread(); }

  public void assertIsDispatchThread() {
    if (!isDispatchThread()) throw new IllegalStateException("Access is allowed from the event dispatch thread only");
  }

  /**
   * No modality here: unlike the platform, this runs even while a modal dialog is open.
   */
  public void invokeLater(Runnable runnable) { EventQueue.invokeLater(runnable); }

  public void invokeAndWait(Runnable runnable) {
    if (isDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      EventQueue.invokeAndWait(runnable);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    }
  }

}
