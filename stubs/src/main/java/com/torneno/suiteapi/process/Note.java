/* Stand-in for the server platform (not part of ix): a note on a process model or node. */
package com.torneno.suiteapi.process;

import java.io.Serializable;

public class Note implements Serializable {
  private String author;
  private String content;

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
