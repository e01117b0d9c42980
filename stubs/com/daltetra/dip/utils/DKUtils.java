// Stand-in for the DIP platform's DKUtils: forceInit runs the static initialisation of a class now (Guava's Reflection.initialize).
package com.daltetra.dip.utils;

import com.google.common.reflect.Reflection;

public class DKUtils {
    public static void forceInit(Class<?> clazz) {
        Reflection.initialize(clazz);
    }
}
