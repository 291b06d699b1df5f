/* Stand-in for the server platform (not part of ix): a server version "major.minor.micro.build", compared by number. */
package com.torneno.common;

import java.io.Serializable;
import java.util.Arrays;

public final class AppianVersion implements Comparable<AppianVersion>, Serializable {
  private final int[] parts;
  private final String text;

  private AppianVersion(String text, int[] parts) {
    this.text = text;
    this.parts = parts;
  }

  /** Parses a dotted version; missing parts count as 0. */
  public static AppianVersion parseVersion(String version) {
    String[] s = version.trim().split("\\.");
    int[] parts = new int[4];
    for (int i = 0; i < Math.min(s.length, 4); i++) {
      parts[i] = Integer.parseInt(s[i]);
    }
    return new AppianVersion(version.trim(), parts);
  }

  @Override
  public int compareTo(AppianVersion other) {
    return Arrays.compare(parts, other.parts);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AppianVersion && Arrays.equals(parts, ((AppianVersion) o).parts);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(parts);
  }

  @Override
  public String toString() {
    return text;
  }
}
