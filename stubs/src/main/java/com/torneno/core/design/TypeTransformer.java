/* Stand-in for the server platform (not part of ix): turns the datatype references of an expression between the internal
 * form, by id ('type!#123'), and the external form, by current qualified name ('type!{ns}Name'; a deactivated version
 * by the name of its datatype, "Name" for "Name^1", so that it names the current version). See core.expr.Tokens. */
package com.torneno.core.design;

import com.torneno.core.expr.Tokens;
import com.torneno.suiteapi.type.Datatype;

import java.util.Collection;

import javax.xml.namespace.QName;

public final class TypeTransformer {
  public static final TypeTransformer TYPE_ID_TO_TYPE_NAMESPACE_CURRENT = new TypeTransformer(false);
  public static final TypeTransformer TYPE_NAMESPACE_TO_TYPE_ID = new TypeTransformer(true);

  private final boolean toIds;

  private TypeTransformer(boolean toIds) {
    this.toIds = toIds;
  }

  /** The expression with its found datatypes in this transformer's form; when turning names into ids, only the names in
   * onlyNames are turned, unless it is null. */
  public String transform(String expr, Collection<QName> onlyNames) {
    return Tokens.rewrite(expr, token -> {
      if (toIds && token.getKind() == Tokens.Kind.TYPE_QNAME && (onlyNames == null || onlyNames.contains(token.qname()))) {
        Datatype dt = token.datatype();
        return dt == null ? null : "'type!#" + dt.getId() + "'";
      }
      if (!toIds && token.getKind() == Tokens.Kind.TYPE_ID) {
        Datatype dt = token.datatype();
        QName qname = dt == null ? null : currentName(dt.getQualifiedName());
        return qname == null ? null : "'type!{" + qname.getNamespaceURI() + "}" + qname.getLocalPart() + "'";
      }
      return null;
    });
  }

  /** "Name^1" (a deactivated version) and "Name^1?list" give "Name" and "Name?list"; other names are kept. */
  private static QName currentName(QName qname) {
    return new QName(qname.getNamespaceURI(), qname.getLocalPart().replaceFirst("\\^\\d+", ""));
  }
}
