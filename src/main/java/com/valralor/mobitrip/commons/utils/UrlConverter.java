/*
 * Simple XML converter that stores a URL in a node's "url" attribute and reads it back from there.
 */
package com.valralor.mobitrip.commons.utils;

import java.net.URL;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class UrlConverter implements Converter<URL> {

    // Methods ----------------------------------------------------------------
    @Override
    public URL read(InputNode node) {

        URL url = null;

        try {

            // A missing attribute or a malformed URL throws inside this block; the exception is
            // swallowed, so read returns null.
            String urlValue = node.getAttribute("url").getValue();
            url = new URL(urlValue);

        }
        catch (Exception e) {
            // ignored, null is returned
        }

        return url;

    }


    @Override
    public void write(OutputNode node, URL url) {

        // A null URL writes no attribute, which read later turns back into null.
        if (url != null) {
            node.setAttribute("url", url.toString());
        }
    }
}
