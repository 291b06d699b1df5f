/*
 * Binds or scans the references held inside the JSON text of a form element's extra string. On
 * import it rewrites them, and on export it collects them. bindRefs and extractReferences parse
 * that text with safeNewJsonObject and wrap their inputs in a FormElementContext tagged bind or
 * extract. They then hand it to bindOrExtractReferences, which picks a handler from the JSON's
 * style or script docs, or else from its typeName. Each handler passes nested objects carrying
 * both type and id to bindOrExtractValue, which resolves a datatype binder and either extracts
 * references or writes the bound value back into id. On binding, a shared State flag decides
 * whether the rewritten JSON replaces the original string.
 */
package com.torneno.ix.data.binders.datatype;

import com.torneno.ix.Operation;
import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.ix.binding.Breadcrumbs;
import com.torneno.ix.binding.ExtractReferencesContext;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.process.design.presentation.ProcessDesignAccess;
import com.torneno.process.runtime.forms.components.InlineFileUpload;
import com.torneno.process.runtime.forms.components.PagingGridComponent;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ValidationCode;
import com.torneno.suiteapi.common.ValidationItem;
import com.torneno.suiteapi.process.forms.FormElement;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.json.JsonArray;
import com.torneno.type.json.JsonObject;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.base.Throwables;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *  Handles both import and export binding for FormElements.
 */
public class FormElementBinder extends SimpleCustomBinder<FormElement> {
  private static final Logger LOG = Logger.getLogger(FormElementBinder.class);
  /**
   * A nested object is handed to a datatype binder only when it has both of these keys. "type"
   * must hold the datatype id as a JSON integer, and "id" holds the value to bind.
   */
  static final String ATTR_TYPE_NAME = "typeName";
  static final String ATTR_TYPE = "type";
  static final String ATTR_ID = "id";

  /**
   * If either docs key is present, the element takes the script and stylesheet path and is never
   * dispatched by typeName.
   */
  static final String ATTR_JS_DOCS = "jsDocs";
  static final String ATTR_STYLE_DOCS = "styleDocs";
  static final String ATTR_PICKED_ITEMS = "pickedItems";
  /**
   * These picker type names make up PICKER_COMPONENT_NAMES, and the three choice names below make
   * up CHOICE_COMPONENT_NAMES.
   */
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

  /**
   * The report handler binds reportItem, filters contextItems, and then regenerates the context
   * text from the items that survive.
   */
  static final String ATTR_REPORT_ITEM = "reportItem";
  static final String ATTR_REPORT_CONTEXT_ITEMS = "contextItems";
  static final String ATTR_REPORT_CONTEXT = "context";
  static final String COMPONENT_TYPE_NAME_REPORT = "report";

  static final String ATTR_SRC_FILE = "srcFile";
  static final String COMPONENT_TYPE_NAME_IMAGE = "image";

  /**
   * Tries the strict parser first and logs a warning on any failure. It then parses leniently with
   * org.json, serialises that result, and parses the output strictly again. A ParseException from
   * this second attempt becomes an IllegalStateException that carries the whole input text.
   */
  public static Object safeNewJsonObject(final String json) {
    try {
      final Object jsonObject = JsonObject.newJsonObject(json);
      return jsonObject;

    } catch (Exception e) {
      LOG.warn("JSON is invalid. Will use fall-back JSON parser.",e);
    }

    // fall back to the lenient org.json parser and convert its output to a standard-compliant JsonObject
    try {
      final org.json.JSONObject org_json_jsonObject = new org.json.JSONObject(json);
      final Object jsonObject = JsonObject.newJsonObject(org_json_jsonObject.toString());
      return jsonObject;
    } catch (ParseException pe) {
      throw new IllegalStateException("JSON is invalid " + json, pe);
    }
  }

