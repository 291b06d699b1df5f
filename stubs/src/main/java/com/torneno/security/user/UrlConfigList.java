/* Stand-in for the server platform (not part of ix): the value of an administered setting that is a list of URLs. */
package com.torneno.security.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UrlConfigList implements Serializable {
  private List<String> urls = new ArrayList<>();

  @XmlElement(name = "url")
  public List<String> getUrls() {
    return urls;
  }

  public void setUrls(List<String> urls) {
    this.urls = urls;
  }
}
