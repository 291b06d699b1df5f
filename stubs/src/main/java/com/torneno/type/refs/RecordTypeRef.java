/* Stand-in for the server platform (not part of ix): a reference to a record type by id and uuid (a record type is one
 * itself; RecordTypeRefImpl is the plain reference). */
package com.torneno.type.refs;

public interface RecordTypeRef extends MutableRef<Long, String> {
}
