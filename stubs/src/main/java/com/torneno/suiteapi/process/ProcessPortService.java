/* Stand-in for the server platform (not part of ix): turns process models into XML and back. */
package com.torneno.suiteapi.process;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ProcessPortService {
  Document serializeProcessModel(ProcessModel pm) throws JAXBException, ParserConfigurationException;

  ProcessModel deserializeProcessModelForIx(Element element) throws JAXBException;
}
