package com.x0.wallpapers;

/**
 * One category of the navigation menu, as the server lists it.
 */
public class MenuListItem {

    /**
     * The category id, which the drawer also uses as the id of the category's menu item.
     */
    private int mId;
    private String mTitle;
    private int mCount;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setCount(int count) {
        mCount = count;
    }
}
