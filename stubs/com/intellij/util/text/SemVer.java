// Stand-in for the host platform's SemVer: major.minor.patch, compared numerically.
package com.intellij.util.text;

public final class SemVer implements Comparable<SemVer> {
  private final int[] parts;

  private SemVer(int[] parts) { this.parts = parts; }

  public static SemVer parseFromText(String text) {
    if (text == null) return null;
    String[] items = text.trim().replaceFirst("^[v=~^]+", "").split("[-+]")[0].split("\\.");
    int[] parts = new int[3];
    try {
      for (int i = 0; i < Math.min(3, items.length); i++) parts[i] = Integer.parseInt(items[i]);
    }
    catch (NumberFormatException e) {
      return null;
    }
    return new SemVer(parts);
  }

  @Override
  public int compareTo(SemVer o) {
    for (int i = 0; i < 3; i++) if (parts[i] != o.parts[i]) return Integer.compare(parts[i], o.parts[i]);
    return 0;
  }

  @Override
  public String toString() { return parts[0] + "." + parts[1] + "." + parts[2]; }
}
