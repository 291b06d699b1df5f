/* Stand-in for the server platform (not part of ix): the public import API (ix's ImportExportServiceImpl implements it). */
package com.torneno.suiteapi.ix;

import com.torneno.suiteapi.common.exceptions.AppianException;

import java.io.InputStream;

public interface ImportExportService {
  ImportResults importPackage(InputStream importPackage) throws AppianException;

  ImportResults inspectPackage(InputStream importPackage) throws AppianException;

  ImportResults importPackage(InputStream importPackage, InputStream importCustomizationFile) throws AppianException;

  ImportResults inspectPackage(InputStream importPackage, InputStream importCustomizationFile) throws AppianException;
}
