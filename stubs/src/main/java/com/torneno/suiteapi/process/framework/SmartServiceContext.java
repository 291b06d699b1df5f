/* Stand-in for the server platform (not part of ix): what the process engine tells a smart service about the running node. */
package com.torneno.suiteapi.process.framework;

public interface SmartServiceContext {
}
