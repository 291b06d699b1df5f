/* Stand-in for the server platform (not part of ix): the administrator roles of the objects with access-control role maps. */
package com.torneno.security.acl;

public final class Roles {
  public static final Role RECORD_TYPE_ADMIN = Role.getRoleByName("record_type_admin");
  public static final Role REPORT_ADMIN = Role.getRoleByName("report_admin");
  public static final Role SITE_ADMIN = Role.getRoleByName("site_admin");
  public static final Role TEMPO_FEED_ADMIN = Role.getRoleByName("tempo_feed_admin");
  public static final Role WEB_API_ADMIN = Role.getRoleByName("web_api_admin");

  private Roles() {
  }
}
