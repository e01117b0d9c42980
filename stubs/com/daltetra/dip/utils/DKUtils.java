// Stand-in for the DIP platform's DKUtils: forceInit runs the static initialisation of a class now.
package com.daltetra.dip.utils;

public class DKUtils {
    public static <T> Class<T> forceInit(Class<T> clazz) {
        try {
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return clazz;
    }
}
