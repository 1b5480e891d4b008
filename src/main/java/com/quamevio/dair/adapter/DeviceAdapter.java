/*
 * Lists devices with an icon and a label. The label is a name stored in SPEngine under the device
 * address, or the device's own name when nothing is stored. Devices whose names mark them as "pro"
 * "ble" models read their label from a separate store and get their own icon.
 */
package com.quamevio.dair.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.entity.DeviceEntity;

import java.util.List;

public class DeviceAdapter extends BaseAdapter<DeviceEntity> {


    public DeviceAdapter(Context context, List<DeviceEntity> data) {
        super(context, data, R.layout.adapter_textview);
    }

    @Override
    public void initView(ViewHolder holder) {
        // Registers the two child views that setViewValue later looks up by id.
        holder.addView(R.id.tv_item);
        holder.addView(R.id.imageView);
    }

    @Override
    public void setViewValue(ViewHolder holder, int position) {
        DeviceEntity bean = getItem(position);
        String deviceName = bean.deviceName;
        // The match ignores case and needs both substrings, so "X Pro BLE" takes this branch but
        // "X Pro" does not. Empty or null names fall to the else branch.
        if (!TextUtils.isEmpty(deviceName) && deviceName.toLowerCase().contains("pro")&&deviceName.toLowerCase().contains("ble")){
            holder.getImageView(R.id.imageView).setImageResource(R.mipmap.icon_baijian);
            String musicValue = SPEngine.getSPEngine().getMusicValue(bean.deviceAddress);
            // A non-empty stored label wins; otherwise the raw device name is shown.
            if (!TextUtils.isEmpty(musicValue)){
                holder.getTextView(R.id.tv_item).setText(musicValue);
            }else {
                holder.getTextView(R.id.tv_item).setText(deviceName);
            }
        }else {
            holder.getImageView(R.id.imageView).setImageResource(R.mipmap.icon_air);

            // Other devices read their label from getValue instead of getMusicValue, keyed by the
            // same device address.
            String value = SPEngine.getSPEngine().getValue(bean.deviceAddress);
            if (!TextUtils.isEmpty(value)){
                holder.getTextView(R.id.tv_item).setText(value);
            }else {
                holder.getTextView(R.id.tv_item).setText(deviceName);
            }
        }



    }

}
