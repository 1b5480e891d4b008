/*
 * Lets the user pick one of six rooms as the current location, then closes the screen. initView
 * fills the view fields, bindEvent sends clicks on all of them to onClick, and onClick handles the
 * six room images and the back image. A room tap saves that room's label through SPEngine, swaps
 * the button icons through refreshBtnIcon, reports a "Location" analytics event carrying the same
 * label under the key "location", and finishes the activity. The back image only finishes it and
 * saves nothing.
 */
package com.quamevio.dair.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class LocationActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rl_mainroom, rl_bedroom, rl_drawingroom, rl_kitroom, rl_offic, rl_other;
    /**
     * iv1 to iv6 are the room buttons, in the same order as indices 0 to 5 of refreshBtnIcon;
     * iv_back closes the screen without saving a location.
     */
    private ImageView iv1, iv2, iv3, iv4, iv5, iv6, iv_back;

    @Override
    protected void initView() {
        // The layout has to be set before the lookups below. Each id must name a view of its field's
        // type, or a ClassCastException follows.
        setContentView(R.layout.location_activity);
        rl_mainroom = $(R.id.rl_mainroom);
        rl_bedroom = $(R.id.rl_bedroom);
        rl_drawingroom = $(R.id.rl_drawingroom);
        rl_kitroom = $(R.id.rl_kitroom);
        rl_offic = $(R.id.rl_offic);
        rl_other = $(R.id.rl_other);
        iv1 = $(R.id.iv1);
        iv2 = $(R.id.iv2);
        iv3 = $(R.id.iv3);
        iv4 = $(R.id.iv4);
        iv5 = $(R.id.iv5);
        iv6 = $(R.id.iv6);
        iv_back = $(R.id.iv_back);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void bindEvent() {
        // initView must have run first, because a field that is still null throws a
        // NullPointerException here. One listener serves every view, and onClick tells the views
        // apart by their ids.
        rl_mainroom.setOnClickListener(this);
        rl_bedroom.setOnClickListener(this);
        rl_drawingroom.setOnClickListener(this);
        rl_kitroom.setOnClickListener(this);
        rl_offic.setOnClickListener(this);
        rl_other.setOnClickListener(this);
        iv1.setOnClickListener(this);
        iv2.setOnClickListener(this);
        iv3.setOnClickListener(this);
        iv4.setOnClickListener(this);
        iv5.setOnClickListener(this);
        iv6.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each room case runs the same four steps in the same order: save, redraw, report, close.
        // The saved label and the reported label are written out separately, so changing one room
        // means changing both strings.
        switch (v.getId()) {
            case R.id.iv1:
                SPEngine.getSPEngine().setCurrentLocation("主卧");
                refreshBtnIcon(0);
                // A raw map with a single entry, key "location" with the room label as value,
                // becomes the event's attributes.
                HashMap map = new HashMap();
                map.put("location", "主卧");
                MobclickAgent.onEvent(LocationActivity.this, "Location", map);
                // finish comes last so that the location is stored and the event is sent before
                // the screen closes; the icon change from refreshBtnIcon is only visible until
                // then.
                finish();
                break;
            case R.id.iv2:
                SPEngine.getSPEngine().setCurrentLocation("次卧");
                refreshBtnIcon(1);
                HashMap map2 = new HashMap();
                map2.put("location", "次卧");
                MobclickAgent.onEvent(LocationActivity.this, "Location", map2);
                finish();
                break;
            case R.id.iv3:
                SPEngine.getSPEngine().setCurrentLocation("客厅");
                refreshBtnIcon(2);
                HashMap map3 = new HashMap();
                map3.put("location", "客厅");
                MobclickAgent.onEvent(LocationActivity.this, "Location", map3);
                finish();
                break;
            case R.id.iv4:
                SPEngine.getSPEngine().setCurrentLocation("厨房");
                refreshBtnIcon(3);
                HashMap map4 = new HashMap();
                map4.put("location", "厨房");
                MobclickAgent.onEvent(LocationActivity.this, "Location", map4);
                finish();
                break;
            case R.id.iv5:
                SPEngine.getSPEngine().setCurrentLocation("办公");
                refreshBtnIcon(4);
                HashMap map5 = new HashMap();
                map5.put("location", "办公");
                MobclickAgent.onEvent(LocationActivity.this, "Location", map5);
                finish();
                break;
            case R.id.iv6:
                SPEngine.getSPEngine().setCurrentLocation("其他");
                refreshBtnIcon(5);
                HashMap map6 = new HashMap();
                map6.put("location", "其他");
                MobclickAgent.onEvent(LocationActivity.this, "Location", map6);
                finish();
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * For index p from 0 to 5, shows the p-suffixed icon on button iv(p+1) and the plain icon on
     * the other five. Every branch sets all six images, so the previous choice is always cleared.
     * For example, p = 3 puts kitchenp on iv4 and plain images everywhere else. A p outside 0 to 5
     * matches no case and leaves all icons unchanged.
     */
    private void refreshBtnIcon(int p) {
        switch (p) {
            case 0:
                iv1.setImageResource(R.mipmap.mainbedroomp);
                iv2.setImageResource(R.mipmap.bedroom);
                iv3.setImageResource(R.mipmap.drawingroom);
                iv4.setImageResource(R.mipmap.kitchen);
                iv5.setImageResource(R.mipmap.office);
                iv6.setImageResource(R.mipmap.other);
                break;
            case 1:
                iv1.setImageResource(R.mipmap.mainbedroom);
                iv2.setImageResource(R.mipmap.bedroomp);
                iv3.setImageResource(R.mipmap.drawingroom);
                iv4.setImageResource(R.mipmap.kitchen);
                iv5.setImageResource(R.mipmap.office);
                iv6.setImageResource(R.mipmap.other);
                break;
            case 2:
                iv1.setImageResource(R.mipmap.mainbedroom);
                iv2.setImageResource(R.mipmap.bedroom);
                iv3.setImageResource(R.mipmap.drawingroomp);
                iv4.setImageResource(R.mipmap.kitchen);
                iv5.setImageResource(R.mipmap.office);
                iv6.setImageResource(R.mipmap.other);
                break;
            case 3:
                iv1.setImageResource(R.mipmap.mainbedroom);
                iv2.setImageResource(R.mipmap.bedroom);
                iv3.setImageResource(R.mipmap.drawingroom);
                iv4.setImageResource(R.mipmap.kitchenp);
                iv5.setImageResource(R.mipmap.office);
                iv6.setImageResource(R.mipmap.other);
                break;
            case 4:
                iv1.setImageResource(R.mipmap.mainbedroom);
                iv2.setImageResource(R.mipmap.bedroom);
                iv3.setImageResource(R.mipmap.drawingroom);
                iv4.setImageResource(R.mipmap.kitchen);
                iv5.setImageResource(R.mipmap.officep);
                iv6.setImageResource(R.mipmap.other);
                break;
            case 5:
                iv1.setImageResource(R.mipmap.mainbedroom);
                iv2.setImageResource(R.mipmap.bedroom);
                iv3.setImageResource(R.mipmap.drawingroom);
                iv4.setImageResource(R.mipmap.kitchen);
                iv5.setImageResource(R.mipmap.office);
                iv6.setImageResource(R.mipmap.otherp);
                break;
        }
    }
}
