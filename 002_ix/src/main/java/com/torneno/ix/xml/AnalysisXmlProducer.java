package com.torneno.ix.xml;

import com.torneno.ix.Haul;
import com.torneno.ix.Type;
import com.torneno.process.xmlconversion.ActivityClassConverter;
import com.torneno.services.ServiceContext;

/**
 * just like a regular producer, but unmarshalling process models needs the DatatypeImportBindings. So we have to jump through a few more hoops.
 */
public final class AnalysisXmlProducer<U, H extends Haul<I, U>, I>
    extends XmlProducer<U, H, I> {

  private final XmlImportDriver driver;
  private final Type<H, I, U> type;

  public AnalysisXmlProducer(final Type<H, I, U> type, final XmlImportDriver driver, final ServiceContext sc) {
    super(type, driver, sc);
    this.driver = driver;
    this.type = type;
  }

  @Override
  protected H unmarshall(final U uuid) throws Exception {
    try {

      if ("processModel".equals(type.getKey())) {
        ActivityClassConverter.DRY_RUN_DATATYPE_IMPORT_BINDING.set(driver.get(Type.DATATYPE));
        ActivityClassConverter.DRY_RUN_PM_UUID.set((String) uuid);
      }
      return super.unmarshall(uuid);
    } finally {
      ActivityClassConverter.DRY_RUN_DATATYPE_IMPORT_BINDING.remove();
      ActivityClassConverter.DRY_RUN_PM_UUID.remove();
    }
  }

}
