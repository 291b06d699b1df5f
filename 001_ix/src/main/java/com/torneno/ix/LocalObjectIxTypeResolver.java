/*
 * Maps integer object-type codes from ObjectTypeMapping to the Ix Type used for import and export.
 * The table is built once, when the class is initialised, and getIxType only reads it. Several
 * codes share one Type: community, content, document, folder and knowledge center all resolve to
 * Type.CONTENT. Any code missing from the table, including a null argument, ends in
 * UnsupportedTypeException instead of a null return.
 */
package com.torneno.ix;

import com.torneno.suiteapi.common.ObjectTypeMapping;

import java.util.HashMap;
import java.util.Map;

public final class LocalObjectIxTypeResolver {
    
    /**
     * Private constructor, because the class only offers a static lookup.
     */
    private LocalObjectIxTypeResolver() {}
    
    /**
     * Resolves the {@link Type} when given a {@link com.torneno.suiteapi.common.ObjectTypeMapping} type.
     * 
     * @param localObjectType - the local object type
     * @return the resolved {@link Type}
     * @throws UnsupportedTypeException when the type is not supported in Ix
     */
    public static Type<?, ?, ?> getIxType(Integer localObjectType) throws UnsupportedTypeException {
        Type<?, ?, ?> type = localObjectTypeMappings.get(localObjectType);
        if (type == null) {
            throw new UnsupportedTypeException("The LocalObject type " + localObjectType + " is not " +
                    "supported for import/export.");
        }
        return type;
    }
    
    /**
     * Set during class initialisation, so it is filled before any call to getIxType can read it.
     */
    private static final Map<Integer, Type<?, ?, ?>> localObjectTypeMappings = createMappings(); 
    
    private static Map<Integer, Type<?, ?, ?>> createMappings() {
        
        Map<Integer, Type<?, ?, ?>> m = new HashMap<Integer, Type<?, ?, ?>>();
        m.put(ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL, Type.PROCESS_MODEL);
        m.put(ObjectTypeMapping.TYPE_COMMUNITY, Type.CONTENT);           
        m.put(ObjectTypeMapping.TYPE_CONTENT, Type.CONTENT);
        m.put(ObjectTypeMapping.TYPE_DOCUMENT, Type.CONTENT);
        m.put(ObjectTypeMapping.TYPE_FOLDER, Type.CONTENT);
        m.put(ObjectTypeMapping.TYPE_FORUM, Type.FORUM);
        m.put(ObjectTypeMapping.TYPE_GROUP, Type.GROUP);
        m.put(ObjectTypeMapping.TYPE_GROUP_TYPE, Type.GROUP_TYPE);
        m.put(ObjectTypeMapping.TYPE_KNOWLEDGE_CENTER, Type.CONTENT);
        m.put(ObjectTypeMapping.TYPE_PAGE, Type.PORTAL_PAGE);
        m.put(ObjectTypeMapping.TYPE_PORTLET, Type.PORTLET);
        m.put(ObjectTypeMapping.TYPE_USER, Type.USER);
        return m;
    }
    
}
