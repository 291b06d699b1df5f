/* Stand-in for the server platform (not part of ix): the base of a portlet type's ix helper (named by the type's
 * "portletIxHelperClass" extension), which moves a portlet's extra data and resources through a package and binds the
 * ids in its parameters. The nested classes hand it the driver's resources and bindings. */
package com.torneno.suiteapi.ix.data.portlet;

import com.torneno.ix.ExportDriver;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Operation;
import com.torneno.ix.Type;
import com.torneno.ix.TypedId;
import com.torneno.ix.binding.ExportBindingMap;
import com.torneno.ix.binding.ImportBindingMap;
import com.torneno.ix.binding.ReferenceContext;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class PortletIxHelper {
  protected Operation operation;
  protected Long portletId;
  protected String portletUuid;
  protected Diagnostics diagnostics;
  protected ServiceContext sc;

  /** A new helper of the class (it has a no-arg constructor) for one portlet. */
  public static PortletIxHelper getInstance(Class<? extends PortletIxHelper> helperClass, Operation operation, Long portletId,
      String portletUuid, Diagnostics diagnostics, ServiceContext sc) {
    PortletIxHelper helper;
    try {
      helper = helperClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create portlet ix helper " + helperClass, e);
    }
    helper.operation = operation;
    helper.portletId = portletId;
    helper.portletUuid = portletUuid;
    helper.diagnostics = diagnostics;
    helper.sc = sc;
    return helper;
  }

  public abstract Map<String, String> exportExtraData(Long portletId, ServiceContext sc) throws AppianException;

  public abstract void exportResources(Long portletId, ServiceContext sc, ResourceExporter exporter) throws AppianException;

  public abstract void importExtraDataAndResources(Long portletId, Map<String, String> extraData, ServiceContext sc,
      ResourceImporter importer) throws AppianException;

  /** Replaces the local ids among the portlet parameters by uuids. */
  public abstract void replaceIdsWithUuids(Map<String, Object> parameters, ExportBinder binder) throws AppianException;

  /** Replaces the uuids among the portlet parameters by local ids. */
  public abstract void replaceUuidsWithIds(Map<String, Object> parameters, ImportBinder binder) throws AppianException;

  /** Writes resources of the portlet into the package. */
  public static class ResourceExporter {
    private final Type<?, ?, String> type;
    private final String uuid;
    private final ExportDriver driver;

    public ResourceExporter(Type<?, ?, String> type, String uuid, ExportDriver driver) {
      this.type = type;
      this.uuid = uuid;
      this.driver = driver;
    }

    public void exportResource(String name, InputStream source) throws Exception {
      driver.exportResource(type, uuid, name, source);
    }
  }

  /** Reads resources of the portlet from the package. */
  public static class ResourceImporter {
    private final Type<?, ?, String> type;
    private final String uuid;
    private final ImportDriver driver;

    public ResourceImporter(Type<?, ?, String> type, String uuid, ImportDriver driver) {
      this.type = type;
      this.uuid = uuid;
      this.driver = driver;
    }

    public void importResource(String name, OutputStream output) throws Exception {
      driver.importResource(type, uuid, name, output);
    }
  }

  /** Binds the ids that a portlet's parameters refer to, as references of the portlet. */
  public static class ExportBinder {
    private final ExportBindingMap bindings;
    private final ReferenceContext context;

    public ExportBinder(ExportBindingMap bindings, Long portletId, String portletUuid) {
      this.bindings = bindings;
      this.context = ReferenceContext.refCtxBuilder(new TypedId<>(Type.PORTLET, portletId, portletUuid)).nullable().build();
    }

    public <I, U> U bind(Type<?, I, U> type, I id) throws UnresolvedException {
      return bindings.get(type).bindReference(id, context);
    }
  }

  /** Finds the ids of the uuids that a portlet's parameters refer to, as references of the portlet. */
  public static class ImportBinder {
    private final ImportBindingMap bindings;
    private final ReferenceContext context;

    public ImportBinder(ImportBindingMap bindings, Long portletId, String portletUuid) {
      this.bindings = bindings;
      this.context = ReferenceContext.refCtxBuilder(new TypedId<>(Type.PORTLET, portletId, portletUuid)).nullable().build();
    }

    public <I, U> I bind(Type<?, I, U> type, U uuid) throws UnresolvedException {
      return bindings.get(type).bindReference(uuid, context);
    }
  }
}
