/*
 * Checks SearchServerIaRelationshipsVerifier against a rule whose last change the index never saw.
 * After a bulk replicate, rules a, b and main are created with tracking on, so the index records
 * main as calling a. Main is then redefined to call a and b with tracking off for the thread. The
 * verifier is expected to report no difference while the save is fresh, and to report b as missing
 * once the saved timestamp is set three minutes back.
 */
package com.torneno.ix.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.host.TestHost;
import com.torneno.ix.analysis.SearchServerIaRelationshipsVerifier.RelationshipsDiff;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentServiceImpl;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.google.common.collect.ImmutableSet;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The index's relationships of a rule checked against the rules it really calls. */
class SearchServerIaRelationshipsVerifierTest {

  @Test
  void aRuleChangedWhileTheIndexDidNotFollowIsReportedWithTheRelationshipTheIndexMisses() throws Exception {
    try (TestHost host = TestHost.start()) {
      host.bean(IaReplicator.class).replicate(); // the bulk load; the rules below are indexed as they change
      ContentServiceImpl cs = host.bean(ContentServiceImpl.class);
      RulesFolder folder = new RulesFolder();
      folder.setName("Rules");
      folder.setParent(ContentConstants.KNOWLEDGE_ROOT);
      Long folderId = cs.create(folder, ContentConstants.UNIQUE_NONE);
      // getRuleById takes the content id that the rule helper returns.
      Rule a = RuleRepository.getRuleById(rule(cs, folderId, "a", "1"));
      Rule b = RuleRepository.getRuleById(rule(cs, folderId, "b", "2"));
      Long mainId = rule(cs, folderId, "main", "rule!a()");
      FreeformRule main = (FreeformRule) cs.getVersion(mainId, ContentConstants.VERSION_CURRENT);
      // Only this version adds b, so the index, which still holds main's first definition, lacks
      // the call to b.
      main.setDefinition("rule!a() + rule!b()");
      IaTrackedChangesListener.disableForCurrentThread(); // the index does not follow this change
      try {
        cs.createVersion(main, ContentConstants.UNIQUE_NONE);
      } finally {
        IaTrackedChangesListener.enableForCurrentThread();
      }
      SearchServerIaRelationshipsVerifier verifier = host.bean(SearchServerIaRelationshipsVerifier.class);
      Content saved = cs.getVersion(mainId, ContentConstants.VERSION_CURRENT);
      // The rules that main really calls, which the verifier compares with the index's
      // dependencies of main.
      Rule[] calls = {a, b};

      assertTrue(verifier.verifyDependencies(saved, calls).isIdentical()); // saved just now: the index may still follow
      // Backdating the save by three minutes makes the verifier report the difference, where it
      // reported identical for the fresh save.
      saved.setUpdatedTimestamp(new Timestamp(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(3)));
      RelationshipsDiff diff = verifier.verifyDependencies(saved, calls);
      assertEquals(ImmutableSet.of(new TypedUuid(IaType.FREEFORM_RULE, b.getUuid())), diff.getMissingRelationships());
      assertTrue(diff.getExtraRelationships().isEmpty(), diff.toString());

      // The index already lists main as an impact of a from main's first definition, so the
      // reverse check matches even with the same backdated timestamp.
      Content aSaved = cs.getVersion(a.getContentId(), ContentConstants.VERSION_CURRENT);
      aSaved.setUpdatedTimestamp(saved.getUpdatedTimestamp());
      assertTrue(verifier.verifyImpacts(aSaved, new Rule[] {RuleRepository.getRuleById(mainId)}).isIdentical());
    }
  }

  private static Long rule(ContentServiceImpl cs, Long folderId, String name, String definition) throws Exception {
    FreeformRule rule = new FreeformRule();
    rule.setName(name);
    rule.setParent(folderId);
    rule.setDefinition(definition);
    return cs.create(rule, ContentConstants.UNIQUE_NONE);
  }
}
