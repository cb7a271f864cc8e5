/*
 * Static helpers that read, write and remove strings and string sets in one private
 * SharedPreferences file named by IDENTIFY. Each call looks the file up by name through the given
 * Context. Each write uses commit(), which saves synchronously and blocks the caller until the
 * value is stored.
 */
package com.norviria.snul.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SpUtil {
    /**
     * File name shared by every method; changing it leaves values stored under the old name
     * unreachable.
     */
    private static String IDENTIFY = "com.sampledev";

    /**
     * 存储
     */
    public static void putString(String key, String value, Context context) {
        SharedPreferences.Editor sp = context.getSharedPreferences(IDENTIFY,
                Context.MODE_PRIVATE).edit();
        sp.putString(key, value);
        sp.commit();
    }

    /**
     * 获取
     */
    public static String getString(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences(IDENTIFY,
                Context.MODE_PRIVATE);
        // A missing key returns "", so callers can't tell it apart from a stored empty string.
        return sp.getString(key, "");
    }

    /**
     * 存储标签
     */
    public static void putSet(String key, Set<String> value, Context context) {
        SharedPreferences.Editor sp = context.getSharedPreferences(IDENTIFY,
                Context.MODE_PRIVATE).edit();
        sp.putStringSet(key, value);
        sp.commit();
    }

    /**
     * 获取标签
     */
    public static Set<String> getSet(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences(IDENTIFY,
                Context.MODE_PRIVATE);
        // A missing key returns a new empty set rather than null.
        return sp.getStringSet(key, new HashSet<String>());
    }

    /**
     * 删除
     */
    public static void removeData(String key, Context context) {
        SharedPreferences.Editor sp = context.getSharedPreferences(IDENTIFY,
                Context.MODE_PRIVATE).edit();
        sp.remove(key);
        sp.commit();
    }

}