  /**
   * Handlers mutate the parsed JSON in place. The extra string is replaced only when at least one
   * value was bound, so an element with nothing to bind keeps its original text exactly.
   */
  @Override
  public void bindRefs(final FormElement fe, ReferenceContext md, final BindingMap bm, final ServiceContext sc)
      throws UnresolvedException {
    // PRE VALIDATION
    final String originalJsonFormStr = fe.getExtra();
    final Object jsonForm = safeNewJsonObject(originalJsonFormStr);

    // PROCESSING
    State s = new State(fe);
    try {
      // The extract context is null here, and the State instance is where bindOrExtractValue
      // records that a bind succeeded.
      final FormElementContext feCtx = new FormElementContext(md, bm, null, sc, s, ProcessingType.bind);
      bindOrExtractReferences(fe, jsonForm, feCtx);
      // For example, an element whose only typed entry binds successfully is reserialised. An
      // element with no type/id entries keeps the string read at the start of this method.
      fe.setExtra(s.containsAeReferences ? JsonObject.toString(jsonForm) : originalJsonFormStr);
    } catch (NoSuchElementException e) {
      throw new IllegalStateException("One of the expected Form Element's properties inside its JSON Form is missing. Form Element: " + fe + " " + originalJsonFormStr, e);
    } catch (InvalidFormElementDefaultValueException e) {
      //We log the error, leave the Form Element unchanged and assign a Warning level to the issue.
      LOG.error("Could not bind/find the default value of a Form Element because its syntax is invalid. Leaving the Form Element unchanged: " + fe + " " + originalJsonFormStr, e);
      // The exception is thrown before setExtra runs, so the element's extra string is left
      // unchanged and only a WARN diagnostic is recorded.
      ValidationItem vi = new ValidationItem(ValidationCode.IX_REF_INVALID_FORM_ELEMENT_VALUE, new Object[]{e.getFormElementName(), e.getFormElementType().getName(), e.getFormElementValue()});
      bm.getDiagnostics().add(new Diagnostic(Diagnostic.Level.WARN, vi));
    }
  }


  /**
   * The extract path passes a null BindingMap and a null State. bindOrExtractValue reads neither
   * when processing is extract, and the parsed JSON is never written back to the element.
   */
  @Override
  public void extractReferences(final FormElement fe, final ReferenceContext md, final ExtractReferencesContext ctx) {
    // PRE VALIDATION
    final String originalJsonFormStr = fe.getExtra();
    final Object jsonForm = safeNewJsonObject(originalJsonFormStr);

    // PROCESSING
    try {
      final FormElementContext feCtx = new FormElementContext(md, null, ctx, ctx.getSc(), null, ProcessingType.extract);
      bindOrExtractReferences(fe, jsonForm, feCtx);
    } catch (UnresolvedException e) {
      // UnresolvedException can't really happen in extract references, so simply propagate it
      throw Throwables.propagate(e);
    } catch (NoSuchElementException e) {
      //If something inside Form's JSON is not what is expected, we do not extract references for this element
      LOG.error("One of the expected Form Element's properties inside its JSON Form is missing. Form Element: " + fe + " " + originalJsonFormStr, e);
    }
  }

  /**
   * The docs check comes first, so a docs element gets no name or label breadcrumb. A typeName
   * that matches none of the branches leaves the JSON untouched.
   */
  private void bindOrExtractReferences(final FormElement fe, final Object jsonForm, final FormElementContext feCtx) throws UnresolvedException {
    if (JsonObject.has(jsonForm, ATTR_STYLE_DOCS) || JsonObject.has(jsonForm, ATTR_JS_DOCS)) {
      bindOrExtractJsAndCssFileReferences(jsonForm, feCtx);
    } else {
      // The breadcrumb is added before dispatch so that references found by any handler are
      // reported under this element.
      feCtx.md = getFormElementRefMd(fe, feCtx.md);
      String componentTypeName = JsonObject.optString(jsonForm,ATTR_TYPE_NAME);
      if (CHOICE_COMPONENT_NAMES.contains(componentTypeName)) {
        bindOrExtractChoiceComponents(jsonForm, feCtx);
      } else if (PICKER_COMPONENT_NAMES.contains(componentTypeName)) {
        bindOrExtractPickerComponents(jsonForm, feCtx);
      } else if (COMPONENT_TYPE_NAME_REPORT.equals(componentTypeName)) {
        bindOrExtractReportComponents(jsonForm, feCtx);
      } else if (COMPONENT_TYPE_NAME_IMAGE.equals(componentTypeName)) {
        bindOrExtractImageComponents(jsonForm, feCtx);
      } else if ("inlinefileupload".equals(componentTypeName)) {
        bindOrExtractFileUploadComponents(jsonForm, feCtx);
      } else if ("gridpaging".equals(componentTypeName)) {
        bindOrExtractReadOnlyPagingGridComponents(jsonForm, feCtx);
      } else if (componentTypeName != null && componentTypeName.startsWith("editablePagingGridChildComponent")) {
        bindOrExtractEditablePagingGridColumns(jsonForm, feCtx);
      }
    }
  }

