/* Stand-in for the server platform (not part of ix): a reference to a document. */
package com.torneno.type.refs;

public interface DocumentRef extends Ref<Long, String> {
}
