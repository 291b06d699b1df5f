/* Stand-in for the server platform (not part of ix): the K engine's converter of a map of uuid arrays passed to a hybrid
 * service. Only named in @ConvertWith; the stand-in services are called in-process, so nothing is converted. */
package com.torneno.kougar.mapper.parameters;

public class UuidMapParameterConverter {
}
