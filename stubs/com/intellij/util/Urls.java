// Stand-in for the host platform's Urls factory.
package com.intellij.util;

public final class Urls {
  private Urls() { }

  public static Url newFromEncoded(String url) {
    int q = url.indexOf('?');
    return q < 0 ? new Url(url, "") : new Url(url.substring(0, q), url.substring(q + 1));
  }

  public static Url newFromIdea(CharSequence url) { return newFromEncoded(url.toString()); }
}
