/*
 * Base type for suppliers of an Integer count.
 */
package com.torneno.ix.analysis;

import java.util.function.Supplier;

public abstract class CountSupplier implements Supplier<Integer>{

}
