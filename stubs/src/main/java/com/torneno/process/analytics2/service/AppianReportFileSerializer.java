/* Stand-in for the server platform (not part of ix): reads and writes process reports as report-file XML. */
package com.torneno.process.analytics2.service;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.process.analytics2.ProcessReport;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public final class AppianReportFileSerializer {
  private AppianReportFileSerializer() {
  }

  public static ProcessReport deserialize(String arfXml) throws AppianException {
    try {
      return (ProcessReport) JAXBContext.newInstance(ProcessReport.class).createUnmarshaller()
          .unmarshal(new StringReader(arfXml));
    } catch (JAXBException e) {
      throw new AppianException(e);
    }
  }

  public static String serialize(ProcessReport report) throws AppianException {
    try {
      StringWriter out = new StringWriter();
      JAXBContext.newInstance(ProcessReport.class).createMarshaller().marshal(report, out);
      return out.toString();
    } catch (JAXBException e) {
      throw new AppianException(e);
    }
  }
}
