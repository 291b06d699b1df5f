/*
 * Rewrites a personalization Attribute's value between its local form and a portable UUID, and
 * lists the user or group that value points to. Each method returns early on a null attribute or
 * value. It then narrows the reference context with the attribute's name and branches on the type
 * code. Export maps a username or group id to a UUID, import maps it back, and any other type code
 * is left untouched.
 */
package com.torneno.ix.data.binders;

import com.torneno.ix.Type;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.personalization.Attribute;
import com.google.common.base.Strings;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupAttributeBinder implements CustomBinder<Attribute> {

  public void bindLocalIdsToUuids(Attribute attribute, ReferenceContext referenceContext, ExportBindingMap bindings, ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {
    String uuid;
    if (attribute == null || attribute.getValue() == null) {
      return;
    }

    // Reassigning the parameter gives every binding and reference below the attribute name as a
    // breadcrumb, when that name is non-empty.
    referenceContext = getRefMd(attribute, referenceContext);

    Integer type = attribute.getType();
    // type 7 holds a username, type 8 holds an integer group id
    if (type.intValue() == 7) {
      String username = (String) attribute.getValue();
      // A blank username is never looked up and the value becomes null, so an empty username
      // exports as null rather than as an empty string.
      uuid = null;
      if (!StringUtils.isBlank(username)) {
        uuid = (String) bindings.get(Type.USER).bindReference(username, referenceContext);
      }
      attribute.setValue(uuid);
    }
    else if (type.intValue() == 8) {
      Integer groupId = (Integer) attribute.getValue();
      // The attribute stores the group id as an Integer, but the GROUP binding takes a Long, so
      // the id is widened first; for example 42 becomes 42L before the lookup.
      Long id = groupId.longValue();
      uuid = (String) bindings.get(Type.GROUP).bindReference(id, referenceContext);
      attribute.setValue(uuid);
    }
  }

  public void bindUuidsToLocalIds(Attribute attribute, ReferenceContext referenceContext, ImportBindingMap bindings, ServiceContext sc,
      List<Diagnostic> diagnostics) throws UnresolvedException {
    Integer id;
    String uuid;
    if (attribute == null || attribute.getValue() == null) {
      return;
    }

    referenceContext = getRefMd(attribute, referenceContext);

    Integer type = attribute.getType();
    if (type.intValue() == 7) {
      uuid = (String) attribute.getValue();
      String username = null;
      // A blank UUID skips the lookup and leaves the value null.
      if (!StringUtils.isBlank(uuid)) {
        username = (String) bindings.get(Type.USER).bindReference(uuid, referenceContext);
      }
      attribute.setValue(username);
    }
    else if (type.intValue() == 8) {
      uuid = (String) attribute.getValue();
      id = null;
      if (!StringUtils.isBlank(uuid)) {
        Long uid = (Long) bindings.get(Type.GROUP).bindReference(uuid, referenceContext);
        // A group that did not bind comes back null and clears the value; otherwise the Long is
        // narrowed to the Integer the attribute stores, for example 42L to 42.
        id = (uid == null)?null:uid.intValue();
      }
      attribute.setValue(id);
    }
  };

  public void extractReferences(Attribute attribute, ReferenceContext referenceContext, ExtractReferencesContext ctx) {
    if (attribute == null || attribute.getValue() == null) {
      return;
    }

    referenceContext = getRefMd(attribute, referenceContext);

    Integer type = attribute.getType();
    if (type.intValue() == 7) {
      String username = (String) attribute.getValue();
      if (!StringUtils.isBlank(username))
        ctx.add(ObjectReference.builder(referenceContext, Type.USER).buildWithToId(username));
    }
    else if (type.intValue() == 8) {
      Integer groupId = (Integer) attribute.getValue();
      // Widened the same way as on export, so the extracted reference carries the Long id that the
      // GROUP binding expects.
      Long id = groupId.longValue();
      ctx.add(ObjectReference.builder(referenceContext, Type.GROUP).buildWithToId(id));
    }
  }

  private ReferenceContext getRefMd(Attribute attribute, ReferenceContext ctx) {
    // Returns ctx itself for a null or empty name; otherwise it returns a context built from ctx
    // with the name appended as a breadcrumb.
    return Strings.isNullOrEmpty(attribute.getName()) ? ctx : ReferenceContext.refCtxBuilder(ctx).addBreadcrumb(attribute.getName()).build();
  }

}
