// Shaded name of commons-lang3's StringUtils: hands on to org.apache.commons.lang3.StringUtils.
package com.daltetra.dss.shadelib.org.apache.commons.lang3;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
