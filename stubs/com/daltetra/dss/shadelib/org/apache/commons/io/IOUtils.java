// Shaded name of commons-io's IOUtils: hands on to org.apache.commons.io.IOUtils.
package com.daltetra.dss.shadelib.org.apache.commons.io;

public class IOUtils extends org.apache.commons.io.IOUtils {
}
