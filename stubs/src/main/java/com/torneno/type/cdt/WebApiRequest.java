/* Stand-in for the server platform (not part of ix): the test request of a web API (a typed value of its request CDT). */
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.io.Serializable;

public class WebApiRequest implements Serializable {
  private final TypedValue request;

  public WebApiRequest(TypedValue request, TypeService ts) {
    this.request = request;
  }

  public TypedValue toTypedValue() {
    return request;
  }

  @Override
  public String toString() {
    return "WebApiRequest[" + request + "]";
  }
}
