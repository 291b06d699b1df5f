package com.torneno.ix.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.ExtendedGroupServiceImpl;
import com.torneno.applications.adapter.ApplicationObjectLoader;
import com.torneno.host.TestHost;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Type;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationServiceImpl;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeServiceImpl;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentServiceImpl;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The graph of an application, built by an export walk (GraphCalculatorIxImpl), as JSON with the host's names. */
class GraphJsonConverterTest {

  /**
   * For each map in order, the values of the given keys as one list string, with null for a
   * missing key.
   */
  @SuppressWarnings("unchecked")
  private static List<String> each(Object maps, String... keys) {
    List<String> result = new ArrayList<>();
    for (Map<String, Object> m : (List<Map<String, Object>>) maps) {
      List<Object> values = new ArrayList<>();
      for (String key : keys) {
        values.add(m.get(key));
      }
      result.add(values.toString());
    }
    return result;
  }

  private static String uuid(ContentServiceImpl cs, Long id) throws Exception {
    return cs.getVersion(id, ContentConstants.VERSION_CURRENT).getUuid();
  }

  @Test
  void theGraphOfAnApplicationGoesToJsonWithTheNamesAndTypeNamesOfItsObjects() throws Exception {
    try (TestHost host = TestHost.start()) {
      GroupTypeServiceImpl gts = host.bean(GroupTypeServiceImpl.class);
      GroupType gt = new GroupType();
      gt.setGroupTypeName("Team");
      Long gtId = gts.createGroupType(gt);
      ExtendedGroupServiceImpl gs = host.bean(ExtendedGroupServiceImpl.class);
      Group g = new Group();
      g.setGroupName("Reviewers");
      g.setGroupTypeId(gtId);
      Long gId = gs.createGroup(g);
      ContentServiceImpl cs = host.bean(ContentServiceImpl.class);
      RulesFolder folder = new RulesFolder();
      folder.setName("Rules");
      folder.setParent(ContentConstants.KNOWLEDGE_ROOT);
      Long folderId = cs.create(folder, ContentConstants.UNIQUE_NONE);
      FreeformRule rule = new FreeformRule();
      rule.setName("total");
      rule.setParent(folderId);
      rule.setDefinition("1 + 1");
      Long ruleId = cs.create(rule, ContentConstants.UNIQUE_NONE);
      ApplicationServiceImpl as = host.bean(ApplicationServiceImpl.class);
      Application app = new Application();
      app.setName("Reviews");
      // The application holds its objects by uuid, not by id.
      GlobalIdMap associated = new GlobalIdMap();
      associated.get(Type.GROUP).add(gs.getUuid(gId));
      associated.get(Type.GROUP_TYPE).add(gts.getUuid(gtId));
      associated.get(Type.CONTENT).addAll(Arrays.asList(uuid(cs, folderId), uuid(cs, ruleId)));
      app.getAssociatedObjects().setGlobalIdMap(associated);
      Long appId = as.create(app);
      String a = as.getUuid(appId);
      String t = gts.getUuid(gtId);
      String r = gs.getUuid(gId);
      String f = uuid(cs, folderId);
      String u = uuid(cs, ruleId);

      GraphCalculatorIxImpl calculator = new GraphCalculatorIxImpl();
      Graph graph = calculator.getGraph(Collections.singleton(appId));
      GraphJsonConverter converter =
          new GraphJsonConverter(host.bean(ApplicationObjectLoader.class), host.bean(ExtendedDataTypeProvider.class));

      Map<String, Object> json = converter.toJson(graph);
      // The knowledge root appears with id 1 because the rules folder has it as parent, though it
      // is not associated with the application.
      assertEquals(Arrays.asList("[24, " + appId + ", " + a + ", Reviews, Application, Application]",
          "[40, " + folderId + ", " + f + ", Rules, RuleFolder, RuleFolder]", "[20, " + ruleId + ", " + u + ", total, ContentFreeformRule, ContentFreeformRule]",
          "[12, " + gtId + ", " + t + ", Team, GroupType, GroupType]", "[5, " + gId + ", " + r + ", Reviewers, Group, Group]",
          "[41, 1, SYSTEM_KNOWLEDGE_ROOT, Knowledge Root, CollaborationFolder, CollaborationFolder]"),
          each(json.get("vertices"), "typeId", "id", "uuid", "name", "typeQnameLocalPart", "typeName")); // not the user: no name
      // Compared as a set, since edge order is not part of the contract.
      List<String> edges = Arrays.asList("[" + a + ", Administrator]", "[" + a + ", " + t + "]", "[" + r + ", " + t + "]",
          "[" + a + ", " + r + "]", "[" + f + ", Administrator]", "[" + u + ", Administrator]", "[" + a + ", " + f + "]",
          "[" + u + ", " + f + "]", "[" + a + ", " + u + "]", "[" + f + ", SYSTEM_KNOWLEDGE_ROOT]");
      assertEquals(ImmutableSet.copyOf(edges), ImmutableSet.copyOf(each(json.get("edges"), "fromUuid", "toUuid")));
      assertTrue(converter.toJsonString(graph).contains("{\"typeId\":12,\"id\":" + gtId + ",\"uuid\":\"" + t
          + "\",\"name\":\"Team\",\"typeQnameLocalPart\":\"GroupType\",\"typeName\":\"GroupType\"}"), converter.toJsonString(graph));

      List<Map<String, Object>> relationships = converter.toRelationshipsJson(graph);
      assertEquals(json.get("vertices"), relationships.stream().map(v -> v.get("vertex")).collect(Collectors.toList()));
      // Entry 3 is the Team group type, fourth in the vertex order; its edges are the two that
      // point at it.
      assertEquals(ImmutableSet.of("[" + a + ", " + t + "]", "[" + r + ", " + t + "]"),
          ImmutableSet.copyOf(each(relationships.get(3).get("edges"), "fromUuid", "toUuid")));

      Map<String, Object> bare = converter.toJsonWithoutMetadata(graph);
      // Without metadata the user is a vertex whose id is its name, and the folder, the rule and
      // the root share type id 17 instead of their own ids above.
      assertEquals(Arrays.asList("[4, Administrator]", "[24, " + appId + "]", "[17, " + folderId + "]", "[17, " + ruleId + "]",
          "[12, " + gtId + "]", "[5, " + gId + "]", "[17, 1]"),
          each(bare.get("vertices"), "typeId", "id"));
      assertEquals(ImmutableSet.copyOf(edges), ImmutableSet.copyOf(each(bare.get("edges"), "fromUuid", "toUuid")));

      // One unknown id fails the whole call, even with a valid application beside it, and the
      // message names the missing id.
      IllegalArgumentException noSuchApp = assertThrows(IllegalArgumentException.class,
          () -> calculator.getGraph(ImmutableSet.of(appId, 999L)));
      assertTrue(noSuchApp.getMessage().contains("[999]"), noSuchApp.getMessage());
    }
  }
}
