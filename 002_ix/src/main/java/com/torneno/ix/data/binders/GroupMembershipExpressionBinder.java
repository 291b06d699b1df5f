/*
 * Carries the group type of a group membership expression across export and import. Export binds
 * the numeric entity type id to a group type UUID and stores it in Expression's entityTypeUuid
 * field by reflection. Import reads that field back and replaces the id with the bound result.
 * Export and extraction skip expressions that have no entity type id or whose entity type is the
 * user type.
 */
package com.torneno.ix.data.binders;

import com.torneno.common.ClassUtils;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ObjectReference;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.refs.CustomBinder;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.personalization.Expression;

import java.util.List;

import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

public class GroupMembershipExpressionBinder implements CustomBinder<Expression> {
	
	/**
	 * Field name that ClassUtils reads and writes by reflection, so renaming that field on
	 * Expression breaks both directions without a compile error.
	 */
	static final String ENTITY_TYPE_UUID_FIELD = "entityTypeUuid";
	
	@Override
	public void bindLocalIdsToUuids(Expression expression, ReferenceContext referenceContext, ExportBindingMap bindings,
			ServiceContext sc, List<Diagnostic> diagnostics) throws UnresolvedException {
		if (expression == null || expression.getEntityTypeId() == null || Expression.ENTITY_TYPE_ID_USER.equals(expression.getEntityTypeId())) {
			return;
		}
		Long groupTypeId = expression.getEntityTypeId();
		// The group type context is built fresh for each call, so the breadcrumb is added to a
		// copy of the incoming context.
		String groupTypeUuid = (String) bindings.get(Type.GROUP_TYPE).bindReference(groupTypeId, getGroupTypeRefMd(referenceContext));
		ClassUtils.setDeclaredField(expression, ENTITY_TYPE_UUID_FIELD, groupTypeUuid);
	}

	@Override
	public void bindUuidsToLocalIds(Expression expression, ReferenceContext referenceContext, ImportBindingMap bindings, ServiceContext sc,
			List<Diagnostic> diagnostics) throws UnresolvedException {
		if (expression == null) {
			return;
		}
		String uuid = (String) ClassUtils.getDeclaredFieldValue(expression, ENTITY_TYPE_UUID_FIELD);
		// With no stored UUID, import leaves entityTypeId as it is instead of clearing it.
		if (StringUtils.isBlank(uuid)) {
			return;
		}
		Long id = (Long) bindings.get(Type.GROUP_TYPE).bindReference(uuid, getGroupTypeRefMd(referenceContext));
		expression.setEntityTypeId(id);
		// setting a value to propagate a null binding value for the GroupType Ref.
	}

	@Override
	public void extractReferences(Expression expression, ReferenceContext referenceContext, ExtractReferencesContext ctx) {
		if (expression == null || expression.getEntityTypeId() == null || Expression.ENTITY_TYPE_ID_USER.equals(expression.getEntityTypeId())) {
			return;
		}
		Long groupTypeId = expression.getEntityTypeId();
		// Uses the same guards and the same breadcrumbed context as export, so the reported
		// reference matches the one export binds.
		ctx.add(ObjectReference.builder(getGroupTypeRefMd(referenceContext), Type.GROUP_TYPE).buildWithToId(groupTypeId));
	}
	
	private ReferenceContext getGroupTypeRefMd(ReferenceContext base) {
		// Always appends the group membership rule group type breadcrumb, whatever the expression
		// holds.
		return ReferenceContext.refCtxBuilder(base).addBreadcrumb(BreadcrumbText.groupMembershipRuleGroupType).build();
	}
	
}
