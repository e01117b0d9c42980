// Shaded name of Jetty's TopologicalSort: hands on to org.eclipse.jetty.util.TopologicalSort.
package com.daltetra.dss.shadelib.org.eclipse.jetty.util;

public class TopologicalSort<T> extends org.eclipse.jetty.util.TopologicalSort<T> {
}
