/*
 * Moves a relational data source definition through export and import. On export it loads the
 * definition by id from the data source service and offers four fields as parameters: username,
 * password, database type and connection string. On import, validation first lays supplied
 * parameter values over the held definition and requires each field to end up set. It then tests a
 * live connection and turns each listed failure kind into an import error code. Create and update
 * persist that same changed object, so validation has to run before them.
 */
package com.torneno.ix.data;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.Haul;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.ParameterizedExportProperties;
import com.torneno.ix.ParameterizedImportProperties;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.refs.HasForeignKeys;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DataSourceValidationException;
import com.torneno.rdbms.datasource.DataSourceValidator;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suite.cfg.adminconsole.PropertyType;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.util.BundleUtils;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class DataSourceHaul extends Haul<Long, String> {

    /**
     * These names both declare the export parameters and look up import parameter values, so the
     * two sides must use the same strings.
     */
    public static final String USERNAME_PARAMETER_FIELD_NAME = "USERNAME";
    public static final String PASSWORD_PARAMETER_FIELD_NAME = "PASSWORD";
    public static final String DATABASE_TYPE_PARAMETER_FIELD_NAME = "TYPE";
    public static final String CONNECTION_STRING_PARAMETER_FIELD_NAME = "CONNECTION_STRING";

    /**
     * Bundle key for the instruction text shown with the database type parameter.
     */
    public static final String DATABASE_TYPE_PARAMETER_INSTRUCTION_KEY = "type.instructions";

    /**
     * Filled by populate on export and by deserialization on import, then changed in place by
     * setParameterizedValues before create or update stores it.
     */
    private DataSourceInfo dataSourceInfo;

    @XmlElement
    @HasForeignKeys(breadcrumb = BreadcrumbText.SKIP)
    public DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    public void setDataSourceInfo(DataSourceInfo dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    @Override
    @XmlTransient
    public LocaleString getName() {
        return new LocaleString(dataSourceInfo.getName());
    }

    @Override
    protected void populate(ServiceManager manager, ServiceContext sc, Long id, String uuid, ExportDriver driver) throws AppianException {
        // The service is fetched from the application context on each call rather than held in a
        // field.
        DataSourceService dataSourceService = (DataSourceService) ApplicationContextHolder.getBean(DataSourceService.class);
        dataSourceInfo = dataSourceService.get(id);
    }

    @Override
    protected Long createTemporary(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException {
        // Caches this whole haul, not just the definition, under the uuid so the data is reachable
        // before any id exists. The null return means no id has been assigned yet.
        driver.getHaulDataCache().putObject(Type.DATA_SOURCE, uuid, this);
        return null;
    }

    @Override
    protected Long updateTemporary(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
        // Same caching as createTemporary, but the object already exists, so its current id is
        // handed back.
        driver.getHaulDataCache().putObject(Type.DATA_SOURCE, uuid, this);
        return id;
    }

    @Override
    protected void validateForCreate(ServiceManager manager, ServiceContext sc, String uuid, Diagnostics diagnostics) throws AppianException {
        // Parameters are applied before the connection test so the test uses the imported
        // credentials, type and URL rather than the packaged ones.
        setParameterizedValues(dataSourceInfo);
        validateDataSource(dataSourceInfo);
    }

    @Override
    protected Long create(ServiceManager manager, ServiceContext sc, String uuid, ImportDriver driver) throws AppianException {
        DataSourceService dataSourceService = (DataSourceService) ApplicationContextHolder.getBean(DataSourceService.class);
        // The id assigned by the service becomes the imported object's id.
        Long id = dataSourceService.create(dataSourceInfo);
        return id;
    }

    @Override
    protected void validateForUpdate(ServiceManager manager, ServiceContext sc, String uuid, Long id, Diagnostics diagnostics) throws AppianException {
        setParameterizedValues(dataSourceInfo);
        validateDataSource(dataSourceInfo);
    }

    @Override
    protected Long update(ServiceManager manager, ServiceContext sc, String uuid, Long id, ImportDriver driver) throws AppianException {
        // The target id and uuid are stamped onto the definition so the service updates the
        // existing record.
        dataSourceInfo.setId(id);
        dataSourceInfo.setUuid(uuid);
        DataSourceService dataSourceService = (DataSourceService) ApplicationContextHolder.getBean(DataSourceService.class);
        dataSourceService.update(dataSourceInfo);
        return id;
    }

    @Override
    public Optional<ParameterizedExportProperties> getParameterizedExportProperties () {
        // Display type and instruction text are given as functions of locale, so they are resolved
        // in whatever locale they are later shown in.
        ParameterizedExportProperties exportProperties = new ParameterizedExportProperties(
            locale -> PropertyType.DATA_SOURCE.getDisplayType(locale),
            Optional.of(locale -> BundleUtils.getText(DataSourceHaul.class, locale, DataSourceHaul.DATABASE_TYPE_PARAMETER_INSTRUCTION_KEY))
        );

        dataSourceInfo.getUsername();

        // All four fields are offered. On import setParameterizedValues needs a non-empty result
        // for each, which may come from the parameter or from the packaged value.
        exportProperties.addProperty(DataSourceHaul.USERNAME_PARAMETER_FIELD_NAME);
        exportProperties.addProperty(DataSourceHaul.PASSWORD_PARAMETER_FIELD_NAME);
        exportProperties.addProperty(DataSourceHaul.DATABASE_TYPE_PARAMETER_FIELD_NAME);
        exportProperties.addProperty(DataSourceHaul.CONNECTION_STRING_PARAMETER_FIELD_NAME);

        return Optional.of(exportProperties);
    }

    private void validateDataSource(DataSourceInfo dataSourceInfo) throws AppianException {
        // The validator's connection test signals failure by throwing
        // DataSourceValidationException, which is mapped below.
        DataSourceValidator dataSourceValidator = (DataSourceValidator) ApplicationContextHolder.getBean(DataSourceValidator.class);
        try {
            dataSourceValidator.testDataSourceConnection(dataSourceInfo);
        }
        catch (DataSourceValidationException e) {
            DataSourceValidator.DataSourceValidationType validationType = e.getDataSourceValidationType();
            // Four failure kinds collapse into one connection-failed error that carries the URL. A
            // malformed URL and bad credentials each get their own code without it.
            switch (validationType) {
                case UNKNOWN_DATABASE_ERROR:
                case INVALID_HOSTNAME_ERROR:
                case GENERIC_ERROR:
                case FACTORY_ERROR:
                    throw new AppianException(ErrorCode.IX_DATA_SOURCES_CONNECTION_FAILED, dataSourceInfo.getConnectionUrl());
                case INVALID_URL_ERROR:
                    throw new AppianException(ErrorCode.IX_DATA_SOURCES_INVALID_CONNECTION_STRING_FORMAT);
                case INVALID_CREDENTIALS_ERROR:
                    throw new AppianException(ErrorCode.IX_DATA_SOURCES_INVALID_CREDENTIALS);
            }
        }
    }

    private void setParameterizedValues(DataSourceInfo dataSourceInfo) throws AppianException {
        // With no import parameter set at all, the import fails in the else branch and reports
        // USERNAME as the missing parameter.
        Optional<ParameterizedImportProperties> nullableImportParameters = getParameterizedImportProperties();
        if (nullableImportParameters.isPresent()) {
            ParameterizedImportProperties importParameters = nullableImportParameters.get();
            // Username and password are checked first, so a missing username or password is
            // reported before any type or URL problem.
            validateUsername(importParameters);
            validatePassword(importParameters);

            Optional<String> databaseTypeParameterOptional = importParameters.getValueByFieldName(DATABASE_TYPE_PARAMETER_FIELD_NAME);
            boolean isDatabaseTypeParameterPresent = databaseTypeParameterOptional.isPresent();
            // The type check precedes the connection string check. For example, with no TYPE
            // parameter, no packaged type and an empty URL, the error names TYPE, not
            // CONNECTION_STRING.
            if (isDatabaseTypeParameterPresent == false && dataSourceInfo.getType() == null) {
                 // If neither the parameter nor the data source provides a database type, throw missing parameter
                 throw new AppianException(ErrorCode.IX_OBJECT_MISSING_PARAMETER, DATABASE_TYPE_PARAMETER_FIELD_NAME);
            }

            validateConnectionString(importParameters);

            if (isDatabaseTypeParameterPresent) {
                String databaseTypeParameterValue = databaseTypeParameterOptional.get();

                // A supplied but empty value counts as missing even when the package already
                // carries a type. For example, TYPE="" fails though getType() is set.
                if (Strings.isNullOrEmpty(databaseTypeParameterValue)) {
                    throw new AppianException(ErrorCode.IX_OBJECT_MISSING_PARAMETER, DATABASE_TYPE_PARAMETER_FIELD_NAME);
                }

                // The value is matched against display names; a name that matches none yields
                // null.
                DatabaseType databaseType = DatabaseType.getDatabaseTypeFromDisplayName(databaseTypeParameterValue);
                if (databaseType == null) {
                    // If the value does not map to a database type throw invalid database type
                    throw new AppianException(ErrorCode.IX_DATA_SOURCES_INVALID_DATABASE_TYPE, databaseTypeParameterValue);
                }

                dataSourceInfo.setType(databaseType);
            }
        }
        else {
            throw new AppianException(ErrorCode.IX_OBJECT_MISSING_PARAMETER, USERNAME_PARAMETER_FIELD_NAME);
        }
    }

    private void validateUsername(ParameterizedImportProperties importParameters) throws AppianException {
        Optional<String> usernameParameterOptional = importParameters.getValueByFieldName(USERNAME_PARAMETER_FIELD_NAME);
        // A supplied parameter overrides the packaged username. Otherwise the packaged value stays
        // and must itself be non-empty.
        if (usernameParameterOptional.isPresent()) {
            dataSourceInfo.setUsername(usernameParameterOptional.get());
        }

        if (Strings.isNullOrEmpty(dataSourceInfo.getUsername())) {
            throw new AppianException(ErrorCode.IX_OBJECT_MISSING_PARAMETER, USERNAME_PARAMETER_FIELD_NAME);
        }
    }

    private void validatePassword(ParameterizedImportProperties importParameters) throws AppianException {
        Optional<String> passwordParameterOptional = importParameters.getValueByFieldName(PASSWORD_PARAMETER_FIELD_NAME);
        if (passwordParameterOptional.isPresent()) {
            // Only a supplied value is encrypted before storing; a password already in the package
            // is left as it is.
            EncryptionService encryptionService = (EncryptionService) ApplicationContextHolder.getBean(EncryptionService.class);
            dataSourceInfo.setPassword((String) encryptionService.encrypt(passwordParameterOptional.get()).getValue());
        }

        // The check runs after any override, so it tests the value that will be saved.
        if (Strings.isNullOrEmpty(dataSourceInfo.getPassword())) {
            throw new AppianException(ErrorCode.IX_OBJECT_MISSING_PARAMETER, PASSWORD_PARAMETER_FIELD_NAME);
        }
    }

    private void validateConnectionString(ParameterizedImportProperties importParameters) throws AppianException {
        Optional<String> connectionStringParameterOptional = importParameters.getValueByFieldName(CONNECTION_STRING_PARAMETER_FIELD_NAME);
        // Same rule as for the username: the parameter overrides the packaged URL, and the result
        // must be non-empty.
        if (connectionStringParameterOptional.isPresent()) {
            dataSourceInfo.setConnectionUrl(connectionStringParameterOptional.get());
        }

        if (Strings.isNullOrEmpty(dataSourceInfo.getConnectionUrl())) {
            throw new AppianException(ErrorCode.IX_OBJECT_MISSING_PARAMETER, CONNECTION_STRING_PARAMETER_FIELD_NAME);
        }
    }
}
