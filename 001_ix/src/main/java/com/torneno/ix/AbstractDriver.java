package com.torneno.ix;

import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.diagnostics.ObjectDiagnostic;
import com.torneno.util.BundleUtils;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Provides abstract implementation for Transport Driver to make it simpler to create a driver. Manages the bookkeeping
 * of generated IDs and outputting the transport summary.
 */
public abstract class AbstractDriver<T extends Transport<?, ?, ?>> extends TransportDriver<T> implements TypeMap<T> {

    /**
     * Create a transport of this type.
     */
    protected abstract <H extends Haul<I, U>, I, U> T createInstance(Type<H, I, U> type);

    private final AbstractTypeMap<T> transportMap = new AbstractTypeMap<T>() {
        @Override
        protected <H extends Haul<I, U>, I, U> T createInstance(Type<H, I, U> type) {
            return AbstractDriver.this.createInstance(type);
        }
    };

    /** Constructor for subclasses. */
    protected AbstractDriver() {}

    /** Override this method to do any additional work before the transport begins. */
    protected void initialize() throws Exception {}

    /** Override this method to do any additional work after the transport completes. */
    protected void complete() throws Exception {}

    /** Transport the objects from this driver. */
    public final void runTransport() throws Exception {
        initialize();
        transportAll();
        complete();
    }

