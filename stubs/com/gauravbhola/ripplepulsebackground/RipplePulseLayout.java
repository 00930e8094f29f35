/* Stand-in for RipplePulseLayout, which is not served here: a layout that draws a ring pulsing out from its centre, behind its children, once startRippleAnimation() is called. */
package com.gauravbhola.ripplepulsebackground;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RipplePulseLayout extends RelativeLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float pulse = -1;

    public RipplePulseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // Style, width and colour are fixed here and the XML attributes go unread, unlike the
        // library, where attributes set the ripple's colour, stroke and timing.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.rgb(0xE9, 0x1E, 0x63));
    }

    public void startRippleAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            pulse = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pulse >= 0) {
            paint.setAlpha((int) (255 * (1 - pulse)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, pulse * Math.min(getWidth(), getHeight()) / 2f, paint);
        }
    }
}
