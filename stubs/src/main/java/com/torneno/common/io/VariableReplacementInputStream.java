/* Stand-in for the server platform (not part of ix): a stream that gives the content of another with each ${name}
 * replaced by its value (UTF-8). Other bytes pass unchanged, so binary resources survive. */
package com.torneno.common.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class VariableReplacementInputStream extends InputStream {
  private final InputStream source;
  private final Map<String, String> replacements;
  private InputStream replaced;

  public VariableReplacementInputStream(InputStream source, Map<String, String> replacements) {
    this.source = source;
    this.replacements = replacements;
  }

  @Override
  public int read() throws IOException {
    return replaced().read();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return replaced().read(b, off, len);
  }

  @Override
  public void close() throws IOException {
    source.close();
  }

  /** Reads the whole source on first use; ISO-8859-1 maps bytes to chars one to one, so replacing is byte-exact. */
  private InputStream replaced() throws IOException {
    if (replaced == null) {
      String s = new String(IOUtils.toByteArray(source), StandardCharsets.ISO_8859_1);
      for (Map.Entry<String, String> e : replacements.entrySet()) {
        s = s.replace(latin1("${" + e.getKey() + "}"), latin1(e.getValue()));
      }
      replaced = new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
    }
    return replaced;
  }

  private static String latin1(String s) {
    return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
  }
}
