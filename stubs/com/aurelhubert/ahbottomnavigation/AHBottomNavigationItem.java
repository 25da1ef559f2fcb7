// Stand-in for AHBottomNavigation's item (com.aurelhubert.ahbottomnavigation), which no registry
// here serves: one tab of the bottom bar, a title and a drawable resource.
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {

    final String title;
    final int drawableRes;

    public AHBottomNavigationItem(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }
}
