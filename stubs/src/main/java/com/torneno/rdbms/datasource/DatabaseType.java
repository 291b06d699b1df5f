/* Stand-in for the server platform (not part of ix): the database kinds a data source can connect to, with their display names
 * and JDBC sub-protocols. */
package com.torneno.rdbms.datasource;

public enum DatabaseType {
  MYSQL("MySQL", "mysql"),
  MARIADB("MariaDB", "mariadb"),
  SQL_SERVER("SQL Server", "sqlserver"),
  ORACLE("Oracle", "oracle"),
  DB2("DB2", "db2"),
  POSTGRESQL("PostgreSQL", "postgresql");

  private final String displayName;
  private final String jdbcSubprotocol;

  DatabaseType(String displayName, String jdbcSubprotocol) {
    this.displayName = displayName;
    this.jdbcSubprotocol = jdbcSubprotocol;
  }

  String getJdbcSubprotocol() {
    return jdbcSubprotocol;
  }

  /** The type with that display name (ignoring case), or null. */
  public static DatabaseType getDatabaseTypeFromDisplayName(String displayName) {
    for (DatabaseType type : values()) {
      if (type.displayName.equalsIgnoreCase(displayName)) {
        return type;
      }
    }
    return null;
  }
}
