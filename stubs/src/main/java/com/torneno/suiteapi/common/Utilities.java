/* Stand-in for the server platform (not part of ix): bit-flag helpers. */
package com.torneno.suiteapi.common;

public final class Utilities {
  private Utilities() {
  }

  public static boolean isBitFlagSet(int flags, int flag) {
    return (flags & flag) == flag;
  }

  public static int setBitFlag(int flags, boolean set, int flag) {
    return set ? flags | flag : flags & ~flag;
  }
}
