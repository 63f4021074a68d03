// Stand-in for the support library's PagerAdapter, written from its callers (ViewPager, FragmentStatePagerAdapter
// and the served PagerSlidingTabStrip, which reads getCount and getPageTitle).
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    private ViewPager pager;

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Creates the page for the position inside the pager; returns the key object for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page with the key object from the pager. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Whether the view is the page of the key object. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** The new position of the page, POSITION_UNCHANGED, or POSITION_NONE to have it rebuilt. */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }

    void setPager(ViewPager pager) {
        this.pager = pager;
    }
}
