/*
 * Shows a two-page ViewPager, with the collection list on page 0 and the download list on page 1,
 * under two title tabs. The selected tab's text is white and the other tab uses the hint colour.
 * Tapping a tab and swiping both change the page, so the colours are set in onClick and again in
 * onPageSelected to keep them in step. initView looks up the views, initData attaches the pager
 * adapter, and bindEvent wires the listeners.
 */
package com.quamevio.dair.ui.collect;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quamevio.dair.R;
import com.quamevio.dair.activity.BaseActivity;
import com.quamevio.dair.adapter.CommonFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class CollectActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager mViewPager;
    private TextView tv_collect;
    private TextView tv_download;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_collect);
        tv_collect = $(R.id.tv_title_collect);
        tv_download = $(R.id.tv_title_download);
        mViewPager = $(R.id.view_pager);
    }

    @Override
    protected void initData() {
        // The order of this list fixes the page indices: 0 is collect and 1 is download. onClick
        // and onPageSelected compare against exactly these numbers.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new CollectFragment());
        fragments.add(new DownloadFragment());
        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(adapter);

        // The pager opens on page 0, so only the collect tab is highlighted here. The download tab
        // keeps whatever colour its layout gives it.
        tv_collect.setTextColor(ContextCompat.getColor(this, R.color.white));
    }


    @Override
    protected void bindEvent() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_collect.setOnClickListener(this);
        tv_download.setOnClickListener(this);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Fires for swipes and also when setCurrentItem changes the page, so each colour
                // follows the page index. For example, position 1 makes collect the hint colour
                // and download white.
                tv_collect.setTextColor(ContextCompat.getColor(CollectActivity.this, position == 0 ? R.color.white : R.color.hint_text_color));
                tv_download.setTextColor(ContextCompat.getColor(CollectActivity.this, position == 1 ? R.color.white : R.color.hint_text_color));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_title_collect:
                // Tapping the tab of the page already shown does nothing. The colours are set here
                // directly as well as in onPageSelected.
                if (mViewPager.getCurrentItem() != 0) {
                    mViewPager.setCurrentItem(0);
                    tv_collect.setTextColor(ContextCompat.getColor(this, R.color.white));
                    tv_download.setTextColor(ContextCompat.getColor(this, R.color.hint_text_color));
                }
                break;
            case R.id.tv_title_download:
                if (mViewPager.getCurrentItem() != 1) {
                    mViewPager.setCurrentItem(1);
                    tv_collect.setTextColor(ContextCompat.getColor(this, R.color.hint_text_color));
                    tv_download.setTextColor(ContextCompat.getColor(this, R.color.white));
                }
                break;
        }
    }
}
