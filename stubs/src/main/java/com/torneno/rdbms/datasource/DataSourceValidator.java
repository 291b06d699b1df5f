/* Stand-in for the server platform (not part of ix): checks a data source before it is saved. There is no database to connect
 * to, so the check is what can be told without one: a known database type, a JDBC URL of that type with a host, a user name,
 * and a password encrypted with this host's key. */
package com.torneno.rdbms.datasource;

import com.torneno.suiteapi.encryption.EncryptedText;
import com.torneno.suiteapi.encryption.EncryptionService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSourceValidator {
  public enum DataSourceValidationType {
    UNKNOWN_DATABASE_ERROR, INVALID_HOSTNAME_ERROR, GENERIC_ERROR, FACTORY_ERROR, INVALID_URL_ERROR, INVALID_CREDENTIALS_ERROR
  }

  private static final Pattern JDBC_URL = Pattern.compile("jdbc:([a-z0-9]+):(?://([^/:;?]*))?.*");

  private final EncryptionService encryptionService;

  public DataSourceValidator(EncryptionService encryptionService) {
    this.encryptionService = encryptionService;
  }

  public void testDataSourceConnection(DataSourceInfo dataSource) throws DataSourceValidationException {
    if (dataSource.getType() == null) {
      throw new DataSourceValidationException(DataSourceValidationType.UNKNOWN_DATABASE_ERROR, "No database type");
    }
    String url = dataSource.getConnectionUrl();
    Matcher m = url == null ? null : JDBC_URL.matcher(url);
    if (m == null || !m.matches() || !m.group(1).equals(dataSource.getType().getJdbcSubprotocol())) {
      throw new DataSourceValidationException(DataSourceValidationType.INVALID_URL_ERROR, "Not a JDBC URL for " + dataSource.getType() + ": " + url);
    }
    if (m.group(2) != null && m.group(2).isEmpty()) {
      throw new DataSourceValidationException(DataSourceValidationType.INVALID_HOSTNAME_ERROR, "No host in " + url);
    }
    if (dataSource.getUsername() == null || dataSource.getUsername().isEmpty() || dataSource.getPassword() == null) {
      throw new DataSourceValidationException(DataSourceValidationType.INVALID_CREDENTIALS_ERROR, "No user name or password");
    }
    try {
      encryptionService.decrypt(new EncryptedText(dataSource.getPassword()));
    } catch (IllegalArgumentException e) {
      throw new DataSourceValidationException(DataSourceValidationType.INVALID_CREDENTIALS_ERROR, "The password is not readable on this host");
    }
  }
}
