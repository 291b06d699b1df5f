/* Stand-in for the server platform (not part of ix): a document. Its bytes are in a file of the host (the internal
 * filename), one file per version. */
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

import javax.xml.bind.annotation.XmlTransient;

public class Document extends Content {
  private String extension;
  private String internalFilename;
  private int size;

  public Document() {
    super(TYPE_DOCUMENT, 0);
  }

  public Document(Long parent, String name, String extension) {
    this();
    setParent(parent);
    setName(name);
    this.extension = extension;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  /** The path of the file that holds this version's bytes. */
  @XmlTransient
  public String getInternalFilename() {
    return internalFilename;
  }

  public void setInternalFilename(String internalFilename) {
    this.internalFilename = internalFilename;
  }

  /** The size of the file in bytes. */
  @XmlTransient
  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  /** The id of the latest version of the document. */
  @XmlTransient
  public Long getCurrentContentId() {
    return getLatestVersionId();
  }
}
