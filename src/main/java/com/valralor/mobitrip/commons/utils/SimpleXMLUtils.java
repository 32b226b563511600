/*
 * Lazily creates one shared Simple XML Persister, whose AnnotationStrategy lets @Convert
 * annotations on fields pick custom converters; later calls reuse it.
 */
package com.valralor.mobitrip.commons.utils;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

public class SimpleXMLUtils {

    private static Serializer serializer = null;


    public static Serializer getSerializer() {

        if (serializer == null) {

            serializer = new Persister(new AnnotationStrategy());
        }

        return serializer;
    }

}
