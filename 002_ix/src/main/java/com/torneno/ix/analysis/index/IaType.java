/*
 * Lists the kinds of objects that IA handles, and ties each one to a QName local part in the same
 * namespace the XML annotations use. A lookup goes from a datatype id to its Datatype through
 * ExtendedDataTypeProvider, then to that Datatype's QName, then to a local part matched against
 * the constants. Each lookup has a throwing form and an OrNull form that returns null at the same
 * points. getTypeIds runs the other way, from constants to datatype ids.
 */
package com.torneno.ix.analysis.index;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.Hidden;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.annotation.concurrent.Immutable;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@Hidden
@XmlRootElement(name="iaType", namespace="http://www.appian.com/ae/types/2009")
@XmlType(name="IaType", namespace="http://www.appian.com/ae/types/2009")
@Immutable
public enum IaType {
    APPLICATION("Application"),
    DATA_STORE("DataStore"),
    DATA_TYPE("Datatype"),
    DOCUMENT("CollaborationDocument"),
    FOLDER("CollaborationFolder"),
    KNOWLEDGE_CENTER("CollaborationKnowledgeCenter"),
    COMMUNITY("CollaborationCommunity"),
    RULE_FOLDER("RuleFolder"),
    CONSTANT("Constant"), FREEFORM_RULE("ContentFreeformRule"),
    QUERY_RULE("QueryRule"),
    GROUP("Group"),
    GROUP_TYPE("GroupType"),
    PROCESS_MODEL("ProcessModel"),
    PROCESS_MODEL_FOLDER("ProcessModelFolder"),
    TEMPO_FEED("TempoFeed"),
    RECORD_TYPE("RecordType"),
    TEMPO_REPORT("TempoReport"),
    TASK_REPORT("TaskReport"),
    WEB_API("WebApiEndpointDesignObject"),
    SITE("SiteDesignObject")
    ;

    /**
     * Matches the name given in the XmlType annotation above.
     */
    public static final String LOCAL_PART = "IaType";

    /**
     * Set of all types of objects processed by IA
     */
    public static final Set<IaType> ALL_TYPES = ImmutableSet.copyOf(values());

    /**
     * Holds the QName local part, not the constant name, so DATA_TYPE.getName() gives "Datatype"
     * while name() still gives "DATA_TYPE".
     */
    private final String name;
    private final QName qname;
    private IaType(String qnameLocalPart){
        this.name = qnameLocalPart;
        this.qname = new QName("http://www.appian.com/ae/types/2009", qnameLocalPart);
    }
    public String getName() {
        return name;
    }
    public QName getQname() {
        return qname;
    }
    public Long getTypeId(ExtendedDataTypeProvider dtProvider){
        return dtProvider.getTypeByQualifiedName(qname).getId();
    }
    public static IaType valueOfName(String typeName){
        // The local part of Type.RECORD_TYPE_ID maps straight to RECORD_TYPE before the linear
        // scan over each constant's local part; any other string that matches nothing throws.
        if(Type.RECORD_TYPE_ID.getQName().getLocalPart().equals(typeName)){
            return RECORD_TYPE;
        }
        for(IaType t: values()){
            if(t.name.equals(typeName)){
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown IA type: "+typeName);
    }
    public static IaType valueOfNameOrNull(String typeName){
        // Uses the same matching as valueOfName, but an unknown name gives null instead of an
        // exception.
        if(Type.RECORD_TYPE_ID.getQName().getLocalPart().equals(typeName)){
            return RECORD_TYPE;
        }
        for(IaType t: values()){
            if(t.name.equals(typeName)){
                return t;
            }
        }
        return null;
    }
    public static IaType valueOfQName(QName qname){
        // A QName from another namespace is rejected even when its local part matches a constant;
        // with the right namespace, an unknown local part still throws from valueOfName.
        if(!"http://www.appian.com/ae/types/2009".equals(qname.getNamespaceURI())){
            throw new IllegalArgumentException("Unknown IA type: "+qname);
        }
        return valueOfName(qname.getLocalPart());
    }
    public static IaType valueOfQNameOrNull(QName qname){
        if(!"http://www.appian.com/ae/types/2009".equals(qname.getNamespaceURI())){
            return null;
        }
        return valueOfNameOrNull(qname.getLocalPart());
    }
    public static IaType valueOfId(Long dtId, ExtendedDataTypeProvider dtProvider){
        // Only a missing Datatype is reported here; a Datatype that exists but whose QName is not
        // an IA type throws from valueOfQName instead.
        Datatype dt = dtProvider.getType(dtId);
        if(dt == null){
            throw new IllegalArgumentException("Unknown IA type: "+dtId);
        }
        return valueOfQName(dt.getQualifiedName());
    }
    public static IaType valueOfIdOrNull(Long dtId, ExtendedDataTypeProvider dtProvider){
        Datatype dt = dtProvider.getType(dtId);
        if(dt == null){
            return null;
        }
        return valueOfQNameOrNull(dt.getQualifiedName());
    }
    public static boolean isIaType(Long dtId, ExtendedDataTypeProvider dtProvider){
        return valueOfIdOrNull(dtId, dtProvider) != null;
    }
    public static boolean isIaType(QName qname){
        return valueOfQNameOrNull(qname) != null;
    }
    public static List<String> getNames(Iterable<IaType> types){
        // Iterables.size walks the iterable once just to size the list, so the input must allow a
        // second pass; the names keep the iteration order.
        List<String> result = Lists.newArrayListWithExpectedSize(Iterables.size(types));
        for(IaType iaType: types){
            result.add(iaType.getName());
        }
        return result;
    }
    public static ImmutableSet<Long> getTypeIds(Iterable<IaType> types, ExtendedDataTypeProvider dtp){
        // The immutable set drops repeated ids and keeps first-seen order; each constant costs one
        // provider lookup by its QName.
        ImmutableSet.Builder<Long> result = ImmutableSet.builder();
        for(IaType iaType: types){
            result.add(iaType.getTypeId(dtp));
        }
        return result.build();
    }
}
