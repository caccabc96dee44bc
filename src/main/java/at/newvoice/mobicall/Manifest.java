/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package at.newvoice.mobicall;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="at.newvoice.mobicall.permission.C2D_MESSAGE";
    }
}
