/*
 * Caches a row view and its children for list adapters. get either inflates a new row or recovers
 * the holder stored in the reused row's tag, and getView looks up each child id only once.
 */
package com.qualemex.app.wsgs.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 列表行的 ViewHolder，保存在行视图的 tag 中，并缓存按 id 找到的子视图。
 */
public class BaseViewHolder {
    private final View mConvertView;
    private final SparseArray<View> mViews = new SparseArray<View>();

    private BaseViewHolder(Context context, ViewGroup parent, int layoutId) {
        // With attachToRoot false, the parent is used only for layout params; the list adds the
        // row itself.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    /**
     * convertView 为 null 时按 layoutId 新建一行，否则复用其 tag 中的 holder；position 未使用。
     */
    public static BaseViewHolder get(Context context, View convertView, ViewGroup parent,
                                     int layoutId, int position) {
        if (convertView == null) {
            return new BaseViewHolder(context, parent, layoutId);
        }
        // layoutId is ignored here, so a reused row keeps its first layout. A convertView not made
        // by this class fails the cast.
        return (BaseViewHolder) convertView.getTag();
    }

    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    public View getConvertView() {
        return mConvertView;
    }
}
