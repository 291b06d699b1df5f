/* Stand-in for the server platform (not part of ix): the validation messages of a smart service's inputs. */
package com.torneno.suiteapi.process.framework;

public class MessageContainer {
}
