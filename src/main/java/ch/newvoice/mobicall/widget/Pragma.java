/*
 * Holds one compile-time switch, ENABLE_VERBOSE, which is turned on.
 */
package ch.newvoice.mobicall.widget;

public class Pragma
{
    public static final boolean ENABLE_VERBOSE = true;
}
