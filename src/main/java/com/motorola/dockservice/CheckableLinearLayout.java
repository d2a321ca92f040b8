/*
 * A LinearLayout made Checkable by forwarding setChecked, isChecked, toggle and the visual-state
 * setup to a CheckableLayout helper it owns. The helper is bound to this view only in
 * onFinishInflate. Checked-state changes made before that still update the stored state, but they
 * find no layout and skip the background swap.
 */
package com.motorola.dockservice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private final CheckableLayout mCheckableLayout;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mCheckableLayout = new CheckableLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mCheckableLayout.initLayout(this);
    }

    /**
     * @see CheckableLayout#setSelectedState(boolean, View, boolean, Drawable)
     */
    public void setSelectedState(boolean useCheckableWidget, View checkableWidget, boolean useHighlightBackground, Drawable highlightBackground) {
        mCheckableLayout.setSelectedState(useCheckableWidget, checkableWidget, useHighlightBackground, highlightBackground);
    }
    
    /**
     * @see CheckableLayout#setChecked(boolean)
     */
    @Override
    public void setChecked(boolean checked) {
        mCheckableLayout.setChecked(checked);
    }

    /**
     * @see CheckableLayout#isChecked()
     */
    @Override
    public boolean isChecked() {
        return mCheckableLayout.isChecked();
    }

    /**
     * @see CheckableLayout#toggle()
     */
    @Override
    public void toggle() {
        // The helper's toggle calls setChecked on the view it was bound to, which is this
        // Checkable view. That call comes back through setChecked above with the inverted state.
        mCheckableLayout.toggle();
    }
}
