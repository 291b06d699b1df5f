/* Stand-in for the server platform (not part of ix): writes the file of a new document; closing it records the size. */
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContentOutputStream extends FileOutputStream {
  private final Long contentId;
  private final ContentService contentService;

  ContentOutputStream(String filename, Long contentId, ContentService contentService) throws FileNotFoundException {
    super(filename);
    this.contentId = contentId;
    this.contentService = contentService;
  }

  /** The id of the document being written. */
  public Long getContentId() {
    return contentId;
  }

  @Override
  public void close() throws IOException {
    super.close();
    try {
      contentService.setSizeOfDocumentVersion(contentId);
    } catch (InvalidContentException e) {
      throw new IOException(e);
    }
  }
}
