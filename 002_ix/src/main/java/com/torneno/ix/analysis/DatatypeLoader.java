/*
 * Loads data types for replication, either every tracked type through bookmark paging or a
 * requested set looked up by qualified name. Refs identify a type by putting its qualified name in
 * the uuid slot, and get parses that string back with DatatypeUtils.valueOf. After each page
 * loads, the list datatypes for the page are fetched through the type service. Any failure there
 * is logged and the page is still returned.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.torneno.common.paging.IdBookmark;
import com.torneno.common.paging.ResultPageWithBookmark;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class DatatypeLoader extends LoaderBase<Long, Datatype, Long> implements Loader<Long, Datatype, Long> {
  private static final Logger LOG = Logger.getLogger(DatatypeLoader.class);

  /**
   * Page size for both the full scan and lookups by qualified name.
   */
  @VisibleForTesting
  static final int LOADING_BATCH_SIZE = 1000;

  private final Set<Long> SUPPORTED_TYPES = Collections.singleton(AppianTypeLong.DATATYPE);

  private final ExtendedTypeService ts;

  public DatatypeLoader(ExtendedTypeService ts) {
    this.ts = Preconditions.checkNotNull(ts);
  }

  @Override
  public boolean supports(Object type) {
    return AppianTypeLong.DATATYPE.equals(type);
  }

  @Override
  public Long getType() {
    return AppianTypeLong.DATATYPE;
  }

  @Override
  public Set<Long> getAllSupportedTypes() {
    return SUPPORTED_TYPES;
  }

  @Override
  public int getLoadingBatchSize() {
    return LOADING_BATCH_SIZE;
  }

  @Override
  public Iterator<Datatype> getAll() {
    return new PagedIteratorOverAllDatatypes(ts, getLoadingBatchSize());
  }

  @Override
  public Iterator<Datatype> get(Set<TypedRef<Long, Long>> refs) {
    if(refs.isEmpty()) {
      return Iterators.emptyIterator();
    }
    // One QName per uuid, kept in ref order; no deduplication is done here.
    String[] uuids = toUuidsArray(refs);
    List<QName> qnames = Lists.newArrayListWithExpectedSize(uuids.length);
    for (int i = 0; i < uuids.length; i++) {
      QName qname = DatatypeUtils.valueOf(uuids[i]);
      qnames.add(qname);
    }
    return new PagedIteratorOverDatatypesByQName(ts, getLoadingBatchSize(), qnames);
  }

  @Override
  public TypedRef<Long,Long> getTypedRef(Datatype value) {
    // The qualified name string goes in the uuid slot with a null id, the form that get parses
    // back into a QName.
    return (TypedRef<Long,Long>) new TypedRefImpl(AppianTypeLong.DATATYPE, null, value.getQualifiedName().toString());
  }

  private static class PagedIteratorOverAllDatatypes extends LoadingPagedIteratorOverAll<Datatype> {
    private final ExtendedTypeService ts;

    public PagedIteratorOverAllDatatypes(ExtendedTypeService ts, int batchSize) {
      super(batchSize);
      this.ts = Objects.requireNonNull(ts);
    }

    @Override
    protected ResultPageWithBookmark loadPage(IdBookmark bookmark, int batchSize) {
      // Pages follow the bookmark through the type service's tracked datatypes.
      return ts.getTrackedDatatypes(bookmark, batchSize);
    }

    @Override
    protected String getItemName() {
      return "data type";
    }

    /**
     * Fetch the list element datatypes for each scalar datatype in the collection.
     */
    @Override
    protected List<Datatype> afterPageLoad(List<Datatype> results) {
      loadListTypes(results, ts);
      return results;
    }
  }

  private static class PagedIteratorOverDatatypesByQName extends LoadingPagedIterator<Datatype, QName> implements PageIterator<Datatype> {
    private final ExtendedTypeService ts;

    public PagedIteratorOverDatatypesByQName(ExtendedTypeService ts,
        int batchSize, List<QName> qnames) {
      super(batchSize, qnames);
      this.ts = Objects.requireNonNull(ts);
    }

    @Override
    protected List<Datatype> load(List<QName> ids) throws AppianException {
      // Fetches the whole batch in one call; the array is returned as a fixed-size list view.
      QName[] qnamesArr = ids.toArray(new QName[ids.size()]);
      Datatype[] dts = ts.getTypeByQualifiedNames(qnamesArr);
      return Arrays.asList(dts);
    }

    @Override
    protected List<Datatype> load(QName id) throws AppianException {
      Datatype dt = ts.getTypeByQualifiedName(id);
      // A null lookup result becomes ObjectNotFoundException with the TYPE error code and the
      // name.
      if (dt == null) {
        throw new ObjectNotFoundException(id, ErrorCode.TYPE, id);
      }
      return Lists.newArrayList(dt);
    }

    @Override
    protected String getItemName() {
      return "data type";
    }

    /**
     * Fetch the list element datatypes for each scalar datatype in the collection.
     */
    @Override
    protected List<Datatype> afterPageLoad(List<Datatype> results) {
      loadListTypes(results, ts);
      return results;
    }
  }

  /**
   * getListDatatypes is called for its effect on the type cache and its result is unused. Any
   * Exception is caught and logged at warn level, so a failure here never stops the page from
   * being returned.
   */
  private static void loadListTypes(List<Datatype> scalarDts, TypeService ts) {
    try {
      DatatypeUtils.getListDatatypes(scalarDts, ts);
    } catch (Exception e) {
      LOG.warn("Error loading list types. Cache will not be populated. types=" + scalarDts, e);
    }
  }
}
