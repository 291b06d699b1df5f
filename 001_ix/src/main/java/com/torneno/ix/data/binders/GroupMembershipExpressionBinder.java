/*
 * Carries the group type of a membership expression across export and import. On export, an entity
 * type id other than the user entity type is bound through GROUP_TYPE. The resulting UUID is
 * stored by reflection in the expression's entityTypeUuid field. On import that field is read back
 * and, when not blank, bound to a local id that is set as the entity type id.
 */
package com.torneno.ix.data.binders;

import com.torneno.common.ClassUtils;
import com.torneno.ix.Type;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.BindingOptions;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.ix.refs.UnresolvedReferenceException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.personalization.Expression;

import java.util.List;

import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

/**
 * Expression binding on GroupTypes handles entityTypeId as a special case
 *
 */
public class GroupMembershipExpressionBinder implements CustomBinder<Expression> {

  /**
   * Name of the declared field reached through ClassUtils; the lookup is by this string, so it
   * must match the field name in Expression exactly.
   */
  static final String ENTITY_TYPE_UUID_FIELD = "entityTypeUuid";

  @Override
  public void bindLocalIdsToUuids(Expression expression, ExportBindingMap bindings, BindingOptions opts,
      ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException {
    // Null expressions, null entity type ids and the user entity type are skipped; bindNotNull is
    // used whatever the options say.
    if (expression != null && expression.getEntityTypeId() != null && !Expression.ENTITY_TYPE_ID_USER.equals(expression.getEntityTypeId())) {
      Long groupTypeId = expression.getEntityTypeId();
      String groupTypeUuid = (String) bindings.get(Type.GROUP_TYPE).bindNotNull(groupTypeId);
      // Set UUID on the declared field using reflection
      ClassUtils.setDeclaredField(expression, ENTITY_TYPE_UUID_FIELD, groupTypeUuid);
    }
  }

  @Override
  public void bindUuidsToLocalIds(Expression expression, ImportBindingMap bindings, BindingOptions opts,
      ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException {
    if (expression == null) {
      return;
    }

    String uuid = (String) ClassUtils.getDeclaredFieldValue(expression, ENTITY_TYPE_UUID_FIELD);
    if (StringUtils.isBlank(uuid)) {
      // not required field, skip
    } else {
      Long id;
      try {
        // A failed lookup is rethrown as UnresolvedReferenceException with the UUID and a note
        // naming the group's membership rules as the source.
        id = (Long) bindings.get(Type.GROUP_TYPE).bindNotNull(uuid);
      } catch (UnresolvedException exception) {
        //This exception rethrow is to distinguish where the reference
        //came from.
        throw new UnresolvedReferenceException(Type.GROUP_TYPE, uuid,
            "An expression in the group's membership rules");
      }
      expression.setEntityTypeId(id);
    }
  }


}
