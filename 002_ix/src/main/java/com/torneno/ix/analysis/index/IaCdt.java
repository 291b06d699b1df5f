/*
 * Binds three IA data-type constants to fixed negative ids, which id() reads back.
 */
package com.torneno.ix.analysis.index;

public enum IaCdt{
    OBJECT_DEPENDENCIES(-10L),
    RELATIONSHIP(-11L),     
    RELATIONSHIP_LIST(-12L);

    private final long id;
    private IaCdt(long id){
        this.id = id;
    }
    public long id(){
        return id;
    }
}
