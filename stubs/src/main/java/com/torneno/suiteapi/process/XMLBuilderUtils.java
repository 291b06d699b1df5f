/* Stand-in for the server platform (not part of ix): helpers for building XML text. */
package com.torneno.suiteapi.process;

public final class XMLBuilderUtils {
  private XMLBuilderUtils() {
  }

  /** Appends the text as a CDATA section, splitting any "]]>" it contains. */
  public static void addCData(StringBuffer sb, String text) {
    sb.append("<![CDATA[").append(text.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
  }
}
