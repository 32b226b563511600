/* Stand-in for the Nutiteq map library (not served by any registry): file access for stored maps; the stand-in
 * only checks whether tile files exist, with java.io.File. */
package com.nutiteq.fs;

public class AndroidFileSystem {
}
