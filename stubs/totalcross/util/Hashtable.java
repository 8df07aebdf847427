/*
 * Stand-in for the TotalCross SDK class totalcross.util.Hashtable, which no registry here serves.
 * It hands on to the JDK's Hashtable.
 */
package totalcross.util;

public class Hashtable extends java.util.Hashtable<Object, Object> {

    public Hashtable(int initialCapacity) {
        super(initialCapacity);
    }
}
