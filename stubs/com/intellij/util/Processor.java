// Stand-in for the host platform's Processor: false stops the caller.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}
