/* Stand-in for the server platform (not part of ix): dates, times and timestamps to and from their XSD lexical form
 * (xsd:date, xsd:time in the server's time zone; xsd:dateTime in UTC). */
package com.torneno.common.xml;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public final class XsdLexicalValueConverter {
  private XsdLexicalValueConverter() {
  }

  public static String convertToXsdLexicalDate(Date date) {
    return date.toLocalDate().toString();
  }

  public static Date convertFromXsdLexicalDate(String s) {
    return Date.valueOf(LocalDate.parse(s));
  }

  public static String convertToXsdLexicalTime(Time time) {
    return time.toLocalTime().format(DateTimeFormatter.ISO_LOCAL_TIME);
  }

  public static Time convertFromXsdLexicalTime(String s) {
    return Time.valueOf(LocalTime.parse(s));
  }

  public static String convertToXsdLexicalDateTime(Timestamp timestamp) {
    return timestamp.toInstant().toString();
  }

  public static Timestamp convertFromXsdLexicalDateTime(String s) {
    return Timestamp.from(Instant.parse(s));
  }
}
