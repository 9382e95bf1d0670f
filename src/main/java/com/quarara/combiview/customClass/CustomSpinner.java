package com.quarara.combiview.customClass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that reports when its dropdown opens and closes. Closed is reported when the window
 * gets its focus back after the dropdown was opened.
 */
public class CustomSpinner extends Spinner
{
    public interface OnSpinnerEventsListener
    {
        void onSpinnerOpened(Spinner spinner);
        void onSpinnerClosed(Spinner spinner);
    }

    private OnSpinnerEventsListener mListener;
    private boolean mOpenInitiated = false;

    public CustomSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener l)
    {
        mListener = l;
    }

    @Override
    public boolean performClick()
    {
        mOpenInitiated = true;
        if (mListener != null)
            mListener.onSpinnerOpened(this);
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (mOpenInitiated && hasFocus)
        {
            mOpenInitiated = false;
            if (mListener != null)
                mListener.onSpinnerClosed(this);
        }
    }
}
