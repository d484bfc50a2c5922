// Stand-in for the host platform's ContainerUtil.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public final class ContainerUtil {
  public static <T> List<T> reverse(List<T> list) {
    List<T> result = new ArrayList<>(list);
    Collections.reverse(result);
    return result;
  }

  public static <T, R> List<R> map(Collection<? extends T> items, Function<? super T, ? extends R> f) {
    List<R> result = new ArrayList<>(items.size());
    for (T item : items) result.add(f.apply(item));
    return result;
  }

  public static <T, R> List<R> flatMap(Collection<? extends T> items, Function<? super T, ? extends Collection<? extends R>> f) {
    List<R> result = new ArrayList<>();
    for (T item : items) result.addAll(f.apply(item));
    return result;
  }

  public static <T> T find(Collection<? extends T> items, Predicate<? super T> condition) {
    for (T item : items) if (condition.test(item)) return item;
    return null;
  }

  public static <T> void sort(T[] array, Comparator<? super T> comparator) { Arrays.sort(array, comparator); }

  public static <T> List<T> createMaybeSingletonList(T element) { return element == null ? Collections.emptyList() : List.of(element); }

  public static <T> List<T> emptyList() { return Collections.emptyList(); }
}
