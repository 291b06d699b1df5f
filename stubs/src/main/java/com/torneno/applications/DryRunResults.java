/* Stand-in for the server platform (not part of ix): the outcome of inspecting a package: the objects found, those
 * that would fail, and the transport summary. */
package com.torneno.applications;

import com.torneno.ix.ImportDriver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class DryRunResults {
  private final int numExpected;
  private final int numFailed;
  private final String summary;
  private String packageName;
  private String secondaryPackageName;
  private String parametersDocName;

  public DryRunResults(ImportDriver driver, Locale locale) {
    numFailed = driver.getFailed().size();
    numExpected = driver.getTransported().size() + numFailed;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
      driver.outputTransportSummary(locale, out);
    }
    summary = bytes.toString(StandardCharsets.UTF_8);
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public void setSecondaryPackageName(String secondaryPackageName) {
    this.secondaryPackageName = secondaryPackageName;
  }

  public void setParametersDocName(String parametersDocName) {
    this.parametersDocName = parametersDocName;
  }

  @Override
  public String toString() {
    return "Inspection of " + (packageName == null ? "the package" : packageName)
        + (secondaryPackageName == null ? "" : " and " + secondaryPackageName)
        + (parametersDocName == null ? "" : " with parameters " + parametersDocName) + ": " + numExpected
        + " objects, " + numFailed + " would fail\n" + summary;
  }
}
