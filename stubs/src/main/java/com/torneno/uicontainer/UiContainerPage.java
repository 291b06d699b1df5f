/* Stand-in for the server platform (not part of ix): a page of UI containers. */
package com.torneno.uicontainer;

import java.util.List;

public class UiContainerPage {
  private final List<UiContainer> uiContainers;

  public UiContainerPage(List<UiContainer> uiContainers) {
    this.uiContainers = uiContainers;
  }

  public List<UiContainer> getUiContainers() {
    return uiContainers;
  }
}
