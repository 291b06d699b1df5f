/*
 * Runs an import as an analysis pass. Objects are created only through the temporary hooks of
 * HaulImportConsumer, updates change nothing, and completion cleans the temporaries up. When a
 * temporary create yields no id, a placeholder chosen by the type's id class is returned instead,
 * so create never returns null.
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

/**
 * HaulConsumer that allows an analysis trip to be run.
 */
public class AnalysisImportConsumer<U, H extends Haul<I, U>, I> extends HaulImportConsumer<H, I, U> {
  
  private final Type<H, I, U> type;
  
  public AnalysisImportConsumer(Type<H, I, U> type, ServiceManager sm, ServiceContext sc, ImportDriver id) {
    super(type, sm, sc, id);
    this.type = type;
  }

  @Override
  protected I create(H haul, U fromId) throws AppianException {
    I id = super.createTemporary(haul, fromId);
    // Example: a USER haul has String ids, so a null temporary id becomes "~", while a FORUM haul
    // has Long ids and gets -1L.
    return id != null ? id : idClassToNonNullInvalidId.getInstance(type.getIdClass());
  }

  @Override
  protected I update(H haul, U fromId, I toId) throws AppianException {
    // Returns the existing target id unchanged, so an update writes nothing.
    return toId;
  }

  @Override
  protected void updateIncomplete(H haul, U fromId, I toId) throws AppianException {
    super.updateIncompleteTemporary(haul, fromId, toId);
  }

  @Override
  protected void complete(H haul, U fromId, I toId) throws AppianException {
    super.cleanupTemporary(haul, fromId, toId);
  }

  /**
   * Holds one placeholder id per id class. The static block checks that every registered Type's id
   * class has one, so a Type with a new id class fails class initialization here rather than at
   * its first null create.
   */
  private static final ClassToInstanceMap<Object> idClassToNonNullInvalidId = new ClassToInstanceHashMap<Object>();
  static {
    idClassToNonNullInvalidId.putInstance(Long.class, -1L);
    idClassToNonNullInvalidId.putInstance(String.class, "~");
    for (Type<?, ?, ?> type : Type.ALL_TYPES) {
      if (idClassToNonNullInvalidId.getInstance(type.getIdClass()) == null) {
        throw new IllegalStateException("Missing mapping in idClassToNonNullInvalidId for type: " + type);
      }
    }
  }

  /**
   * Ties each key class to a value of that same class, so putInstance rejects at compile time a
   * placeholder whose class does not match its key.
   */
  private static interface ClassToInstanceMap<B> extends Map<Class<? extends B>, B> {
    public <T extends B> T getInstance(Class<T> type);
    public <T extends B> T putInstance(Class<T> type, T value);
  }

  @SuppressWarnings("serial")
  private static class ClassToInstanceHashMap<B> extends HashMap<Class<? extends B>, B> implements ClassToInstanceMap<B> {
    @SuppressWarnings("unchecked")
    @Override
    public <T extends B> T getInstance(Class<T> type) {
      return (T) super.get(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends B> T putInstance(Class<T> type, T value) {
      return (T) super.put(type, value);
    }

    @Override
    public B put(Class<? extends B> key, B value) {
      return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends Class<? extends B>, ? extends B> m) {
      super.putAll(m);
    }
  }
}
