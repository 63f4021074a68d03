// Stand-in for the support library's FragmentStatePagerAdapter (shrunken name android.support.v4.b.v), written from
// its callers: each page is a fragment added to the pager through the activity's fragment manager.
package android.support.v4.b;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class v extends PagerAdapter {
    private final r manager;

    public v(r manager) {
        this.manager = manager;
    }

    /** getItem: the fragment for the page. */
    public abstract m a(int position);

    /** getCount. */
    public abstract int b();

    /** getPageTitle. */
    public CharSequence c(int position) {
        return null;
    }

    /** getItemPosition: -1 keeps the page, -2 (POSITION_NONE) has it rebuilt on c(). */
    public int a(Object object) {
        return POSITION_UNCHANGED;
    }

    /** notifyDataSetChanged. */
    public void c() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return b();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return c(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return a(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        m fragment = a(position);
        manager.manager.beginTransaction()
                .add(container.getId(), fragment.host)
                .commitNowAllowingStateLoss();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        manager.manager.beginTransaction()
                .remove(((m) object).host)
                .commitNowAllowingStateLoss();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((m) object).host.getView() == view;
    }
}
