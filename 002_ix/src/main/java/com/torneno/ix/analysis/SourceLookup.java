/*
 * Assigns each IaType to one of four sources and works out which types live in the relational
 * source and which do not. The constructor fills an immutable map from a switch over every IaType,
 * then splits all IaTypes into two sets by whether their mapped source is an RdbmsSource, and
 * fixes the order of the source list. All getters return these immutable results.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Source;
import com.torneno.ix.analysis.index.IaType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

public class SourceLookup {
  private final ImmutableMap<IaType, Source> sourcesByType;
  private final ImmutableSet<IaType> storedInRdbms;
  private final ImmutableSet<IaType> storedInK;
  private final ImmutableList<Source> sources;

  public SourceLookup(
      RdbmsSource rdbmsSource, 
      PersonalizationSource kPersonalizationSource, 
      KContentSource kContentSource, 
      ProcessDesignSource kProcessDesignSource) {
    final ImmutableMap.Builder<IaType, Source> m = ImmutableMap.builder();
    // Each constant is visited once, so no key is put twice, which ImmutableMap.Builder.build
    // would reject; types that fall to the default case get no entry.
    for (IaType type : IaType.values()) {
      switch (type) {
        case APPLICATION:
        case DATA_STORE:
        case CONSTANT:
        case COMMUNITY:
        case KNOWLEDGE_CENTER:
        case FOLDER:
        case DOCUMENT:
        case FREEFORM_RULE:
        case RULE_FOLDER:
        case QUERY_RULE:
          m.put(type, kContentSource);
          break;
        case PROCESS_MODEL:
        case PROCESS_MODEL_FOLDER:
        case DATA_TYPE:
          m.put(type, kProcessDesignSource);
          break;
        case GROUP:
        case GROUP_TYPE:
          m.put(type, kPersonalizationSource);
          break;
        case RECORD_TYPE:
        case SITE:
        case TEMPO_FEED:
        case TEMPO_REPORT:
        case TASK_REPORT:
        case WEB_API:
          m.put(type, rdbmsSource);
          break;
        default: break;
      }
    }
    this.sourcesByType = m.build();
    
    ImmutableSet.Builder<IaType> storedInRdbms = ImmutableSet.builder();
    ImmutableSet.Builder<IaType> storedInK = ImmutableSet.builder();
    for (IaType type : IaType.values()) {
      // Membership depends on the runtime class of the mapped source, not on the switch case. A
      // type with no entry gets null, fails instanceof and lands in storedInK, so the two sets
      // together cover every IaType.
      if (sourcesByType.get(type) instanceof RdbmsSource) {
        storedInRdbms.add(type);        
      } else {
        storedInK.add(type);
      }
    }
    this.storedInRdbms = storedInRdbms.build();
    this.storedInK = storedInK.build();
    
    // The list order is fixed as content, process design, personalization, then relational,
    // whatever the order of the constructor's arguments.
    this.sources = ImmutableList.<Source>builder()
        .add(kContentSource, kProcessDesignSource, kPersonalizationSource, rdbmsSource)
        .build();
  }

  public ImmutableMap<IaType, Source> getSourcesByType() {
    return sourcesByType;
  }

  public ImmutableSet<IaType> getTypesStoredInRdbms() {
    return storedInRdbms;
  }

  public ImmutableSet<IaType> getTypesStoredInK() {
    return storedInK;
  }

  public ImmutableList<Source> getSources() {
    return sources;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("SourceLookup");
    // Only the type-to-source map is printed, not the derived sets or the source list.
    sb.append("{").append(sourcesByType).append("}");
    return sb.toString();
  }
}
