/* Stand-in for the server platform (not part of ix): the reports a web session has open, by document id. */
package com.torneno.process.analytics2.display;

import com.torneno.suiteapi.process.analytics2.ProcessReport;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCache {
  private static final Map<Object, ReportCache> BY_SESSION = new WeakHashMap<>();

  private final Map<String, ProcessReport> reports = new ConcurrentHashMap<>();

  public static synchronized ReportCache getInstance(Object session) {
    return BY_SESSION.computeIfAbsent(session, s -> new ReportCache());
  }

  public void clearCachedReport(String documentId) {
    reports.remove(documentId);
  }
}
