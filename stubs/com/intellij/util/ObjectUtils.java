// Stand-in for the host platform's ObjectUtils.
package com.intellij.util;

import java.util.function.Function;

public final class ObjectUtils {
  public static <T> T coalesce(T first, T second) { return first != null ? first : second; }

  public static <T, R> R doIfNotNull(T value, Function<? super T, ? extends R> f) { return value == null ? null : f.apply(value); }
}