    @Override
    public <H extends Haul<I, U>, I, U> T get(Type<H, I, U> type) {
        return transportMap.get(type);
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private final Iterator<Type<?, ?, ?>> typeIterator = Type.ALL_TYPES.iterator();

            @Override
            public boolean hasNext() {
                return typeIterator.hasNext();
            }

            @Override
            public T next() {
                return get(typeIterator.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Gets the remaining IDs that have not yet been transported. This gets updated after each calls to transport .
     */
    public abstract AbstractCollectionTypeMap<? extends Set<?>> getRemaining();

    /**
     * Gets the unresolved IDs. After the transport finishes, the remaining portion are unresolved.
     */
    public abstract AbstractCollectionTypeMap<? extends Set<?>> getUnresolved();

    /**
     * Gets the map of all the resolved IDs. This gets updated as the resolution process occurs.
     */
    public abstract AbstractMapTypeMap<? extends Map<?, ?>> getResolved();

    /**
     * Gets the map of all the transported objects. This gets updated after each call to transport.
     * 
     * @return the map of all generated ids
     */
    public abstract AbstractMapTypeMap<? extends Map<?, ?>> getTransported();

    /**
     * Gets the map of all failed within the transport.
     */
    public abstract AbstractMapTypeMap<? extends Map<?, ? extends TransportException>> getFailed();

    /**
     * Output the summary of successful and failed imports to out.
     */
    public void outputTransportSummary(Locale targetLocale, PrintStream out) {
        Diagnostics diagnostics = getDiagnostics();

        /* Output errors. */
        List<ObjectDiagnostic> errors = diagnostics.getItemsWithLevel(Diagnostic.Level.ERROR);
        if (errors.size() > 0) {
            String title = getErrorsTitleInTransportSummary(targetLocale, errors.size());
            out.println(title);
            outputDiagnostics(errors, targetLocale, out);
            out.println();
        }

        /* Output warnings. */
        List<ObjectDiagnostic> warnings = diagnostics.getItemsWithLevel(Diagnostic.Level.WARN);
        if (warnings.size() > 0) {
            String title = getWarningsTitleInTransportSummary(targetLocale, warnings.size());
            out.println(title);
            outputDiagnostics(warnings, targetLocale, out);
            out.println();
        }

        /* Output list of successfully transported objects by name. */
        AbstractMapTypeMap<? extends Map<?, ?>> transported = getTransported();
        if (transported.size() > 0) {
            String title = getSuccessfulTitleInTransportSummary(targetLocale, transported.size());
            out.println(title);
            for (Type<?, ?, ?> type : Type.ALL_TYPES) {
                for (Map.Entry<?, ?> entry : transported.get(type).entrySet()) {
                    Object srcId = entry.getKey();
                    Object dstId = entry.getValue();
                    out.println(getObjectInfoPrefix(type, srcId, dstId, targetLocale));
                }
            }
            out.println();
        }
    }

    /**
     * Get title used in {@link #outputTransportSummary(Locale, PrintStream)} for errors section.
     * 
     * @return title for errors section of transport summary
     */
    protected String getErrorsTitleInTransportSummary(Locale targetLocale, int numErrors) {
        return getText(targetLocale, "transportSummary.errors", numErrors);
    }

    /**
     * Get title used in {@link #outputTransportSummary(Locale, PrintStream)} for warnings section.
     * 
     * @return title for warnings section of transport summary
     */
    protected String getWarningsTitleInTransportSummary(Locale targetLocale, int numWarnings) {
        return getText(targetLocale, "transportSummary.warnings", numWarnings);
    }

    /**
     * Get title used in {@link #outputTransportSummary(Locale, PrintStream)} for successful objects section.
     * 
     * @return title for successful objects section of transport summary
     */
    protected String getSuccessfulTitleInTransportSummary(Locale targetLocale, int numObjects) {
        return getText(targetLocale, "transportSummary.successful", numObjects);
    }

    /**
     * Get localized text using the specified message bundle.
     * 
     * @return localized text
     */
    private String getText(Locale locale, String messageKey, Object... params) {
        return BundleUtils.getText(AbstractDriver.class, locale, messageKey, params);
    }

    private void outputDiagnostics(List<ObjectDiagnostic> diagnostics, Locale targetLocale, PrintStream out) {
        for (ObjectDiagnostic d : diagnostics) {
            outputDiagnostic(d, targetLocale, out);
        }
    }

    /**
     * Output error in the form:
     * <p>
     * <code>&lt;type\> &lt;srcId\> &lt;dstId> "&lt;name>": &lt;message> (&lt;code\>)</code>
     * <p>
     * The "&lt;name>" is output only if non-null. And the "(&lt;code\>)" is output only if non-null.
     */
    private void outputDiagnostic(ObjectDiagnostic d, Locale targetLocale, PrintStream out) {
        Type<?, ?, ?> type = d.getObject().getType();
        Object srcId = d.getObject().getSrcId();
        Object dstId = d.getObject().getDstId();
        String codeSuffix = d.getCode() == null ? "" : (" (" + d.getCode() + ")");
        out.println(getObjectInfoPrefix(type, srcId, dstId, targetLocale) + ": " + d.getLocalizedMessage(targetLocale) + codeSuffix);
    }

    /**
     * Get prefix used for strings describing object in exceptions. It looks of the form:
     * <p>
     * <code>&lt;type\> &lt;srcId\> &lt;dstId> "&lt;name>"</code>
     * <p>
     * The "&lt;dstId>" and "&lt;name>" are output only if they aren't null.
     */
    private String getObjectInfoPrefix(Type<?, ?, ?> type, Object srcId, Object dstId, Locale targetLocale) {
        String name = getDiagnostics().getObjectName(type, srcId, targetLocale);
        return type + " " + srcId + (dstId == null ? "" : " " + dstId) + (name == null ? "" : " \"" + name + "\"");
    }

    /**
     * Output the trace of the diagnostic log for debugging, by giving all diagnostics of a severity level (or higher) of
     * interest.
     * <p>
     * For the textual equivalent of the log message we use the major portion from
     * {@link ObjectDiagnostic#getLogMessage(Locale)}, rather then the simple portion (i.e. the human readable one) in
     * {@link ObjectDiagnostic#getLocalizedMessage(Locale)}.
     * 
     * @param targetLocale
     *        used to generate the localized text
     * @param targetLevel
     *        output diagnostics with this level and all higher levels
     * @param outputExceptionStackTraces
     *        if true then stack traces for diagnostics associated with exceptions will be output
     * @param out
     *        where to output to
     */
    public void outputTransportTrace(Locale targetLocale, Diagnostic.Level targetLevel, boolean outputExceptionStackTraces, PrintStream out) {
        List<ObjectDiagnostic> diagnostics = getDiagnostics().getItemsWithLevelOrAbove(targetLevel);
        if (diagnostics.isEmpty())
            return;
        out.println("Trace:");
        for (ObjectDiagnostic d : diagnostics) {
            out.println(d.getTimestamp() + " " + d.getLevel() + " " + d.getLogMessage(targetLocale));
            if (outputExceptionStackTraces && d.getException() != null) {
                d.getException().printStackTrace(out);
            }
        }
    }
}
