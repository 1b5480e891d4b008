/*
 * Looks up resources by name and reads dimension values. The name lookups call getIdentifier in
 * the app's own package, and empty names fail fast with a RuntimeException.
 */
package com.quamevio.dair.utils;

import android.content.Context;
import android.support.annotation.DimenRes;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.util.TypedValue;

/**
 * 资源文件的Util类
 */
public class ResourceUtil {

    /**
     * 根据资源名称获取对应string.xml中的value
     *
     * @param name    res里面的id_name
     */
    public static String getString(Context context, String name) {
        // An unknown name gives id 0, so getString throws Resources.NotFoundException.
        int resId = getStringIdByName(context, name);
        return context.getResources().getString(resId);
    }


    /**
     * 根据资源文件名称获取对应文件字符串
     */
    public static String getStringByResName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            throw new RuntimeException("string name is empty");
        }

        int id = getStringIdByName(context, name);
        return context.getResources().getString(id);
    }

    /**
     * 根据资源名称获取对应string.xml的id
     */
    public static int getStringIdByName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            throw new RuntimeException("string name is empty");
        }

        // getIdentifier returns 0 when no resource of that type and name exists, so callers must
        // treat 0 as "not found".
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * 根据资源名称获取Drawable Id
     */
    public static int getDrawableIdByName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            throw new RuntimeException("string name is empty");
        }

        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * 根据color名称获取id
     */
    public static int getColorIdByName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            throw new RuntimeException("string name is empty");
        }

        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    /**
     * 获取dimens.xml文件中的值
     */
    public static int getDimensionPixelOffset(Context context, @DimenRes int id) {
        // Truncates the pixel value. For example, 10.6 px gives 10.
        return context.getResources().getDimensionPixelOffset(id);
    }

    /**
     * 获取dimens.xml文件中的值
     */
    public static int getDimenPixelSize(Context context, @DimenRes int id) {
        // Rounds the pixel value and keeps a non-zero size at least 1. For example, 10.6 px gives
        // 11.
        return context.getResources().getDimensionPixelSize(id);
    }

    /**
     * 获取dimens.xml文件中的值
     */
    public static float getDimension(Context context, @DimenRes int id) {
        return context.getResources().getDimension(id);
    }

    /**
     * 获取@dimension/number
     */
    public static int getDimensionNumber(Context context, @DimenRes int id) {
        // resolveRefs is true, so a dimension that points to another resource is followed to its
        // final value.
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(id, typedValue, true);
        // complexToFloat returns the number without converting it to pixels, and the cast
        // truncates. For example, 12.5dp gives 12.
        return (int) TypedValue.complexToFloat(typedValue.data);
    }

    /**
     * 根据id获取Resource Name
     */
    public static String getResourceName(Context context, @IdRes int resId) {
        // Returns a name of the form "package:type/entry". An unknown id throws
        // Resources.NotFoundException.
        return context.getResources().getResourceName(resId);
    }

}