  /**
   * Builds breadcrumbs from whatever is non-empty. For example, name "amount" with label "Amount"
   * adds both, a name alone adds just the name, and neither returns ctx as is.
   */
  private static ReferenceContext getFormElementRefMd(FormElement fe, ReferenceContext ctx) {
    boolean hasName = !StringUtils.isEmpty(fe.getName());
    boolean hasLabel = !StringUtils.isEmpty(fe.getLabel());
    Breadcrumbs b;
    if (hasName && hasLabel) {
      b = new Breadcrumbs(ctx.getBreadcrumbs(), fe.getName(), fe.getLabel());
    } else if (hasName) {
      b = new Breadcrumbs(ctx.getBreadcrumbs(), fe.getName());
    } else if (hasLabel) {
      b = new Breadcrumbs(ctx.getBreadcrumbs(), fe.getLabel());
    } else {
      // this FormElement has no name or label; simply return the existing ctx
      return ctx;
    }
    return ReferenceContext.refCtxBuilder(ctx).breadcrumbs(b).build();
  }

  /**
   * Each doc is processed only when it is a JSON object that has an id. Its breadcrumb is built on
   * feCtx.md, and the result is stored back into feCtx.md.
   */
  private static void bindOrExtractJsAndCssFileReferences(final Object jsonForm, final FormElementContext feCtx) throws UnresolvedException {
    //styleDocs
    Object styleDocs = JsonObject.optJsonObject(jsonForm,ATTR_STYLE_DOCS);
    if (styleDocs != null && JsonObject.has(styleDocs,ATTR_ID)) {
      feCtx.md = ReferenceContext.refCtxBuilder(feCtx.md).addBreadcrumb(BreadcrumbText.pmFormCssDoc).build();
      try {
        bindOrExtractValue(styleDocs, feCtx);
      } catch (NullBoundValue e) {
        // A doc reference that binds to null is removed from the form entirely, rather than being
        // kept with an empty id.
        JsonObject.remove(jsonForm,ATTR_STYLE_DOCS);
      }
    }
    //jsDocs
    Object jsDocs = JsonObject.optJsonObject(jsonForm,ATTR_JS_DOCS);
    if (jsDocs != null && JsonObject.has(jsDocs,ATTR_ID)) {
      feCtx.md = ReferenceContext.refCtxBuilder(feCtx.md).addBreadcrumb(BreadcrumbText.pmFormJsDoc).build();
      try {
        bindOrExtractValue(jsDocs, feCtx);
      } catch (NullBoundValue e) {
        JsonObject.remove(jsonForm,ATTR_JS_DOCS);
      }
    }
  }

  /**
   * A missing choices object or entries array means there is nothing to do.
   */
  private static void bindOrExtractChoiceComponents(final Object jsonForm, final FormElementContext feCtx) throws UnresolvedException {
    Object attr = JsonObject.optJsonObject(jsonForm, ATTR_CHOICES);
    if(attr == null){
      return;
    }
    Object entries = JsonObject.optJsonArray(attr,ATTR_ENTRIES);
    if(entries == null){
      return;
    }

    final int size = JsonArray.length(entries);
    for (int i = 0; i < size; i++) {
      try {
        bindOrExtractValue(JsonArray.get(entries,i), feCtx);
      }
      catch (NullBoundValue expected) {
        // Unlike pickers, a choice entry whose value binds to null is kept in the list with its id
        // set to null.
        JsonObject.put(JsonArray.get(entries,i), ATTR_ID, null);
      }
    }
  }
  
