/*
 * Stand-in for the vendor sidebar app's popup content layout: it keeps the views whose touches
 * it must leave to them.
 */
package com.zui.freeform.sidebar;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class PopupContentLayout extends FrameLayout {
    public final List<View> notInterceptViews = new ArrayList<>();

    public PopupContentLayout(Context context) {
        super(context);
    }

    public void addNotInterceptView(View view) {
        notInterceptViews.add(view);
    }
}
