// Stand-in for the host platform's Url: an immutable URL whose query parameters can be amended.
package com.intellij.util;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * This is a final class here, while the platform declares Url as an interface.
 */
public final class Url {
  private final String base;
  private final String query;

  Url(String base, String query) {
    this.base = base;
    this.query = query;
  }

  public String getScheme() { return URI.create(base).getScheme(); }

  public String getPath() { return URI.create(base).getPath(); }

  public boolean isInLocalFileSystem() { return "file".equals(getScheme()); }

  public Url addParameters(Map<String, String> parameters) {
    StringBuilder result = new StringBuilder(query);
    for (Map.Entry<String, String> p : parameters.entrySet()) {
      if (result.length() > 0) result.append('&');
      result.append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8));
      if (p.getValue() != null) result.append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
    }
    return new Url(base, result.toString());
  }

  public String toExternalForm() { return query.isEmpty() ? base : base + "?" + query; }

  @Override
  public String toString() { return toExternalForm(); }
}
