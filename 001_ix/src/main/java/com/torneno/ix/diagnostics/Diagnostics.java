package com.torneno.ix.diagnostics;

import com.torneno.ix.AbstractMapTypeMap;
import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.suiteapi.common.LocaleString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * @see Diagnostic
 * @see ObjectDiagnostic
 */
public class Diagnostics {
  private static final Logger LOG = Logger.getLogger(Diagnostics.class);

  /**
   * Stores {@link ObjectDiagnostic} instances.
   */
  private List<ObjectDiagnostic> diagnostics = new ArrayList<ObjectDiagnostic>();

  public void add(Type<?,?,?> type, Object sourceId, Object destinationId, Diagnostic d) {
    ObjectDiagnostic od = new ObjectDiagnostic(new ObjectIdentifier(type, sourceId, destinationId), d);
    diagnostics.add(od);
    od.log(LOG, Locale.US);
  }

  public List<ObjectDiagnostic> getAllItems() {
    return Collections.unmodifiableList(diagnostics);
  }

  public List<ObjectDiagnostic> getItemsWithLevel(Diagnostic.Level targetLevel) {
    List<ObjectDiagnostic> targetDiagnostics = new ArrayList<ObjectDiagnostic>();
    for (ObjectDiagnostic d : diagnostics) {
      if (d.getLevel() == targetLevel) {
        targetDiagnostics.add(d);
      }
    }
    return Collections.unmodifiableList(targetDiagnostics);
  }

  public List<ObjectDiagnostic> getItemsWithLevelOrAbove(Diagnostic.Level targetLevel) {
    List<ObjectDiagnostic> targetDiagnostics = new ArrayList<ObjectDiagnostic>();
    for (ObjectDiagnostic d : diagnostics) {
      // relies on the diagnostic levels being declared in order of increasing severity
      if (d.getLevel().compareTo(targetLevel) >= 0) {
        targetDiagnostics.add(d);
      }
    }
    return Collections.unmodifiableList(targetDiagnostics);
  }


  /**
   * @see #count(Diagnostic.Level)
   * @return true if there are no diagnostics, false otherwise
   */
  public boolean isEmpty() {
    return diagnostics.isEmpty();
  }

  /**
   * Counts the diagnostics with the given level.
   */
  public int count(Diagnostic.Level targetLevel) {
    int count = 0;
    for (ObjectDiagnostic d : diagnostics) {
      if (d.getLevel()==targetLevel) {
        count++;
      }
    }
    return count;
  }

  private AbstractMapTypeMap<Map<Object,LocaleString>> objectNames = new AbstractMapTypeMap<Map<Object,LocaleString>>() {
    @Override
    protected <H extends Haul<I, U>, I, U> Map<Object, LocaleString> createInstance(Type<H, I, U> type) {
      return new HashMap<Object, LocaleString>();
    }
  };

  /**
   * Some diagnostics may want to include the name of the object that they reference.
   * That string can be set with this method, and the diagnostic can retrieve the name using
   * {@link #getObjectName(Type, Object)}.
   */
  public void setObjectName(Type<?,?,?> type, Object sourceId, LocaleString name) {
    objectNames.get(type).put(sourceId, name);
  }

  /**
   * @see #setObjectName(Type, Object, LocaleString)
   * @return <code>null</code> if the name is not set, or a <code>LocaleString</code> with any names.
   */
  public LocaleString getObjectName(Type<?,?,?> type, Object sourceId) {
    return objectNames.get(type).get(sourceId);
  }

  /**
   * @see #getObjectName(Type, Object)
   * @return <code>null</code> if the name is not set, otherwise the name.
   */
  public String getObjectName(Type<?,?,?> type, Object sourceId, Locale targetLocale) {
    LocaleString name = getObjectName(type, sourceId);
    if (name==null) {
      return null;
    } else if (name.containsLocale(targetLocale)) {
      return name.get(targetLocale);
    } else {
      return name.toString();
    }
  }

  @Override
  public String toString() {
    final ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);
    for (ObjectDiagnostic d : diagnostics) {
      tsb.append(d);
    }
    tsb.append("objectNames", objectNames);
    return tsb.toString();
  }
}