  /**
   * On bind, pickedItems is rebuilt from only the entries that did not bind to null. For example,
   * if three entries are present and the middle one binds to null, the first and third remain.
   * Entries without type and id are kept as they are.
   */
  private static void bindOrExtractPickerComponents(final Object jsonForm, final FormElementContext feCtx) throws UnresolvedException {
    Object entries  = JsonObject.optJsonArray(jsonForm, ATTR_PICKED_ITEMS);
    if(entries == null){
      return;
    }
    Object boundEntries = JsonArray.newInstance();
    final int size = JsonArray.length(entries);
    for (int i = 0; i < size; i++) {
      try {
        bindOrExtractValue(JsonArray.get(entries,i), feCtx);
        if(feCtx.processing == ProcessingType.bind){
          JsonArray.put(boundEntries,JsonArray.get(entries,i));
        }
      }
      catch (NullBoundValue expected) {
      }
    }      
    // On extract, pickedItems is left untouched, because boundEntries stays empty there.
    if(feCtx.processing == ProcessingType.bind){
      JsonObject.put(jsonForm, ATTR_PICKED_ITEMS, boundEntries);
    }
        
  }

  /**
   * On bind, reportItem is removed when it binds to null. Context items are handled only when the
   * array is non-empty.
   */
  private static void bindOrExtractReportComponents(final Object jsonForm, final FormElementContext feCtx) throws UnresolvedException {

    Object reportItem  = JsonObject.optJsonObject(jsonForm, ATTR_REPORT_ITEM);
    if(reportItem!=null) {
      try {
        bindOrExtractValue(reportItem, feCtx);
      }
      catch (NullBoundValue expected) {
        JsonObject.remove(jsonForm, ATTR_REPORT_ITEM);
      }
    }

    Object contextItems = JsonObject.optJsonArray(jsonForm, ATTR_REPORT_CONTEXT_ITEMS);
    if(contextItems != null && JsonArray.length(contextItems) > 0) {
      Object boundContextItems = JsonArray.newInstance();
      // The loop never modifies contextItems, so the length re-read on each pass stays constant.
      for (int i = 0; i < JsonArray.length(contextItems);i++) {
        Object contextItem = JsonArray.get(contextItems, i);
        try {
          bindOrExtractValue(contextItem, feCtx);
          if(feCtx.processing == ProcessingType.bind){
            JsonArray.put(boundContextItems,contextItem);
          }
        }
        catch (NullBoundValue expected) {
        }
      }

      // For export, we're done
      if(feCtx.processing == ProcessingType.extract) {
        // The context text is regenerated only when binding, because extraction must not change
        // the form.
        return;
      }

      // Store the bound context items and generate the context
      if(JsonArray.length(boundContextItems)>0) {
        JsonObject.put(jsonForm, ATTR_REPORT_CONTEXT_ITEMS, boundContextItems);

        // The context string is produced in the caller's locale from the bound items, converted to
        // an org.json array.
        Locale currentLocale = feCtx.sc.getLocale();
        try {
          org.json.JSONArray pickedItemsJson = new org.json.JSONArray(JsonArray.toString(boundContextItems));
          String boundContext  = ProcessDesignAccess.getLocalObjectString(pickedItemsJson, currentLocale);
          JsonObject.put(jsonForm, ATTR_REPORT_CONTEXT, boundContext);
        }
        catch (Exception e) {
          // Any failure while converting or rendering the context becomes this exception, and the
          // original cause is not attached.
          throw new IllegalArgumentException("The selected report [" + boundContextItems.toString() + "] was not valid JSON");
        }

      }
      else {
        // When every context item bound to null, both the items and the generated context are
        // cleared to null.
        JsonObject.put(jsonForm, ATTR_REPORT_CONTEXT_ITEMS, null);
        JsonObject.put(jsonForm, ATTR_REPORT_CONTEXT, null);

      }

    }

  }

  /**
   * A missing srcFile, or one that fails to parse as an array, is skipped silently. On bind, the
   * surviving entries are serialised back into the same string attribute.
   */
  private static void bindOrExtractImageComponents(final Object jsonForm, final FormElementContext feCtx)
      throws UnresolvedException {

    //the source file attribute holds a JSON array serialized as a string
    String srcFileJsonStr = JsonObject.optString(jsonForm, ATTR_SRC_FILE);
    if (srcFileJsonStr == null) {
      return;
    }

    Object scrFileJson;
    try {
      scrFileJson = JsonArray.newInstance(srcFileJsonStr);
    } catch (IllegalArgumentException expected) {
      return;
    }
    
    Object boundEntries = JsonArray.newInstance();
    final int size = JsonArray.length(scrFileJson);
    for (int i = 0; i < size; i++) {
      try {
        bindOrExtractValue(JsonArray.get(scrFileJson, i), feCtx);
        if (feCtx.processing == ProcessingType.bind) {
          JsonArray.put(boundEntries, JsonArray.get(scrFileJson, i));
        }
      } catch (NullBoundValue expected) {
      }
    }
    if (feCtx.processing == ProcessingType.bind) {
      JsonObject.put(jsonForm, ATTR_SRC_FILE, JsonArray.toString(boundEntries));
    }

  }

