// Stand-in for the host platform's ProgressManager: nothing is ever cancelled here.
package com.intellij.openapi.progress;

public final class ProgressManager {
  public static void checkCanceled() { }
}
