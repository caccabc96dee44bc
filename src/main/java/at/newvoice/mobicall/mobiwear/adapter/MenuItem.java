package at.newvoice.mobicall.mobiwear.adapter;

/**
 * This class holds all the data needed for the views to be shown in each item of the list.
 */
public class MenuItem {
    public String title;
    public int iconRes;

    /**
     * Note the argument order: icon resource first, then title.
     */
    public MenuItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }
}
