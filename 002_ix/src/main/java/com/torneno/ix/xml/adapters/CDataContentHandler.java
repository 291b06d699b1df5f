/*
 * Buffers SAX text events and writes them through the dom4j XMLWriter as one text run when the
 * next non-text event arrives, choosing between a CDATA section and escaped text. Every non-text
 * callback first flushes that buffer, so text is written before the markup that followed it.
 * Element callbacks also add their own line breaks and space indentation on top of a compact
 * output format, using a shared indent counter and a flag that records whether an element has just
 * closed.
 */
package com.torneno.ix.xml.adapters;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CDataContentHandler extends XMLWriter
{
  /**
   * Any one of these characters in a buffered run makes it a candidate for CDATA.
   */
  private static final Pattern XML_CHARS = Pattern.compile("[<&>]");
  private static final String CDATA_TERMINATOR = "]]>";

  private static final OutputFormat PRETTY = OutputFormat.createCompactFormat();
  
  /**
   * Holds one text callback's characters. The array is cloned because a SAX parser may reuse its
   * buffer after the callback returns; start and length index into that copy.
   */
  private class XmlCharSegment 
  {
    private final char[] chars;
    private final int start;
    private final int length;

    public XmlCharSegment(char[] chars, int start, int length)
    {
      this.chars = chars.clone();
      this.start = start;
      this.length = length;
    }

    @Override
    public String toString()
    {
      return new String(chars, start, length);
    }
  }

  private static final int DEFAULT_INDENT = 2;
  
  /**
   * Text received since the last non-text event, in arrival order.
   */
  private final List<XmlCharSegment> segments =  new LinkedList<XmlCharSegment>();
  private int currentIndent = 0;
  /**
   * True only right after an element closed, so a parent's end tag goes on its own line while a
   * leaf's end tag stays beside its text.
   */
  private boolean newLineBeforeEndTag = false;

  public CDataContentHandler(OutputStream out) throws UnsupportedEncodingException
  {
    super(out, PRETTY);
  }

  /** 
   * We use this through out to flush the xml text buffer.
   * If the text contains xml characters (<, >, &) then we wrap the text in a CDATA section
   * provided that the CDATA section delimiters ( ]]> ) are not present in the text.
   * 
   * @throws SAXException
   */
  private void flushTextSection() throws SAXException
  {
    if (segments.isEmpty())
      return;

    try 
    {
      // Segments are joined first so that a run split across several characters calls is judged as
      // a whole. For example, "a<" then "b" gives "a<b" and one CDATA section, while "x]]>y<"
      // contains the terminator and is escaped instead.
      StringBuilder sb = new StringBuilder();
      for (XmlCharSegment segment : segments)
        sb.append(segment);

      String text = sb.toString();

      boolean useCData = XML_CHARS.matcher(text).find() && !text.contains(CDATA_TERMINATOR);

      try 
      {
        if (useCData) {
          startCDATA();
          writer.write(text);      
          endCDATA();
        }
        else {
          writer.write(escapeElementEntities(text));
        }
      } catch (IOException e) {
        throw new SAXException(e);
      }
    }
    finally
    {
      // Clearing in finally empties the buffer even when a write fails.
      segments.clear();
    }
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException
  {
    // Whitespace is buffered like other text, so it keeps its place relative to the markup.
    segments.add(new XmlCharSegment(ch, start, length));
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    segments.add(new XmlCharSegment(ch, start, length));
  }

  //These all need to flush the buffer to maintain SAX event ordering

  @Override
  public void startDocument() throws SAXException
  {
    flushTextSection();
    super.startDocument();
  }

  @Override
  public void endDocument() throws SAXException
  {
    flushTextSection();
    super.endDocument();
  }

  @Override  
  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    flushTextSection();
    super.startPrefixMapping(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException
  {
    flushTextSection();
    super.endPrefixMapping(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    flushTextSection();
    try 
    {
      // Each start tag begins on a new line indented by the current depth, and the depth then
      // grows by 2, so the root sits at column 0 and its children at column 2.
      println();
      insertIndent();
      currentIndent += DEFAULT_INDENT;
    } catch (IOException e) {
      throw new SAXException(e);
    }
    super.startElement(qName, localName, qName, atts);
    newLineBeforeEndTag = false;
  }

  private void insertIndent() throws IOException
  {
    for (int i = 0; i < currentIndent; i++) {
      writer.write(' ');
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    flushTextSection();

    if (newLineBeforeEndTag) {
      try 
      {
        println();
        insertIndent();
      } catch (IOException e) {
        throw new SAXException(e);
      }
    }

    super.endElement(qName, localName, qName);
    // Restores the indent of the enclosing level after the end tag is written.
    currentIndent -= DEFAULT_INDENT;
    newLineBeforeEndTag = true;
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException
  {
    flushTextSection();
    super.processingInstruction(target, data);
  }

  @Override
  public void skippedEntity(String name) throws SAXException
  {
    flushTextSection();
    super.skippedEntity(name);
  }
}
