/*
 * Simple XML converter that reads a string from a node's "url" attribute and writes it back to
 * that attribute. When the attribute is absent, it reads the node's own text instead.
 */
package com.valralor.mobitrip.commons.utils;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class UrlStringConverter implements Converter<String> {

    // Methods ----------------------------------------------------------------
    @Override
    public String read(InputNode node) {

        String value = null;

        try {

            InputNode urlNode = node.getAttribute("url");
            // For example, <a url="x"/> gives "x" and <a>y</a> gives "y".
            value = urlNode != null ? urlNode.getValue() : node.getValue();

        }
        catch (Exception e) {
            // ignored, null is returned
        }

        return value;
    }


    @Override
    public void write(OutputNode node, String url) {

        // A null string writes nothing, so the node has neither the attribute nor text from this
        // converter.
        if (url != null) {
            node.setAttribute("url", url);
        }
    }
}
