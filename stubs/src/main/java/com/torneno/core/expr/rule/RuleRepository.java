/* Stand-in for the server platform (not part of ix): the expression engine's rule repository. The engine is not rebuilt:
 * rules are looked up in the content services (by id, by uuid, or by name over all content) and kept in a cache, which
 * also answers for rules the content services no longer find. */
package com.torneno.core.expr.rule;

import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.expr.Tokens;
import com.torneno.rules.util.RuleToCoreConverterFactory;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.rules.FreeformRule;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class RuleRepository {
  private static final int PAGE_SIZE = 1000;
  private static final Map<Long, Rule> CACHE = new ConcurrentHashMap<>();

  private RuleRepository() {
  }

  /** Caches the rules that the given expression rules call. */
  public static void ensureDependentRulesAreCached(List<Long> ruleIds) {
    for (Long ruleId : ruleIds) {
      Content content = content(ruleId);
      if (content instanceof FreeformRule) {
        for (Tokens.Token token : Tokens.scan(((FreeformRule) content).getDefinition())) {
          token.rule();
        }
      }
    }
  }

  public static void updateCacheForRuleChange(Rule rule) {
    CACHE.put(rule.getContentId(), rule);
  }

  /** The rule of the content id, or null. */
  public static Rule getRuleById(Long contentId) {
    Rule rule = toRule(content(contentId));
    return rule == null ? CACHE.get(contentId) : rule;
  }

  /** The rule of the uuid, or null. */
  public static Rule getRuleByUuid(String uuid) {
    Object[] ids = (Object[]) extendedContentService().getIdsByUuid(new String[] {uuid});
    Rule rule = ids.length == 0 || ids[0] == null ? null : getRuleById((Long) ids[0]);
    return rule != null ? rule : CACHE.values().stream().filter(r -> uuid.equals(r.getUuid())).findFirst().orElse(null);
  }

  /** The rule of the name, or null. */
  public static Rule getRuleByName(String name) {
    ExtendedContentService ecs = extendedContentService();
    IdBookmark bookmark = null;
    ResultPageWithBookmark page;
    do {
      page = ecs.getTrackedItemsAll(bookmark, PAGE_SIZE);
      for (Object content : page.getResults()) {
        if (content instanceof com.torneno.suiteapi.rules.Rule && name.equals(((Content) content).getName())) {
          return toRule((Content) content);
        }
      }
      bookmark = page.getBookmark();
    } while (page.getAvailableItems() > page.getNumResults());
    return CACHE.values().stream().filter(r -> name.equals(r.getName())).findFirst().orElse(null);
  }

  private static Content content(Long contentId) {
    try {
      return ServiceLocator.getContentService(adminSc()).getVersion(contentId, ContentConstants.VERSION_CURRENT);
    } catch (Exception e) {
      return null;
    }
  }

  /** The rule of a rule content item, cached; null for other content. */
  private static Rule toRule(Content content) {
    if (!(content instanceof com.torneno.suiteapi.rules.Rule)) {
      return null;
    }
    try {
      Rule rule = RuleToCoreConverterFactory.getRuleToCoreConverter((com.torneno.suiteapi.rules.Rule) content).convert();
      updateCacheForRuleChange(Objects.requireNonNull(rule));
      return rule;
    } catch (Exception e) {
      throw new IllegalStateException("Could not convert the rule " + content.getUuid(), e);
    }
  }

  private static ExtendedContentService extendedContentService() {
    return (ExtendedContentService) ServiceLocator.getService(adminSc(), "extended-content-service");
  }

  private static ServiceContext adminSc() {
    return ServiceContextFactory.getAdministratorServiceContext();
  }
}
