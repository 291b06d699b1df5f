package com.torneno.ix;

import com.torneno.ix.data.HaulDataCache;
import com.torneno.services.ServiceContext;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * A class that wraps a synchronous ImportFinalizer to ensure that the finalize operation is idempotent. The
 * doFinalize() method should only ever be called once per driver-type combination. If doFinalize() succeeds, its
 * result is cached, and subsequent attempts to execute the finalize operation will be no-ops. If doFinalize() fails,
 * its stored exception is cached and will be rethrown on all subsequent attempts to execute the finalize operation.
 */
public abstract class CachingImportFinalizer implements ImportFinalizer {
  private final Type<?, ?, ?> type;

  protected CachingImportFinalizer(final Type<?, ?, ?> type) {
    this.type = Objects.requireNonNull(type);
  }

  @Override
  public final void finalize(ImportDriver driver, ServiceContext sc) {
    HaulDataCache haulDataCache = driver.getHaulDataCache();
    ImportFinalizerStatus importFinalizerStatus = haulDataCache.getImportFinalizerStatus(type);
    switch (importFinalizerStatus.getResult()) {
      case SUCCESS:
        return;
      case FAILURE:
        throw importFinalizerStatus.getCachedException().get();
      case NOT_ATTEMPTED:
        try {
          doFinalize(driver, sc);
          haulDataCache.setImportFinalizerStatus(type, new ImportFinalizerStatus(ImportFinalizerStatus.Result.SUCCESS));
        }
        catch (RuntimeException e) {
          haulDataCache.setImportFinalizerStatus(type,
              new ImportFinalizerStatus(ImportFinalizerStatus.Result.FAILURE, Optional.of(e)));
          throw e;
        }
        break;
      default:
        throw new IllegalStateException("A finalize operation only has three states: " +
            Arrays.toString(ImportFinalizerStatus.Result.values()) + ".");
    }
  }

  public static class ImportFinalizerStatus {
    private final Result result;
    private final Optional<RuntimeException> cachedException;

    public ImportFinalizerStatus(final Result result) {
      this(result, Optional.empty());
    }

    public ImportFinalizerStatus(final Result result, final Optional<RuntimeException> cachedException) {
      this.result = Objects.requireNonNull(result);
      this.cachedException = Objects.requireNonNull(cachedException);
    }

    public Result getResult() {
      return result;
    }

    public Optional<RuntimeException> getCachedException() {
      return cachedException;
    }

    public static enum Result {SUCCESS, FAILURE, NOT_ATTEMPTED}
  }

  protected abstract void doFinalize(ImportDriver driver, ServiceContext sc);
}
