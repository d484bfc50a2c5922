// Stand-in for the host platform's message bus Topic: a key naming a listener interface.
package com.intellij.util.messages;

public class Topic<L> {
  private final String displayName;
  private final Class<L> listenerClass;

  public Topic(String displayName, Class<L> listenerClass) {
    this.displayName = displayName;
    this.listenerClass = listenerClass;
  }

  public static <L> Topic<L> create(String displayName, Class<L> listenerClass) { return new Topic<>(displayName, listenerClass); }

  public Class<L> getListenerClass() { return listenerClass; }

  @Override
  public String toString() { return displayName; }
}
