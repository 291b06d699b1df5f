/* Stand-in for the server platform (not part of ix): walks the expressions of a process model (those of its nodes' activity
 * parameters) through transformers. Validation beyond collecting the references is not rebuilt. */
package com.torneno.process.validation;

import com.torneno.core.design.DependenciesTransformer;
import com.torneno.core.design.Transformer;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessNode;

import java.util.Collections;
import java.util.List;

public final class ValidateProcessModel {
  private ValidateProcessModel() {
  }

  /** Passes each expression of the model through the transformers in turn and keeps what they return. */
  public static void transform(ServiceContext sc, ProcessModel pm, List<Transformer> transformers, boolean forExport) {
    for (ProcessNode node : pm.getProcessNodes()) {
      for (ActivityClassParameter acp : node.getAcps()) {
        if (acp.getExpression() != null) {
          Location location = new Location(String.valueOf(node.getName()), String.valueOf(acp.getName()));
          String expression = acp.getExpression();
          for (Transformer transformer : transformers) {
            expression = transformer.transform(expression, location);
          }
          acp.setExpression(expression);
        }
      }
    }
  }

  /** Collects the references of the model's expressions into the transformer. */
  public static void validate(ServiceContext sc, ProcessModel pm, DependenciesTransformer transformer, boolean strict,
      boolean dependenciesOnly) {
    transform(sc, pm, Collections.singletonList(transformer), false);
  }
}
