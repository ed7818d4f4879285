/*
 * Stand-in for the Android MIDlet runner's ContextHolder (a host class that no registry serves):
 * only the member that ResourceLoader calls. It returns the named resource of the running MIDlet,
 * read from the jar or class path that holds the MIDlet's classes.
 */
package javax.microedition.util;

import java.io.InputStream;

public class ContextHolder {
    public static InputStream getResourceAsStream(Class<?> resClass, String resName) {
        return ContextHolder.class.getResourceAsStream(resName);
    }
}
