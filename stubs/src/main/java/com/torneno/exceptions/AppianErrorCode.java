/* Stand-in for the server platform (not part of ix): the common type of the platform's error and validation codes. */
package com.torneno.exceptions;

public interface AppianErrorCode {
}
