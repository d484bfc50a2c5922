// Stand-in for the host's completion utilities: there are no completion copies, so every element is its own original.
package com.intellij.codeInsight.completion;

public final class CompletionUtil {
  public static <T> T getOriginalElement(T element) { return element; }
}
