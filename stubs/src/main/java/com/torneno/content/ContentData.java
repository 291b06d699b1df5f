/* Stand-in for the server platform (not part of ix): a content object with its role map and test data. */
package com.torneno.content;

import com.torneno.object.test.TestData;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentRoleMap;

import java.io.Serializable;
import java.util.Optional;

public class ContentData implements Serializable {
  private final Content content;
  private final ContentRoleMap roleMap;
  private final TestData testData;

  public ContentData(Content content, ContentRoleMap roleMap, TestData testData) {
    this.content = content;
    this.roleMap = roleMap;
    this.testData = testData;
  }

  public Content getContent() {
    return content;
  }

  public ContentRoleMap getRoleMap() {
    return roleMap;
  }

  public Optional<TestData> getTestData() {
    return Optional.ofNullable(testData);
  }
}
