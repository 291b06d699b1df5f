/* Stand-in for the server platform (not part of ix): writes the file of a document version (its internal filename). */
package com.torneno.ac;

import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FileUploader {
  private FileUploader() {
  }

  public static OutputStream getOutputStreamForDocument(Document document) throws IOException {
    File file = new File(document.getInternalFilename());
    file.getParentFile().mkdirs();
    return new FileOutputStream(file);
  }
}
