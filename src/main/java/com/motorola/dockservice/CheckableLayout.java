package com.motorola.dockservice;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

public class CheckableLayout {
    private ViewGroup mLayout;

    private boolean mUseCheckableWidget;
    private Checkable mCheckableWidget;

    private boolean mUseHighlightBackground;
    private Drawable mOrgBGDrawable;
    private Drawable mHighlightBackground;

    private boolean mChecked;

    public void initLayout(ViewGroup layout) {
        mLayout = layout;
        if (mLayout != null) {
            // Captured once so unchecking can restore it. Call this before any highlight is
            // applied, or the highlight becomes the saved original.
            mOrgBGDrawable = mLayout.getBackground();
        }
    }
    
    /**
     * This method should at least be called to specify which visual elements should show the checked state.
     * @param useCheckableWidget If true, specified 'checkableWidget' will be set to show the checked state.
     * @param checkableWidget The widget showing the checked state, used only if it is a Checkable.
     * @param useHighlightBackground If true, the layout background is swapped to 'highlightBackground' when checked.
     * @param highlightBackground The background shown while checked.
     */
    public void setSelectedState(boolean useCheckableWidget, View checkableWidget, boolean useHighlightBackground, Drawable highlightBackground) {
        mUseCheckableWidget = useCheckableWidget;
        // A non-Checkable view leaves any widget set by an earlier call in place.
        if (checkableWidget instanceof Checkable) {
            mCheckableWidget = (Checkable)checkableWidget;
        }
        
        mUseHighlightBackground = useHighlightBackground;
        mHighlightBackground = highlightBackground;
    }
    
    public void setChecked(boolean checked) {
        // Only a real change touches the views, so repeated calls with the same value do nothing.
        if (mChecked != checked) {
            mChecked = checked;

            // The widget takes precedence: when both flags are set, the background is never
            // swapped.
            if (mUseCheckableWidget) {
                if (mCheckableWidget != null) {
                    mCheckableWidget.setChecked(mChecked);
                }
            } else if (mUseHighlightBackground) {
                // With no highlight drawable, the background stays as it is in both states.
                if (mHighlightBackground != null && mLayout != null) {
                    mLayout.setBackgroundDrawable(mChecked ? mHighlightBackground : mOrgBGDrawable);
                }
            }
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void toggle() {
        // Goes through the layout's own setChecked so a Checkable subclass sees the change. A
        // non-Checkable layout is left unchanged.
        if (mLayout instanceof Checkable) {
            ((Checkable)mLayout).setChecked(!mChecked);
        }
    }
}
