/*
 * Builds a set of objects in one host and exports them with process models that refer to them: a
 * datatype, a group, a rule, and two nested process model folders. The models are published. Each
 * fixture category also gets an object named Other that is not exported, so the exported objects
 * are not the first of their kind in host a; the test asserts that imported ids differ from host
 * a's. The first test checks the package's model XML for uuid and qualified-name forms of every
 * reference. It then imports twice into a fresh host and checks each reference is bound to that
 * host's ids. The second test exports only folders and models, so an assignee group and a rule are
 * absent, and it checks the export log and the import failures.
 */
package com.torneno.ix.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.ExtendedGroupServiceImpl;
import com.torneno.host.TestHost;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.process.design.ExtendedProcessDesignServiceImpl;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentServiceImpl;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupType;
import com.torneno.suiteapi.personalization.GroupTypeServiceImpl;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.Assignment;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessModelFolder;
import com.torneno.suiteapi.process.ProcessNode;
import com.torneno.suiteapi.process.forms.FormElement;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeServiceImpl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Process models and their folders go out into a package and come back into a fresh host, references bound by uuid. */
class ProcessModelHaulTest {
  private static final QName REQUEST = new QName("urn:ix:test", "Request");

  /** The objects a model refers to, made in one host through its services. */
  private static final class Fixture {
    final TestHost host;
    final ExtendedProcessDesignServiceImpl pds;
    /**
     * Collects the ids to export, by Type, as the fixture creates them; model adds each published
     * model here too.
     */
    final LocalIdMap ids = new LocalIdMap();
    Long datatypeId;
    Long groupId;
    String ruleUuid;
    Long folderId;

    Fixture(TestHost host) throws Exception {
      this.host = host;
      pds = host.bean(ExtendedProcessDesignServiceImpl.class);
      ExtendedTypeServiceImpl ts = host.bean(ExtendedTypeServiceImpl.class);
      // Made before Request and never exported.
      ts.create(new QName("urn:ix:test", "Other"), AppianTypeLong.RECORD, 0);
      Datatype dt = ts.create(REQUEST, AppianTypeLong.RECORD, 0);
      dt.setInstanceProperties(new NamedTypedValue[] {new NamedTypedValue("title", AppianTypeLong.STRING)});
      ts.update(dt);
      datatypeId = dt.getId();

      GroupType gt = new GroupType();
      gt.setGroupTypeName("Team");
      Long groupTypeId = host.bean(GroupTypeServiceImpl.class).createGroupType(gt);
      // A group made before Reviewers and not exported; only Reviewers is assigned and referenced.
      group(groupTypeId, "Other");
      groupId = group(groupTypeId, "Reviewers");

      ContentServiceImpl cs = host.bean(ContentServiceImpl.class);
      // A rules folder made first and not exported; checkRequest lives in the second folder.
      folder(cs, "Other");
      Long rulesFolderId = folder(cs, "Rules");
      FreeformRule rule = new FreeformRule();
      rule.setName("checkRequest");
      rule.setParent(rulesFolderId);
      rule.setDefinition("true");
      Long ruleId = cs.create(rule, ContentConstants.UNIQUE_NONE);
      ruleUuid = cs.getVersion(ruleId, ContentConstants.VERSION_CURRENT).getUuid();

      // An unnamed folder made first and not exported.
      pds.createFolder(new ProcessModelFolder());
      ProcessModelFolder folder = new ProcessModelFolder();
      folder.setName("Processes");
      Long parentId = pds.createFolder(folder).getId();
      // The same folder object is renamed and given the first folder as parent, then created again
      // as the child folder Models that holds every model.
      folder.setName("Models");
      folder.setParentFolderId(parentId);
      folderId = pds.createFolder(folder).getId();

      ids.get(Type.DATATYPE).add(datatypeId);
      ids.get(Type.GROUP_TYPE).add(groupTypeId);
      ids.get(Type.GROUP).add(groupId);
      ids.get(Type.CONTENT).add(rulesFolderId);
      ids.get(Type.CONTENT).add(ruleId);
      ids.get(Type.PROCESS_MODEL_FOLDER).add(parentId);
      ids.get(Type.PROCESS_MODEL_FOLDER).add(folderId);
    }

