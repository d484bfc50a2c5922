package org.jetbrains.wip;

/** A value that the debuggee holds: it is referred to by its remote object id. */
public interface SerializableValue {
  String getRefId();
}
