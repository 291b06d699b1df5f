/* Stand-in for the server platform (not part of ix): the process port service; the model's XML is its JAXB form. */
package com.torneno.suiteapi.process;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProcessPortServiceImpl implements ProcessPortService {
  private final JAXBContext context;

  public ProcessPortServiceImpl() {
    try {
      context = JAXBContext.newInstance(ProcessModel.class);
    } catch (JAXBException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public Document serializeProcessModel(ProcessModel pm) throws JAXBException, ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document doc = factory.newDocumentBuilder().newDocument();
    context.createMarshaller().marshal(pm, doc);
    return doc;
  }

  @Override
  public ProcessModel deserializeProcessModelForIx(Element element) throws JAXBException {
    return context.createUnmarshaller().unmarshal(element, ProcessModel.class).getValue();
  }
}
