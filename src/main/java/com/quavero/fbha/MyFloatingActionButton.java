/*
 * Slides a small floating button out from a base button and back. A constructor finds the button
 * by id, sets its click handling and derives x and y rates from an angle or a slot position. The
 * first expand or hide calls initBase to build both animation sets from the buttons' current
 * sizes; doAction then shifts the button's right and bottom margins by the offset from
 * getFromPoint, adding on expand and subtracting on hide, and plays the matching animation. Expand
 * and hide should alternate so the margins return to where they started.
 */
package com.quavero.fbha;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quavero.fbha.enums.FabPosition;

/**
 * Handle display of a sub floating action button that animates out from a base button
 */
public class MyFloatingActionButton {
    /**
     * Slot count in the position formula: position p maps to the angle pi times (1 - (p - 1) / 4).
     */
    public int TOTAL = 4;
    private static final long DURATION = 200;
    public int radius;
    private FloatingActionButton mBaseFab;
    /**
     * Read once when the class is first loaded; if sDensity is still 0 then, every rate and offset
     * here is 0.
     */
    private static final float RATE = IOUtils.sDensity;
    private int xCenter;
    public int yCenter;
    private FloatingActionButton mFab;

    private FabPosition mPosition = FabPosition.CENTER_VERTICAL_END;
    private double mXRate, mYRate;
    private AnimationSet mShowAnimation, mHideAnimation;

    private boolean mAvailable;
    private Activity activity;

    public MyFloatingActionButton(Activity activity, int fabId, float angle, View.OnClickListener listener, FloatingActionButton fab) {
        super();
        // Angle in quarter turns: angle 0 gives x rate RATE and y rate 0, angle 1 gives x rate
        // about 0 and y rate RATE.
        mXRate = RATE * Math.cos(Math.PI * angle / 2);
        mYRate = RATE * Math.sin(Math.PI * angle / 2);
        this.mBaseFab = fab;
        // A button built at an angle is available: init installs the given listener, and expand
        // and hide build their animations with this activity.
        this.activity = activity;
        mAvailable = true;
        init(activity, fabId, listener);
    }

