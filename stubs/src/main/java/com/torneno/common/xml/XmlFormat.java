/* Stand-in for the server platform (not part of ix): how XML is written: indented or on one line. */
package com.torneno.common.xml;

public enum XmlFormat {
  PRETTY,
  COMPACT
}
