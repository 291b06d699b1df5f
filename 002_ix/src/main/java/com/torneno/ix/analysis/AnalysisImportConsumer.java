/*
 * Runs an import for analysis by routing each lifecycle step of HaulImportConsumer (create,
 * update, incomplete update and completion) to its temporary counterpart, with completion calling
 * the temporary cleanup. When the temporary create yields a null id, create substitutes a
 * placeholder of the type's id class. A static block registers placeholders for Long and String
 * ids and stops class initialization if any type in Type.ALL_TYPES uses another id class.
 */
package com.torneno.ix.analysis;

import com.torneno.ix.Haul;
import com.torneno.ix.HaulImportConsumer;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceManager;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.HashMap;
import java.util.Map;

public class AnalysisImportConsumer<U, H extends Haul<I, U>, I> extends HaulImportConsumer<H, I, U> {

  private final Type<H, I, U> type;

  public AnalysisImportConsumer(final Type<H, I, U> type, final ServiceManager serviceManager, final ServiceContext serviceContext, final ImportDriver importDriver) {
    super(type, serviceManager, serviceContext, importDriver);
    this.type = type;
  }

  @Override
  protected I create(final H haul, final U ixObject) throws AppianException {
    final I id = super.createTemporary(haul, ixObject);
    // For a type whose id class is Long, a null id becomes -1L; for String it becomes "~". For
    // types in ALL_TYPES the lookup cannot miss, because the static check fails otherwise.
    return id != null ? id : idClassToNonNullInvalidId.getInstance(type.getIdClass());
  }

  @Override
  protected I update(final H haul, final U ixObject, final I id) throws AppianException {
    return super.updateTemporary(haul, ixObject, id);
  }

  @Override
  protected void updateIncomplete(final H haul, final U ixObject, final I id) throws AppianException {
    super.updateIncompleteTemporary(haul, ixObject, id);
  }

  @Override
  protected void complete(final H haul, final U ixObject, final I id) throws AppianException {
    super.cleanupTemporary(haul, ixObject, id);
  }

  /*
   * A non-null but invalid id for every id class, returned from create when the temporary
   * create yields no id. Every type's id class must have a mapping.
   */
  private static final ClassToInstanceMap<Object> idClassToNonNullInvalidId = new ClassToInstanceHashMap<Object>();
  static {

    // These two entries are the only id classes that are supported.
    idClassToNonNullInvalidId.putInstance(Long.class, -1L);
    idClassToNonNullInvalidId.putInstance(String.class, "~");

    // An exception thrown here, during static initialization, surfaces as
    // ExceptionInInitializerError the first time the class is used.
    for (final Type<?, ?, ?> type: Type.ALL_TYPES) {
      if (idClassToNonNullInvalidId.getInstance(type.getIdClass()) == null) {
        throw new IllegalStateException("Missing mapping in idClassToNonNullInvalidId for type: " + type);
      }
    }

  }

  private static class ClassToInstanceHashMap<B> extends HashMap<Class<? extends B>, B> implements ClassToInstanceMap<B> {

    /** Serial Version ID */
    private static final long serialVersionUID = 1L;

    @Override
    public <T extends B> T getInstance(final Class<T> type) {
      // The cast is unchecked; entries added through putInstance have values that match their key
      // class.
      return (T) super.get(type);
    }

    @Override
    public <T extends B> T putInstance(final Class<T> type, final T value) {
      return (T) super.put(type, value);
    }

    @Override
    public B put(final Class<? extends B> key, final B value) {
      return super.put(key, value);
    }

    @Override
    public void putAll(final Map<? extends Class<? extends B>, ? extends B> m) {
      super.putAll(m);
    }

  }

  /**
   * Private to this class; it exists only to give the placeholder map typed getInstance and
   * putInstance.
   */
  private interface ClassToInstanceMap<B> extends Map<Class<? extends B>, B> {

    <T extends B> T getInstance(Class<T> type);

    <T extends B> T putInstance(Class<T> type, T value);

  }
}
