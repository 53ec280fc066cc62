/*
 * Bottom navigation bar whose only change from the Material base class is raising the item limit
 * to six, one more than the base class allows, so the menu can hold an extra tab.
 */
package com.valvivan.job.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class CompanyBottomNavigationView extends BottomNavigationView {

    public CompanyBottomNavigationView(Context context) {
        super(context);
    }

    public CompanyBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompanyBottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getMaxItemCount() {
        return 6;
    }
}
