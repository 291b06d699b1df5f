/* Stand-in for the server platform (not part of ix): a UTF-8 print stream whose println ends lines with a chosen newline. */
package com.torneno.common.io;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class PrintStreamWithNewlineConfig extends PrintStream {
  private final String newline;

  private PrintStreamWithNewlineConfig(OutputStream out, String newline) {
    super(out, false, StandardCharsets.UTF_8);
    this.newline = newline;
  }

  public static PrintStreamWithNewlineConfig wrapUsingUtf8(OutputStream out, String newline) {
    return new PrintStreamWithNewlineConfig(out, newline);
  }

  @Override
  public void println() {
    print(newline);
  }

  @Override
  public synchronized void println(String x) {
    print(x);
    print(newline);
  }

  @Override
  public synchronized void println(Object x) {
    println(String.valueOf(x));
  }
}
