/*
 * Checks the breadcrumb path that an UnresolvedReferenceException carries. Its localized text,
 * with the SKIP step left out, fills the message arguments, and each step comes back equal after a
 * round trip through serialize and fromSerialized together with its type byte.
 */
package com.torneno.ix.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ix.Type;
import com.torneno.ix.TypedId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class UnresolvedReferenceBreadcrumbsTest {

  /**
   * Starts at group 7, then adds a role map, a skipped step, a literal label and an expression
   * line with argument 3.
   */
  private static ReferenceContext pathToAMembershipRule() {
    return ReferenceContext.refCtxBuilder(new TypedId<>(Type.GROUP, 7L, "group-uuid"))
        .breadcrumbs(BreadcrumbText.roleMap)
        .addBreadcrumb(BreadcrumbText.SKIP)
        .addBreadcrumb("#xsi:leadership")
        .addBreadcrumb(BreadcrumbText.expressionLineNumber, "3")
        .build();
  }

  @Test
  void unresolvedReferenceNamesThePathInLocalizedTextLeavingOutSkippedSteps() {
    UnresolvedReferenceException e = new UnresolvedReferenceException(Type.GROUP, 42L, pathToAMembershipRule());

    Object[] args = e.getErrorCodeArguments(Locale.ENGLISH);
    // Argument 1 is the id as text and argument 2 is the rendered path.
    assertEquals("42", args[1]);
    assertEquals("security.#xsi:leadership.expression line 3", args[2]);
    assertTrue(e.getLocalizedMessage(Locale.ENGLISH).contains("security.#xsi:leadership.expression line 3"),
        e.getLocalizedMessage(Locale.ENGLISH));
  }

  @Test
  void serializedStepsComeBackAsTheSamePath() {
    Breadcrumbs path = pathToAMembershipRule().getBreadcrumbs();
    List<Breadcrumb> restored = new ArrayList<>();
    for (Breadcrumb step : path.getBreadcrumbList()) {
      // Each step is rebuilt from its serialized form and its type's byte, and both the equality
      // and the rendered text must match.
      restored.add(Breadcrumb.fromSerialized(String.valueOf(step.serialize()),
          BreadcrumbType.valueOfByte(step.getBreadcrumbType().getByteValue())));
    }
    assertEquals(path, new Breadcrumbs(restored));
    assertEquals(path.getText(Locale.ENGLISH), new Breadcrumbs(restored).getText(Locale.ENGLISH));
  }
}