    private Long group(Long groupTypeId, String name) throws Exception {
      Group g = new Group();
      g.setGroupName(name);
      g.setGroupTypeId(groupTypeId);
      return host.bean(ExtendedGroupServiceImpl.class).createGroup(g);
    }

    private static Long folder(ContentServiceImpl cs, String name) throws Exception {
      RulesFolder f = new RulesFolder();
      f.setName(name);
      f.setParent(ContentConstants.KNOWLEDGE_ROOT);
      return cs.create(f, ContentConstants.UNIQUE_NONE);
    }

    /** A model in the folder with one node, published. */
    Long model(String name, ProcessNode node, NamedTypedValue... variables) throws Exception {
      ProcessModel pm = new ProcessModel();
      pm.setName(new LocaleString(name));
      pm.setFolderId(folderId);
      pm.setVariables(variables);
      pm.setProcessNodes(new ProcessNode[] {node});
      Long id = pds.createProcessModel(pm).getId();
      assertTrue(pds.saveAndPublishProcessModel(pds.getProcessModel(id), false).isPublished());
      ids.get(Type.PROCESS_MODEL).add(id);
      return id;
    }

    String uuid(Long pmId) throws Exception {
      return pds.getProcessModel(pmId).getUuid();
    }
  }

  /**
   * An assignment is added only for a non-null group, and any form element is always named
   * "reviewers", the name that the export log reports.
   */
  private static ProcessNode node(String name, Long assignedGroup, FormElement form, ActivityClassParameter... acps) {
    ProcessNode node = new ProcessNode();
    node.setName(name);
    node.setAcps(acps);
    if (assignedGroup != null) {
      Assignment.Assignee assignee = new Assignment.Assignee();
      // The group id is stored as the assignee value, typed as GROUP, so export must swap it for
      // the group's uuid.
      assignee.setType(AppianTypeLong.GROUP);
      assignee.setValue(assignedGroup);
      Assignment assignment = new Assignment();
      assignment.setAssignees(new Assignment.Assignee[] {assignee});
      node.setAssignment(assignment);
    }
    if (form != null) {
      form.setName("reviewers");
      node.setFormElements(new FormElement[] {form});
    }
    return node;
  }

  private static FormElement form(String extra) {
    FormElement fe = new FormElement();
    fe.setExtra(extra);
    return fe;
  }

  private static ActivityClassParameter acp(String name, Long type, Object value, String expression) {
    ActivityClassParameter acp = new ActivityClassParameter();
    acp.setName(name);
    acp.setInstanceType(type);
    acp.setValue(value);
    acp.setExpression(expression);
    return acp;
  }