    public MyFloatingActionButton(Activity activity, int fabId, View.OnClickListener listener, float position, boolean available, FloatingActionButton fab) {
        super();
        mAvailable = available;
        mBaseFab = fab;
        this.activity = activity;
        init(activity, fabId, listener);

        int gravity = 0;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mFab.getLayoutParams();
        CoordinatorLayout.LayoutParams lpBase = (CoordinatorLayout.LayoutParams) mBaseFab.getLayoutParams();

        // mPosition still holds its default here, so the centre-vertical case applies. With TOTAL
        // 4, position 1 gives angle pi: x rate about 0, y rate -RATE; position 3 gives angle pi/2:
        // x rate RATE, y rate about 0.
        switch (mPosition) {
            case CENTER_VERTICAL_START:
            case CENTER_VERTICAL_END:
                mXRate = Math.abs(RATE * Math.sin(Math.PI * (1 - (position - 1) / TOTAL)));
                mYRate = RATE * Math.cos(Math.PI * (1 - (position - 1) / TOTAL));

                gravity = (mPosition == FabPosition.CENTER_VERTICAL_START ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL;
                break;
            case BOTTOM_END:
                mXRate = 0;
                mYRate = position;
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
        lp.gravity = lpBase.gravity = gravity;

        mFab.setLayoutParams(lp);
        mBaseFab.setLayoutParams(lpBase);
    }

    private void init(final Activity activity, int fabId, View.OnClickListener listener) {
        mFab = (FloatingActionButton) activity.findViewById(fabId);
        // An unavailable button only shows a toast when tapped and takes a fixed tint; a failure
        // to set the tint is only printed.
        if (mAvailable) {
            mFab.setOnClickListener(listener);
        } else {
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Toast.makeText(activity, R.string.implementing, Toast.LENGTH_SHORT).show();
                }
            });
            try {
                mFab.setBackgroundTintList(ColorStateList.valueOf(0xFFCCCCCC));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initBase(Activity activity) {
        CoordinatorLayout.LayoutParams lpBase = (CoordinatorLayout.LayoutParams) mBaseFab.getLayoutParams();

        // Distance between the centres of touching buttons: widths 40 and 56 give 20 + 28 = 48.
        // Widths are 0 before layout, so this should first run once both buttons are measured.
        radius = mFab.getWidth() / 2 + mBaseFab.getWidth() / 2;
        yCenter = lpBase.bottomMargin;

        switch (mPosition) {
            case CENTER_VERTICAL_START:
                xCenter = lpBase.leftMargin;
                break;
            case CENTER_VERTICAL_END:
                xCenter = lpBase.rightMargin;
                break;
            case TOP_CENTER:
                break;
            case BOTTOM_END:
                break;
        }

        mShowAnimation = new AnimationSet(true);

        Point from = getFromPoint();
        // Show starts offset by the from point and slides to 0, since doAction has already moved
        // the margins to the new place; fill-after keeps the end state.
        TranslateAnimation showSlide = new TranslateAnimation(from.x, 0, from.y, 0);
        showSlide.setDuration(DURATION);
        showSlide.setInterpolator(activity, android.R.anim.linear_interpolator);
        mShowAnimation.addAnimation(showSlide);

        AlphaAnimation showFade = new AlphaAnimation(0, 1);
        showFade.setDuration(DURATION);
        showFade.setInterpolator(activity, android.R.anim.accelerate_interpolator);
        mShowAnimation.setFillAfter(true);
        mShowAnimation.addAnimation(showFade);

        mHideAnimation = new AnimationSet(true);
        // Hide uses the negated offset because doAction subtracts it from the margins, so the
        // button appears to start from its shown place.
        TranslateAnimation hideSlide = new TranslateAnimation(from.x * -1, 0, from.y * -1, 0);
        hideSlide.setDuration(DURATION);
        hideSlide.setInterpolator(activity, android.R.anim.linear_interpolator);
        mHideAnimation.addAnimation(hideSlide);

        AlphaAnimation hideFade = new AlphaAnimation(1, 0);
        hideFade.setDuration(DURATION);
        hideFade.setInterpolator(activity, android.R.anim.accelerate_interpolator);
        mHideAnimation.setFillAfter(true);
        mHideAnimation.addAnimation(hideFade);
    }

    private Point getFromPoint() {
        int x = 0, y = 0;
        CoordinatorLayout.LayoutParams lpBase = (CoordinatorLayout.LayoutParams) mBaseFab.getLayoutParams();

        switch (mPosition) {
            case CENTER_VERTICAL_START:
                x = (int) (lpBase.rightMargin + mXRate * radius);
                y = (int) (lpBase.bottomMargin + mYRate * radius);
                break;
            case CENTER_VERTICAL_END:
                x = (int) (mXRate * radius);
                y = (int) (mYRate * radius);
                break;
            case TOP_CENTER:
                break;
            case BOTTOM_END:
                x = (int) (lpBase.rightMargin + mXRate * mBaseFab.getWidth());
                y = (int) (lpBase.bottomMargin + mYRate * mBaseFab.getHeight());

                break;
        }
        return new Point(x, y);
    }

    public void setImageResource(int resource) {
        mFab.setImageResource(resource);
    }

    public void expand() {
        doAction(mShowAnimation, true);
    }

    public void hide() {
        doAction(mHideAnimation, false);
    }

    private void doAction(AnimationSet animation, boolean isShow) {
        // Only a null set triggers building; initBase makes both sets, so the first call of either
        // kind prepares the other too.
        if (animation == null) {
            initBase(activity);
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mFab.getLayoutParams();

        // The offset is recomputed each call from the current rates and radius; with x rate 2, y
        // rate 0 and radius 48, expand adds 96 to rightMargin and hide takes 96 off.
        Point to = getFromPoint();
        int dir = isShow ? 1 : -1;
        lp.rightMargin += to.x * dir;
        lp.bottomMargin += to.y * dir;

        mFab.setLayoutParams(lp);
        if (isShow) mFab.setVisibility(View.VISIBLE);
        mFab.startAnimation(isShow ? mShowAnimation : mHideAnimation);

        // A hidden button stays in the layout at alpha 0 under fill-after, so it is made
        // unclickable until shown again.
        mFab.setClickable(isShow);
    }
}
