/*
 * Serves a list of fragments to a ViewPager, one page per element in list order; the list is held
 * by reference, not copied.
 */
package com.prilaren.album.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class MediaFragmentPagerAdapter extends FragmentPagerAdapter {

    // 让 ViewPager 支持子类自定义类型
    private List<? extends Fragment> mList;

    public MediaFragmentPagerAdapter(FragmentManager fm, List<? extends Fragment> data) {
        // Behavior 0 is FragmentPagerAdapter's BEHAVIOR_SET_USER_VISIBLE_HINT mode.
        super(fm, 0);
        mList = data;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        return mList.get(position);
    }
}