  /**
   * The folder and document property names come from InlineFileUpload.Properties. Each one is
   * removed from the form when its value binds to null.
   */
  private static void bindOrExtractFileUploadComponents(final Object jsonForm, final FormElementContext feCtx)
      throws UnresolvedException {

    //parse the destination folder and document to replace files
    Object destinationFolderJson = JsonObject.optJsonObject(jsonForm, InlineFileUpload.Properties.SAVE_IN_FOLDER.getProperty());
    if (destinationFolderJson != null) {
      try {
        bindOrExtractValue(destinationFolderJson, feCtx);
      } catch (NullBoundValue expected) {
        JsonObject.remove(jsonForm, InlineFileUpload.Properties.SAVE_IN_FOLDER.getProperty());
      }
    }

    Object documentToReplaceJson = JsonObject.optJsonObject(jsonForm, InlineFileUpload.Properties.DOCUMENT_TO_REPLACE.getProperty());
    if (documentToReplaceJson != null) {
      try {
        bindOrExtractValue(documentToReplaceJson, feCtx);
      } catch (NullBoundValue expected) {
        JsonObject.remove(jsonForm, InlineFileUpload.Properties.DOCUMENT_TO_REPLACE.getProperty());
      }
    }

  }

  /**
   * Every PagingGridComponent property that holds a JSON object is treated as a candidate value.
   * Objects lacking type or id are ignored by bindOrExtractValue.
   */
  private void bindOrExtractReadOnlyPagingGridComponents(final Object jsonForm, final FormElementContext feCtx)
      throws UnresolvedException {

    for(PagingGridComponent.Properties p: PagingGridComponent.Properties.values()) {
      Object type = JsonObject.optJsonObject(jsonForm, p.getProperty());
      if (type != null) {
        try {
          bindOrExtractValue(type, feCtx);
        } catch (NullBoundValue expected) {
          JsonObject.remove(jsonForm, p.getProperty());
        }
      }
    }

  }

  /**
   * Only the columnValidation object of an editable grid column is bound, and it is removed when
   * it binds to null.
   */
  private void bindOrExtractEditablePagingGridColumns(final Object jsonForm, final FormElementContext feCtx)
      throws UnresolvedException {

    final Object type = JsonObject.optJsonObject(jsonForm, "columnValidation");
    if (type != null) {
      try {
        bindOrExtractValue(type, feCtx);
      } catch (NullBoundValue expected) {
        JsonObject.remove(jsonForm, "columnValidation");
      }
    }
  }

  /**
   * Null objects, or objects missing either key, return silently, so handlers can pass every entry
   * without pre-filtering.
   */
  private static void bindOrExtractValue(final Object o, final FormElementContext feCtx) throws UnresolvedException, NullBoundValue {
    if (o != null) {
      if (JsonObject.has(o,ATTR_TYPE) && JsonObject.has(o,ATTR_ID)) {
        bindOrExtractValue(o, ATTR_TYPE, ATTR_ID, feCtx);
      }
    }
  }

