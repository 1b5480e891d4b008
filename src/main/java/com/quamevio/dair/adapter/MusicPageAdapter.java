/*
 * Adapts a list of MusicView objects to a ViewPager. The pager keeps each rootView as its page
 * key, and isViewFromObject matches that key by identity.
 */
package com.quamevio.dair.adapter;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.quamevio.dair.activity.MusicView;

import java.util.List;

/**
 * One page per track: the page is the MusicView's root view, refreshed with its position each
 * time the pager creates it.
 */
public class MusicPageAdapter extends PagerAdapter {

    private List<MusicView> mMusicViewList;

    public MusicPageAdapter(List<MusicView> musicViewList) {
        mMusicViewList = musicViewList;
    }

    @Override
    public int getCount() {
        return mMusicViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.i("instantiateItem", "adapter------" + position);
        MusicView musicView = mMusicViewList.get(position);
        container.addView(musicView.rootView);
        // refresh runs after addView on every instantiation, so a page that comes back into range
        // is redrawn for its position.
        musicView.refresh(position);
        return musicView.rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the root view is removed; the MusicView stays in the list for reuse.
        container.removeView((View) object);
    }
}
