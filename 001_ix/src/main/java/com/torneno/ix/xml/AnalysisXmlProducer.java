package com.torneno.ix.xml;

import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.process.xmlconversion.ActivityClassConverter;
import com.torneno.services.ServiceContext;

/**
 * The main reason this is different from an {@link XmlProducer} is that it sets
 * a flag making it possible to 'sanity check' data type references in an ActivityClass.
 */
public final class AnalysisXmlProducer<U, H extends Haul<I, U>, I> extends XmlProducer<U, H, I> {
  private final XmlImportDriver driver;
  private final Type<H, I, U> type;

  public AnalysisXmlProducer(Type<H, I, U> type, XmlImportDriver driver, ServiceContext sc) {
    super(type, driver, sc);
    this.driver = driver;
    this.type = type;
  }

  @Override
  protected H unmarshall(U uuid) throws Exception {
    try {
      // This is a bit of a hack, but by setting this value (which is thread local) we get to 'parameterized' that actually happens deep
      // within the bowels of some other code without having to hand-roll a ton of other sections of the ecosystem.  This gets cleared
      // at the end of this upload operation (even if an exception is thrown).
      if ("processModel".equals(type.getKey())) {
        ActivityClassConverter.DRY_RUN_DATATYPE_IMPORT_BINDING.set(this.driver.get(Type.DATATYPE));
      }
      return super.unmarshall(uuid);
    } finally {
      ActivityClassConverter.DRY_RUN_DATATYPE_IMPORT_BINDING.remove();
    }

  }
}