  private static void bindOrExtractValue(final Object o, final String datatypeIdPropName, final String datatypeValuePropName, final FormElementContext feCtx)
      throws UnresolvedException, NullBoundValue {
    // The cast requires the type value to be a JSON integer. Any other value type raises a
    // ClassCastException, which is not caught in this class.
    Long datatypeId = Long.valueOf((Integer) JsonObject.get(o,datatypeIdPropName));
    // Extraction always treats the operation as EXPORT, while binding uses the BindingMap's
    // operation.
    Operation op = feCtx.processing == ProcessingType.extract ? Operation.EXPORT: feCtx.bm.getOperation();
    Object v = cast(JsonObject.get(o,datatypeValuePropName), datatypeId, op);
    Datatype dt = DatatypeUtils.getDatatype(datatypeId, feCtx.sc);
    DataTypeValueBinder tb = DatatypeBinderResolver.getDatatypeBinder(datatypeId);
    if (feCtx.processing == ProcessingType.extract) {
      try {
        // Throwables.propagate rethrows a RuntimeException unchanged, so binder failures during
        // extraction reach the caller.
        tb.extractReferences(v, dt, feCtx.md, feCtx.ctx);
      } catch (RuntimeException e) {
        throw Throwables.propagate(e);
      }
    } else {
      Object vBound;
      try {
        // Any runtime failure from the binder becomes InvalidFormElementDefaultValueException,
        // which bindRefs turns into a warning.
        vBound = tb.bind(v, dt, feCtx.md, feCtx.bm, feCtx.sc);
        // The flag is set once the binder returns normally, including when it returns null. A null
        // result therefore still causes the JSON to be reserialised.
        feCtx.s.containsAeReferences = true;
      } catch (RuntimeException e) {
        throw new InvalidFormElementDefaultValueException(feCtx.s.fe.getName(),dt,v);
      }
      if (vBound == null) {
        throw new NullBoundValue();
      } else {
        // The bound value is stored as text; for example, a bound Long 42 is written as "42".
        JsonObject.put(o, datatypeValuePropName, vBound.toString());
      }
    }
  }

  /**
   * This is a checked signal that a value bound to null. Each handler decides whether to drop the
   * key, null the id, or omit the entry.
   */
  private static class NullBoundValue extends Exception {
  }

  /**
   * Cast the raw JSON value to the Java type expected by the binder: a datatype
   * value on import of a datatype reference, otherwise a Long when the value parses as one.
   *
   * @param value The raw value.
   * @param datatypeId The type of the input.
   * @param operation The current operation.
   * @return The value cast to a proper type, or the original value if it is not a number.
   */
  private static Object cast(Object value, Long datatypeId, final Operation operation) {

    // On import, a value of the datatype-id type is converted with DatatypeUtils.valueOf. Any
    // failure, including a null value, becomes an IllegalStateException.
    if (AppianTypeLong.DATATYPE.equals(datatypeId) && operation == Operation.IMPORT) {
        try {
            return DatatypeUtils.valueOf(value.toString());
        } catch (Exception e) {
            throw new IllegalStateException("Unable to get the QName when importing the datatype with qname " + value);
        }
    }

    try {
      // For example, "123" becomes 123L, while "abc" or a null value falls into the catch and is
      // returned unchanged.
      return Long.valueOf(value.toString());
    } catch (Exception e) {
      return value;
    }
  }


  /**
   * One State is created per bindRefs call. Its form element supplies the name used in
   * InvalidFormElementDefaultValueException.
   */
  private static class State {
    private boolean containsAeReferences;
    private final FormElement fe;

    State(FormElement fe) {
      this.fe = fe;
    }
  }

  /**
   * Carries all per-call inputs through the handlers. md is reassigned as breadcrumbs are added;
   * bm and s are null when extracting, and ctx is null when binding.
   */
  private static class FormElementContext{
    private ReferenceContext md;
    private BindingMap bm;
    private ExtractReferencesContext ctx;
    private ServiceContext sc;
    private State s;
    private ProcessingType processing;

    FormElementContext(ReferenceContext md, BindingMap bm, ExtractReferencesContext ctx, ServiceContext sc, State s, ProcessingType processing) {
      this.md = md;
      this.bm = bm;
      this.ctx = ctx;
      this.sc = sc;
      this.s = s;
      this.processing = processing;
    }
  }

  private enum ProcessingType {
    bind, extract;
  }

  /**
   * Both sets are unmodifiable, and the dispatch tests typeName against them by exact match.
   */
  final static Set<String> CHOICE_COMPONENT_NAMES = buildChoiceComponentNamesSet();
  final static Set<String> PICKER_COMPONENT_NAMES = buildPickerComponentNamesSet();
  
  private static Set<String> buildPickerComponentNamesSet(){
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
  
  private static Set<String> buildChoiceComponentNamesSet(){
    Set<String> s = new HashSet<String>();
    s.add(COMPONENT_TYPE_NAME_RADIO);
    s.add(COMPONENT_TYPE_NAME_DROPDOWN);
    s.add(COMPONENT_TYPE_NAME_CHECKBOX);
    return Collections.unmodifiableSet(s);
  }
}
