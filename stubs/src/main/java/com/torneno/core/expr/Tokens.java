/* Stand-in for the server platform (not part of ix): the expression engine is not rebuilt. Its stand-in finds the references
 * in an expression's text by plain token scanning:
 *   rule!name, cons!name     a rule or constant by name (the internal form)
 *   #"uuid"                  a rule or constant by uuid (the stored, external form; process models keep this form)
 *   'type!#123'              a datatype by id (the internal form)
 *   'type!{ns}Name'          a datatype by qualified name (the external form)
 *   type!Name, 'type!Name'   a datatype by name without namespace (namespace !WILDCARD!)
 * Rules resolve through the RuleRepository, datatypes through the type service. Text in string literals is scanned too. */
package com.torneno.core.expr;

import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

public final class Tokens {
  public static final String WILDCARD_NAMESPACE = "!WILDCARD!";

  private static final Pattern TOKEN = Pattern.compile("\\b(rule|cons)!([A-Za-z_][A-Za-z0-9_]*)"
      + "|#\"([^\"]*)\""
      + "|'type!#(\\d+)'"
      + "|'type!\\{([^}]*)\\}([^']+)'"
      + "|'?type!([A-Za-z_][A-Za-z0-9_]*)'?");

  public enum Kind {
    RULE_NAME, RULE_UUID, TYPE_ID, TYPE_QNAME
  }

  /** One reference found in an expression. */
  public static final class Token {
    private final Kind kind;
    private final String value;
    private final QName qname;
    private final int line;
    private Rule rule;
    private Datatype datatype;
    private boolean resolved;

    private Token(Kind kind, String value, QName qname, int line) {
      this.kind = kind;
      this.value = value;
      this.qname = qname;
      this.line = line;
    }

    public Kind getKind() {
      return kind;
    }

    public int getLine() {
      return line;
    }

    /** The uuid of a #"uuid" token. */
    public String getUuid() {
      return kind == Kind.RULE_UUID ? value : null;
    }

    /** The rule a rule token names, or null (also for other tokens). */
    public Rule rule() {
      resolve();
      return rule;
    }

    /** The datatype a type token names, or null (also for other tokens). */
    public Datatype datatype() {
      resolve();
      return datatype;
    }

    private void resolve() {
      if (!resolved) {
        rule = kind == Kind.RULE_NAME ? RuleRepository.getRuleByName(value)
            : kind == Kind.RULE_UUID ? RuleRepository.getRuleByUuid(value) : null;
        datatype = findDatatype();
        resolved = true;
      }
    }

    private Datatype findDatatype() {
      try {
        TypeService ts = ServiceLocator.getTypeService(ServiceContextFactory.getAdministratorServiceContext());
        switch (kind) {
          case TYPE_ID:
            return ts.getType(Long.valueOf(value));
          case TYPE_QNAME:
            return WILDCARD_NAMESPACE.equals(qname.getNamespaceURI()) ? null : ts.getTypeByQualifiedName(qname);
          default:
            return null;
        }
      } catch (Exception e) {
        return null;
      }
    }

    /** The qualified name of a type token: as written, or that of the datatype of the id (null if there is none). */
    public QName qname() {
      if (kind == Kind.TYPE_ID) {
        Datatype dt = datatype();
        return dt == null ? null : dt.getQualifiedName();
      }
      return qname;
    }

    /** The id of a 'type!#id' token. */
    public Long typeId() {
      return kind == Kind.TYPE_ID ? Long.valueOf(value) : null;
    }

  }

  private Tokens() {
  }

  public static List<Token> scan(String expr) {
    List<Token> tokens = new ArrayList<>();
    rewrite(expr, token -> {
      tokens.add(token);
      return null;
    });
    return tokens;
  }

  /** The expression with each token replaced by what the function gives for it (kept where it gives null). */
  public static String rewrite(String expr, Function<Token, String> replacement) {
    if (expr == null) {
      return null;
    }
    Matcher m = TOKEN.matcher(expr);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      int line = 1 + (int) expr.substring(0, m.start()).chars().filter(c -> c == '\n').count();
      Token token;
      if (m.group(2) != null) {
        token = new Token(Kind.RULE_NAME, m.group(2), null, line);
      } else if (m.group(3) != null) {
        token = new Token(Kind.RULE_UUID, m.group(3), null, line);
      } else if (m.group(4) != null) {
        token = new Token(Kind.TYPE_ID, m.group(4), null, line);
      } else if (m.group(6) != null) {
        token = new Token(Kind.TYPE_QNAME, null, new QName(m.group(5), m.group(6)), line);
      } else {
        token = new Token(Kind.TYPE_QNAME, null, new QName(WILDCARD_NAMESPACE, m.group(7)), line);
      }
      String text = replacement.apply(token);
      m.appendReplacement(sb, Matcher.quoteReplacement(text == null ? m.group() : text));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** rule!name and cons!name of known rules become #"uuid". */
  public static String rulesToUuids(String expr) {
    return rewrite(expr, token -> {
      Rule rule = token.getKind() == Kind.RULE_NAME ? token.rule() : null;
      return rule == null ? null : "#\"" + rule.getUuid() + "\"";
    });
  }

  /** #"uuid" of known rules becomes rule!name or cons!name. */
  public static String rulesToNames(String expr) {
    return rewrite(expr, token -> {
      Rule rule = token.getKind() == Kind.RULE_UUID ? token.rule() : null;
      return rule == null ? null : (rule.getType() == Rule.Type.CONSTANT ? "cons!" : "rule!") + rule.getName();
    });
  }
}
