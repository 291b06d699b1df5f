/* Stand-in for the server platform (not part of ix): the content (documents, folders, rules ...) service. */
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.content.exceptions.InvalidContentException;

public interface ContentService {
  /** The path of the file that holds the current version of a document. */
  String getInternalFilename(Long id) throws InvalidContentException;
}
