package com.zenleno.feen.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A vertical panel that opens and closes: its first child is the handle, its second the content.
 * It starts closed (content gone). A click on the handle opens or closes it and tells the
 * listener; setOpen changes it without telling anyone.
 */
public class Panel extends LinearLayout {
    private static final long ANIMATION_MS = 250;

    public interface OnPanelListener {
        void onPanelClosed(Panel panel);

        void onPanelOpened(Panel panel);
    }

    private View handle;
    private View content;
    private boolean open = false;
    private OnPanelListener onPanelListener;

    public Panel(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = getChildAt(0);
        content = getChildAt(1);
        if (content != null)
            content.setVisibility(GONE);
        open = false;
        if (handle != null) {
            handle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean opening = !open;
                    setOpen(opening, true);
                    if (onPanelListener != null) {
                        if (opening)
                            onPanelListener.onPanelOpened(Panel.this);
                        else
                            onPanelListener.onPanelClosed(Panel.this);
                    }
                }
            });
        }
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Shows (open) or hides the content, sliding and fading it when animate is set. The listener
     * is not called.
     */
    public void setOpen(boolean open, boolean animate) {
        boolean changed = this.open != open;
        this.open = open;
        if (content == null)
            return;
        content.clearAnimation();
        content.setVisibility(open ? VISIBLE : GONE);
        if (animate && changed)
            content.startAnimation(createAnimation(open));
    }

    public void setOnPanelListener(OnPanelListener onPanelListener) {
        this.onPanelListener = onPanelListener;
    }

    /**
     * Slides the content in from (or out to) the handle, fading it in (or out). A gone view is
     * still drawn while its animation runs, so the closing one is seen too.
     */
    private Animation createAnimation(boolean opening) {
        AnimationSet set = new AnimationSet(true);
        float from = opening ? -0.2f : 0f;
        float to = opening ? 0f : -0.2f;
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to));
        set.addAnimation(new AlphaAnimation(opening ? 0f : 1f, opening ? 1f : 0f));
        set.setDuration(ANIMATION_MS);
        return set;
    }
}
