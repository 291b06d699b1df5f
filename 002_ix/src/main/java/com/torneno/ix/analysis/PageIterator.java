/*
 * Contract for walking results one page, as a list, at a time.
 */
package com.torneno.ix.analysis;

import java.util.List;

interface PageIterator<E> {
  List<E> nextPage();
}
