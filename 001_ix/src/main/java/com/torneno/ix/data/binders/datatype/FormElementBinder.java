/*
 * Rewrites the JSON held in a form element's extra string so that the ids it references are bound
 * through the binding map during import or export. bind parses that string and picks one branch,
 * either by the presence of style or script doc keys or by the typeName value. Each branch passes
 * the referenced JSON objects to bindValue, which reads the datatype id under "type", casts the
 * value under "id", and hands it to that datatype's value binder. A per-call State holds the form
 * element and a flag that is raised once a binder call returns; only then is the rewritten JSON
 * stored back. Depending on the component, entries whose bound value is null are dropped, removed
 * or nulled, and a value the binder rejects becomes a warning diagnostic instead of a failure.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Operation;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.process.design.presentation.ProcessDesignAccess;
import com.torneno.process.runtime.forms.InlineFileUpload;
import com.torneno.process.runtime.forms.PagingGridComponent;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.process.forms.FormElement;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.DatatypeUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class FormElementBinder extends SimpleCustomBinder<FormElement> {

    private static final Logger LOG = Logger.getLogger(FormElementBinder.class);

    static final String ATTR_TYPE_NAME = "typeName";
    static final String ATTR_TYPE = "type";
    static final String ATTR_ID = "id";
    static final String ATTR_JS_DOCS = "jsDocs";
    static final String ATTR_STYLE_DOCS = "styleDocs";

    /**
     * Picker components keep their selections as an array under this key; each element is an
     * object with "type" and "id".
     */
    static final String ATTR_PICKED_ITEMS = "pickedItems";
    static final String COMPONENT_TYPE_NAME_COMMUNITY = "community";
    static final String COMPONENT_TYPE_NAME_CONTENT = "content";
    static final String COMPONENT_TYPE_NAME_DISCUSSION = "discussion";
    static final String COMPONENT_TYPE_NAME_EMAIL_RECIPIENT = "email_recipient";
    static final String COMPONENT_TYPE_NAME_KNOWLEDGE_CENTER = "knowledge_center";
    static final String COMPONENT_TYPE_NAME_PAGE = "page";
    static final String COMPONENT_TYPE_NAME_PEOPLE = "people";

    static final String ATTR_ENTRIES = "entries";
    static final String ATTR_CHOICES = "choices";
    static final String COMPONENT_TYPE_NAME_RADIO = "radio";
    static final String COMPONENT_TYPE_NAME_DROPDOWN = "dropdown";
    static final String COMPONENT_TYPE_NAME_CHECKBOX = "checkbox";

    static final String ATTR_REPORT_ITEM = "reportItem";
    static final String ATTR_REPORT_CONTEXT_ITEMS = "contextItems";
    static final String ATTR_REPORT_CONTEXT = "context";
    static final String COMPONENT_TYPE_NAME_REPORT = "report";

    static final String ATTR_SRC_FILE = "srcFile";
    static final String COMPONENT_TYPE_NAME_IMAGE = "image";

    /**
     * Entry point: parse, bind in one branch, then write the result back. On a rejected value, the
     * extra string is never set, so the element keeps its original JSON.
     */
    @Override
    public void bind(FormElement feObj, BindingMap bm, ServiceContext sc) throws UnresolvedException {

        // The raw string is kept so it can be restored when nothing was bound and quoted in error
        // messages.
        String originalJsonFormStr = feObj.getExtra();

        final JSONObject jsonForm;
        try {
            jsonForm = new JSONObject(originalJsonFormStr);
        } catch (ParseException e) {
            throw new IllegalStateException("FormElement's JSON Form is invalid " + feObj, e);
        }

        State s = new State(feObj);

        try {
            String componentTypeName = jsonForm.optString(ATTR_TYPE_NAME);
            // standard
            if (jsonForm.has(ATTR_STYLE_DOCS) || jsonForm.has(ATTR_JS_DOCS)) {
                bindJsAndCssFileReferences(jsonForm, bm, sc, s);
            }
            // else specific FEs
            else if (CHOICE_COMPONENT_NAMES.contains(componentTypeName)) {
                bindChoiceComponents(jsonForm, bm, sc, s);
            } else if (PICKER_COMPONENT_NAMES.contains(componentTypeName)) {
                bindPickerComponents(jsonForm, bm, sc, s);
            } else if (COMPONENT_TYPE_NAME_REPORT.equals(componentTypeName)) {
                bindReportComponents(jsonForm, bm, sc, s);
            } else if (COMPONENT_TYPE_NAME_IMAGE.equals(componentTypeName)) {
                bindImageComponents(jsonForm, bm, sc, s);
            } else if ("inlinefileupload".equals(componentTypeName)) {
                bindFileUploadComponents(jsonForm, bm, sc, s);
            } else if ("gridpaging".equals(componentTypeName)) {
                bindPagingGridComponents(jsonForm, bm, sc, s);
            }
            // Keep the original JSON Form when nothing was bound.
            feObj.setExtra(s.containsAeReferences ? jsonForm.toString() : originalJsonFormStr);
        } catch (NoSuchElementException e) {
            throw new IllegalStateException("One of the expected Form Element's properties inside its JSON Form is missing. "
                    + "Form Element: " + feObj + " " + originalJsonFormStr, e);
        } catch (InvalidFormElementDefaultValueException e) {
            LOG.error("Could not bind/find the default value of a Form Element because its syntax is invalid. "
                    + "Leaving the Form Element unchanged: " + feObj + " " + originalJsonFormStr, e);

            ValidationItem vi = new ValidationItem(ValidationCode.IX_REF_INVALID_FORM_ELEMENT_VALUE, new Object[] { e.getFormElementName(),
                    e.getFormElementType().getName(), e.getFormElementValue() });

            bm.getDiagnostics().add(new Diagnostic(Diagnostic.Level.WARN, vi));
        }
    }

    /**
     * The style and script doc references are bound independently. If either one binds to null,
     * its whole key is removed from the form.
     */
    private static void bindJsAndCssFileReferences(JSONObject jsonForm, BindingMap bm, ServiceContext sc, State s) throws UnresolvedException {

        JSONObject styleDocs = jsonForm.optJSONObject(ATTR_STYLE_DOCS);
        if (styleDocs != null && styleDocs.has(ATTR_ID)) {
            try {
                bindValue(styleDocs, bm, sc, s);
            } catch (NullBoundValue e) {
                jsonForm.remove(ATTR_STYLE_DOCS);
            }
        }
        JSONObject jsDocs = jsonForm.optJSONObject(ATTR_JS_DOCS);
        if (jsDocs != null && jsDocs.has(ATTR_ID)) {
            try {
                bindValue(jsDocs, bm, sc, s);
            } catch (NullBoundValue e) {
                jsonForm.remove(ATTR_JS_DOCS);
            }
        }
    }

    /**
     * Choice entries are bound in place. When an entry binds to null, only its id is replaced by
     * null, so the choice list keeps its length and order.
     */
    private static void bindChoiceComponents(JSONObject jsonForm, BindingMap bm, ServiceContext sc, State s)
            throws UnresolvedException {
        JSONObject attr = jsonForm.optJSONObject(ATTR_CHOICES);
        // A form without a choices object, or without an entries array inside it, is left as it
        // is.
        if (attr == null) {
            return;
        }
        JSONArray entries = attr.optJSONArray(ATTR_ENTRIES);
        if (entries == null) {
            return;
        }
        int size = entries.length();
        for (int i = 0; i < size; i++) {
            try {
                bindValue(entries.getJSONObject(i), bm, sc, s);
            } catch (NullBoundValue expected) {
                entries.getJSONObject(i).put(ATTR_ID, null);
            }
        }
    }

    /**
     * Picked items are rebuilt into a new array that holds only the items that bound to a value.
     * For example, three items whose second binds to null become an array of two. Items lacking
     * "type" or "id" are skipped by bindValue without error and so are kept unchanged.
     */
    private static void bindPickerComponents(JSONObject jsonForm, BindingMap bm, ServiceContext sc, State s)
            throws UnresolvedException {
        JSONArray entries = jsonForm.optJSONArray(ATTR_PICKED_ITEMS);
        if (entries == null) {
            return;
        }

        JSONArray boundEntries = new JSONArray();
        int size = entries.length();
        for (int i = 0; i < size; i++) {
            try {
                bindValue(entries.getJSONObject(i), bm, sc, s);
                boundEntries.put(entries.getJSONObject(i));
            } catch (NullBoundValue expected) {
                // Let's not bind that value
            }
        }
        jsonForm.put(ATTR_PICKED_ITEMS, boundEntries);
    }

    /**
     * Binds the report reference and its context items. The human-readable context string is
     * recomputed from whatever items survive binding.
     */
    private static void bindReportComponents(JSONObject jsonForm, BindingMap bm, ServiceContext sc, State s) throws UnresolvedException {
        JSONObject reportItem = jsonForm.optJSONObject(ATTR_REPORT_ITEM);
        if (reportItem != null) {
            try {
                bindValue(reportItem, bm, sc, s);
            } catch (NullBoundValue e) {
                // When the report reference binds to null, the key is removed rather than left
                // pointing at nothing.
                jsonForm.remove(ATTR_REPORT_ITEM);
            }
        }

        JSONArray contextItems = jsonForm.optJSONArray(ATTR_REPORT_CONTEXT_ITEMS);
        // An absent or empty context array leaves both the items and the context string untouched.
        if (contextItems != null && contextItems.length() > 0) {
            JSONArray boundContextItems = new JSONArray();
            for (int i = 0; i < contextItems.length(); i++) {
                JSONObject contextItem = contextItems.getJSONObject(i);
                try {
                    bindValue(contextItem, bm, sc, s);
                    boundContextItems.put(contextItem);
                } catch (NullBoundValue expected) {
                    // Let's not bind that value
                }
            }
            if (boundContextItems.length() > 0) {
                jsonForm.put(ATTR_REPORT_CONTEXT_ITEMS, boundContextItems);
                // The context string is rebuilt in the session's locale, so it matches the bound
                // ids rather than the source system's ones.
                Locale currentLocale = sc.getLocale();
                String boundContext = ProcessDesignAccess.getLocalObjectString(boundContextItems, currentLocale);
                jsonForm.put(ATTR_REPORT_CONTEXT, boundContext);
            } else {
                // When every context item bound to null, both the items and the context string are
                // set to null together so they stay consistent.
                jsonForm.put(ATTR_REPORT_CONTEXT_ITEMS, null);
                jsonForm.put(ATTR_REPORT_CONTEXT, null);
            }
        }
    }

    /**
     * The image source is a JSON array encoded as a string. It is parsed, filtered to the entries
     * that bound to a value, and stored back as a string.
     */
    private static void bindImageComponents(JSONObject jsonForm, BindingMap bm, ServiceContext sc, State s)
            throws UnresolvedException {
        String srcFileJsonStr = jsonForm.optString(ATTR_SRC_FILE);
        if (srcFileJsonStr == null) {
            return;
        }

        JSONArray scrFileJson;
        try {
            // A srcFile that is not a JSON array, such as a plain path, makes the method return
            // and leaves the property as it was.
            scrFileJson = new JSONArray(srcFileJsonStr);
        } catch (ParseException expected) {
            // This was a non-json string for srcFile, we will ignore it
            return;
        }
        JSONArray boundEntries = new JSONArray();
        int size = scrFileJson.length();
        for (int i = 0; i < size; i++) {
            try {
                bindValue(scrFileJson.getJSONObject(i), bm, sc, s);
                boundEntries.put(scrFileJson.getJSONObject(i));
            } catch (NullBoundValue e) {
                // Value not bound, does not need to be exported
            }
        }
        jsonForm.put(ATTR_SRC_FILE, boundEntries.toString());
    }

    /**
     * An upload component can reference a target folder and a document to replace. Each is bound
     * on its own and removed from the form if it binds to null.
     */
    private static void bindFileUploadComponents(JSONObject jsonForm, BindingMap bm, ServiceContext sc, State s)
            throws UnresolvedException {
        JSONObject destinationFolderJson = jsonForm.optJSONObject(InlineFileUpload.Properties.SAVE_IN_FOLDER.getProperty());
        if (destinationFolderJson != null) {
            try {
                bindValue(destinationFolderJson, bm, sc, s);
            } catch (NullBoundValue e) {
                jsonForm.remove(InlineFileUpload.Properties.SAVE_IN_FOLDER.getProperty());
            }
        }
        JSONObject documentToReplaceJson = jsonForm.optJSONObject(InlineFileUpload.Properties.DOCUMENT_TO_REPLACE.getProperty());
        if (documentToReplaceJson != null) {
            try {
                bindValue(documentToReplaceJson, bm, sc, s);
            } catch (NullBoundValue e) {
                jsonForm.remove(InlineFileUpload.Properties.DOCUMENT_TO_REPLACE.getProperty());
            }
        }
    }

    /**
     * Every property listed in PagingGridComponent.Properties is tried. Only those present as JSON
     * objects are bound, and each one that binds to null is removed.
     */
    private void bindPagingGridComponents(JSONObject jsonForm, BindingMap bm, ServiceContext sc, State s) throws UnresolvedException {
        for (PagingGridComponent.Properties p : PagingGridComponent.Properties.values()) {
            JSONObject type = jsonForm.optJSONObject(p.getProperty());
            if (type != null) {
                try {
                    bindValue(type, bm, sc, s);
                } catch (NullBoundValue e) {
                    jsonForm.remove(p.getProperty());
                }
            }
        }

    }

    /**
     * Binds the "id" property of the json object; does nothing unless it has both "type" and "id" properties.
     * 
     * @throws UnresolvedException
     * @throws NullBoundValue
     *           if the bound value is null
     */
    static private void bindValue(JSONObject o, BindingMap bm, ServiceContext sc, State s) throws UnresolvedException, NullBoundValue {
        if (o == null || !o.has(ATTR_TYPE) || !o.has(ATTR_ID)) {
            return;
        }
        bindValue(o, ATTR_TYPE, ATTR_ID, bm, sc, s);
    }

    /**
     * Order matters: the datatype id is read first because cast, the Datatype lookup and the
     * binder choice all depend on it. Only RuntimeExceptions from the binder itself are turned
     * into InvalidFormElementDefaultValueException; failures in cast or the lookups propagate as
     * they are.
     */
    static private void bindValue(JSONObject o, String datatypePropName, String datatypeValuePropName, BindingMap bm, ServiceContext sc, State s)
            throws UnresolvedException, NullBoundValue {
        Long datatypeId = o.getLong(datatypePropName);
        Object v = cast(o.opt(datatypeValuePropName), datatypeId, bm.getOperation());
        Datatype dt = DatatypeUtils.getDatatype(datatypeId, sc);
        DataTypeValueBinder tb = DatatypeBinderResolver.getDatatypeBinder(datatypeId);

        Object vBound;
        try {
            vBound = tb.bind(v, dt, bm, sc);
            s.containsAeReferences = true; // FIXME it actually can be false at this point (e.g., if specified user/document has been removed from the
                                           // repository)
        } catch (RuntimeException e) {
            // The exception records the pre-bind value v, which is what the warning diagnostic
            // later shows.
            throw new InvalidFormElementDefaultValueException(s.fe.getName(), dt, v);
        }

        if (vBound == null) {
            throw new NullBoundValue();
        }
        // The bound value is stored as a string, so a bound Long 42 becomes "42" in the JSON.
        o.put(datatypeValuePropName, vBound.toString());
    }

    /**
     * A checked signal that a reference bound to null. Callers must catch it and choose to remove,
     * null out or skip the entry.
     */
    private static class NullBoundValue extends Exception {
    }

    /**
     * For the DATATYPE id during IMPORT, the value is parsed as a QName string such as
     * "{ns}local". Otherwise a number-like value becomes a Long, so "42" becomes 42L while "abc"
     * stays a String. A null value stays null on the Long path, because its toString failure is
     * caught.
     */
    private static Object cast(Object value, Long datatypeId, Operation operation) {
        if (AppianTypeLong.DATATYPE.equals(datatypeId) && operation == Operation.IMPORT) {
            try {
                return QName.valueOf(value.toString());
            } catch (Exception e) {
                throw new IllegalStateException("Unable to get the QName when importing the datatype with qname " + value);
            }
        }

        try {
            return Long.valueOf(value.toString());
        } catch (Exception e) {
            //If it fails for whatever reason we must just treat it as a string.
        }
        return value;
    }

    /**
     * One instance per bind call, shared by every bindValue call made during it.
     */
    private static class State {

        /**
         * Raised once any binder call returns. bind reads it to decide between the rewritten and
         * the original JSON.
         */
        private boolean containsAeReferences;
        /**
         * Kept so that a rejected value can be reported under the element's name.
         */
        private final FormElement fe;

        State(FormElement fe) {
            this.fe = fe;
        }
    }

    /**
     * Lookup sets for the typeName dispatch in bind, built once at class load and made
     * unmodifiable.
     */
    static final Set<String> CHOICE_COMPONENT_NAMES = buildChoiceComponentNamesSet();

    static final Set<String> PICKER_COMPONENT_NAMES = buildPickerComponentNamesSet();

    private static Set<String> buildPickerComponentNamesSet() {
        Set<String> s = new HashSet<String>();
        s.add(COMPONENT_TYPE_NAME_COMMUNITY);
        s.add(COMPONENT_TYPE_NAME_CONTENT);
        s.add(COMPONENT_TYPE_NAME_DISCUSSION);
        s.add(COMPONENT_TYPE_NAME_EMAIL_RECIPIENT);
        s.add(COMPONENT_TYPE_NAME_KNOWLEDGE_CENTER);
        s.add(COMPONENT_TYPE_NAME_PAGE);
        s.add(COMPONENT_TYPE_NAME_PEOPLE);

        return Collections.unmodifiableSet(s);
    }

    private static Set<String> buildChoiceComponentNamesSet() {
        Set<String> s = new HashSet<String>();
        s.add(COMPONENT_TYPE_NAME_RADIO);
        s.add(COMPONENT_TYPE_NAME_DROPDOWN);
        s.add(COMPONENT_TYPE_NAME_CHECKBOX);
        return Collections.unmodifiableSet(s);
    }

}