  private static String entry(Path zip, String name) throws Exception {
    try (ZipFile z = new ZipFile(zip.toFile()); InputStream in = z.getInputStream(z.getEntry(name))) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static String importInto(TestHost host, Path zip) throws Exception {
    try (InputStream in = new FileInputStream(zip.toFile())) {
      return host.importExportService().importPackage(in, null).toString();
    }
  }

  @Test
  void modelsAndTheirFolderGoOutByUuidAndComeBackBoundToTheNewHostsIds(@TempDir Path dir) throws Exception {
    Path zip = dir.resolve("models.zip");
    String groupUuid;
    String folderUuid;
    String pmUuid;
    Long[] oldIds;
    String ruleUuid;
    try (TestHost a = TestHost.start()) {
      Fixture f = new Fixture(a);
      // The Receive node in Notifier carries evt-approved, which the notify parameter below refers
      // to; the package writes that reference as the event plus "@" plus Notifier's uuid.
      ProcessNode receive = node("Receive", null, form("{\"label\":\"Approved\"}"));
      receive.setEvents(new String[] {"evt-approved"});
      String notifierUuid = f.uuid(f.model("Notifier", receive));
      // The model refers to the group through the assignment, the people picker's picked item and
      // a nested bean parameter. It refers to the datatype through the variable, the parameter
      // type and a type!# id in the expression, and to the rule by name.
      Long pmId = f.model("Review Request", node("Review", f.groupId,
          form("{\"typeName\":\"people\",\"pickedItems\":[{\"type\":" + AppianTypeLong.GROUP + ",\"id\":" + f.groupId + "}]}"),
          acp("request", f.datatypeId, new Object[] {"b"}, "rule!checkRequest(pv!request, 'type!#" + f.datatypeId + "')"),
          acp("notify", AppianTypeLong.EVENT, "evt-approved", null),
          acp("details", AppianTypeLong.BEAN, new ActivityClassParameter[] {acp("approvers", AppianTypeLong.GROUP, f.groupId, null)}, null)),
          new NamedTypedValue("request", f.datatypeId, new Object[] {"a"}));
      a.export(f.ids, zip);
      groupUuid = a.bean(ExtendedGroupServiceImpl.class).getGroup(f.groupId).getUuid();
      folderUuid = f.pds.getFolder(f.folderId).getUuid();
      pmUuid = f.uuid(pmId);
      ruleUuid = f.ruleUuid;
      // Kept in this order: datatype, group, folder, read back as indices 0, 2 and 1 below.
      oldIds = new Long[] {f.datatypeId, f.groupId, f.folderId};

      String xml = entry(zip, "processModel/" + pmUuid + ".xml");
      // In the exported XML, ids become uuids or qualified names. The type!# id becomes the
      // qualified name with its namespace declared. The picked item's numeric id becomes the group
      // uuid as a quoted string.
      for (String bound : new String[] {"<folderUuid>" + folderUuid + "</folderUuid>", "#\"" + ruleUuid + "\"(pv!request",
          "'type!{urn:ix:test}Request'", "xmlns:t=\"urn:ix:test\"", ">" + groupUuid + "</value></assignees>",
          "\"id\":\"" + groupUuid + "\"", "evt-approved@" + notifierUuid, "<isPublished>true</isPublished>"}) {
        assertTrue(xml.contains(bound), bound + " in " + xml);
      }
    }

    try (TestHost b = TestHost.start()) {
      String first = importInto(b, zip);
      // The first import must have an empty updated list right before an empty failed list, and
      // must report the Review Request model.
      assertTrue(first.contains("updated []\nfailed []") && first.contains("Review Request [type 80"), first);
      String second = importInto(b, zip);
      // The second import creates nothing, and the model is still listed in its result.
      assertTrue(second.contains("created []") && second.contains("failed []") && second.contains("Review Request [type 80"), second);

      ExtendedProcessDesignServiceImpl pds = b.bean(ExtendedProcessDesignServiceImpl.class);
      // Notifier and Review Request are the only two models.
      assertEquals(2, pds.getAllProcessModelIds().length);
      ProcessModel pm = pds.getProcessModel(pds.getProcessModelIdsByUuids(new String[] {pmUuid})[0]);
      assertEquals(ProcessModel.VERSION_STATUS_PUBLISHED, pm.getVersionStatus());
      ProcessModelFolder folder = pds.getFolder(pm.getFolderId());
      assertEquals(folderUuid, folder.getUuid());
      // The folder keeps its uuid but gets a new id, and its parent is the imported Processes
      // folder.
      assertNotEquals(oldIds[2], pm.getFolderId());
      assertEquals("Processes", pds.getFolder(folder.getParentFolderId()).getName());

      ExtendedTypeServiceImpl ts = b.bean(ExtendedTypeServiceImpl.class);
      Long datatypeId = ts.getTypeByQualifiedName(REQUEST).getId();
      assertNotEquals(oldIds[0], datatypeId);
      assertEquals(datatypeId, pm.getVariables()[0].getInstanceType());
      ProcessNode node = pm.getProcessNodes()[0];
      assertEquals(datatypeId, node.getAcps()[0].getInstanceType());
      // In host b the expression still refers to the rule as #"uuid", and that uuid resolves to
      // content there.
      assertTrue(node.getAcps()[0].getExpression().startsWith("#\"" + ruleUuid + "\"("), node.getAcps()[0].getExpression());
      assertNotNull(b.bean(ContentServiceImpl.class).getIdByUuid(ruleUuid));
      // The event reference loses its "@" and Notifier's uuid again on import.
      assertEquals("evt-approved", node.getAcps()[1].getValue());

      Long groupId = b.bean(ExtendedGroupServiceImpl.class).getId(groupUuid);
      assertNotEquals(oldIds[1], groupId);
      assertEquals(groupId, node.getAssignment().getAssignees()[0].getValue());
      // The nested bean parameter holds host b's group id too.
      assertEquals(groupId, ((ActivityClassParameter[]) node.getAcps()[2].getValue())[0].getValue());
      // The picked item's id becomes host b's group id, written as a quoted string.
      assertTrue(node.getFormElements()[0].getExtra().contains("\"id\":\"" + groupId + "\""), node.getFormElements()[0].getExtra());
    }
  }

  @Test
  void anAssigneeOrRuleMissingFromPackageAndHostFailsItsModelNamingThePathAndABadFormDefaultIsLeftAsItIs(@TempDir Path dir)
      throws Exception {
    Path zip = dir.resolve("models.zip");
    try (TestHost a = TestHost.start()) {
      Fixture f = new Fixture(a);
      // The dropdown entry's type is GROUP + 100, not GROUP, and export logs its default as not
      // valid and leaves it as it is.
      f.model("Assign", node("Approve", f.groupId,
          form("{\"typeName\":\"dropdown\",\"choices\":{\"entries\":[{\"type\":" + (AppianTypeLong.GROUP + 100) + ",\"id\":" + f.groupId + "}]}}")));
      // The rule call is on the expression's second line, which the import failure reports as the
      // reference path.
      f.model("Compute", node("Calc", null, null, acp("total", AppianTypeLong.INTEGER, null, "1 +\n rule!checkRequest()")));
      // Only the folders and models are exported, so neither the group nor the rule is in the
      // package.
      LocalIdMap ids = new LocalIdMap();
      ids.get(Type.PROCESS_MODEL_FOLDER).addAll(f.ids.get(Type.PROCESS_MODEL_FOLDER));
      ids.get(Type.PROCESS_MODEL).addAll(f.ids.get(Type.PROCESS_MODEL));
      String log = a.documentText(a.export(ids, zip).getLogDocument().getId());
      // Successful (4) counts the two folders and the two models.
      assertTrue(log.contains("The default value \"" + f.groupId + "\" of the form element \"reviewers\" (Group?list) is not valid "
          + "and was left unchanged. (IX_REF_INVALID_FORM_ELEMENT_VALUE)") && log.contains("Successful (4)"), log);
    }
    try (TestHost b = TestHost.start()) {
      String result = importInto(b, zip);
      assertTrue(result.contains("created [Processes [type 82") && result.contains("Models [type 82"), result);
      assertTrue(result.contains("Assign [type 80, id null") && result.contains("(referenced at: Approve)"), result);
      assertTrue(result.contains("Compute [type 80, id null") && result.contains("(referenced at: Calc.total.expression line 2)"),
          result);
      // Neither failed model was left in host b.
      assertEquals(0, b.bean(ExtendedProcessDesignServiceImpl.class).getAllProcessModelIds().length);
    }
  }
}
