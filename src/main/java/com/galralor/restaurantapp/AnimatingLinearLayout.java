package com.galralor.restaurantapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Banner that slides in from the top edge when shown and slides back out when hidden. Calls that
 * ask for the state the banner is already heading to do nothing, so callers may repeat them on
 * every connectivity update.
 */
public class AnimatingLinearLayout extends LinearLayout
{
    /**
     * Holds the state the banner is heading to, not its visibility. During a hide animation this
     * is already false while the view is still VISIBLE.
     */
    private boolean mShown;

    public AnimatingLinearLayout(Context context)
    {
        this(context, null);
    }

    public AnimatingLinearLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AnimatingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // The layout decides the starting state; GONE and INVISIBLE both count as hidden.
        mShown = getVisibility() == VISIBLE;
    }

    public void show(boolean animate)
    {
        if (mShown)
        {
            return;
        }
        mShown = true;
        // Stops a running hide. A cancelled animation does not run its end action, so GONE is not
        // applied after this show.
        animate().cancel();
        setVisibility(VISIBLE);
        if (animate)
        {
            // Before the first layout the height is 0, so the banner then just appears in place.
            setTranslationY(-getHeight());
            animate().translationY(0);
        }
        else
        {
            // Clears any offset left by a hide that was cancelled midway.
            setTranslationY(0);
        }
    }

    public void hide(boolean animate)
    {
        if (!mShown)
        {
            return;
        }
        mShown = false;
        animate().cancel();
        if (animate)
        {
            // GONE is set only at the end, so a show() in between cancels it and keeps the banner.
            animate().translationY(-getHeight()).withEndAction(() -> setVisibility(GONE));
        }
        else
        {
            setVisibility(GONE);
        }
    }
}
