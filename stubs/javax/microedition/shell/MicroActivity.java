/*
 * Stand-in for the Android MIDlet runner's MicroActivity (a host class that no registry serves):
 * only the member that ResourceLoader reads. The runner sets gj to its asset reader.
 */
package javax.microedition.shell;

import FentaRel.getJar;

public class MicroActivity {
    public static getJar gj;
}
