/* Stand-in for the server platform (not part of ix): helpers over the content service for documents. */
package com.torneno.content.util;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

public final class ContentUtils {
  private ContentUtils() {
  }

  /** The text of a document version. */
  public static String readDocumentContentAsString(Long id, Integer version, String charset, ContentService cs)
      throws IOException, InvalidContentException {
    return FileUtils.readFileToString(new File(cs.getInternalFilename(cs.getVersionId(id, version))), charset);
  }

  public static String readDocumentContentAsString(Long id, Integer version, String charset, ServiceContext sc)
      throws IOException, InvalidContentException {
    return readDocumentContentAsString(id, version, charset, ServiceLocator.getContentService(sc));
  }

  /** Creates an empty document; answers it, with the path of its file. */
  public static Document createDocument(Long parent, String name, String extension, Integer unique, ContentService cs)
      throws AppianException {
    Long id = cs.create(new Document(parent, name, extension), unique);
    return (Document) cs.getVersion(id, ContentConstants.VERSION_CURRENT);
  }

  /** The latest version of an uploaded document, which must have one of the extensions. */
  public static Document retrieveUploadedDocument(Long id, String[] extensions, ContentService cs)
      throws InvalidContentException, HasChildrenException {
    Content c = cs.getVersion(id, ContentConstants.VERSION_CURRENT);
    if (!(c instanceof Document)) {
      throw new InvalidContentException("Content object " + id + " is not a document");
    }
    Document document = (Document) c;
    for (String extension : extensions) {
      if (extension.equalsIgnoreCase(document.getExtension())) {
        return document;
      }
    }
    throw new InvalidContentException("Document " + id + " does not have one of the extensions " + Arrays.toString(extensions));
  }
}
