/*
 * Stand-in for the GlowPadBackport library's GlowPadView, which no registry here serves.
 * Only the members the app calls: a handle in the middle that is dragged by touch; let go past
 * the targets' ring, it triggers the nearest target (0 to the right, 1 to the left), else it is
 * released. Drawn as plain solid circles.
 */
package net.frakbot.glowpadbackport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GlowPadView extends View {

    public interface OnTriggerListener {
        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();
    }

    private static final long PING_MILLIS = 500;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTriggerListener listener;
    private boolean grabbed;
    private float handleX, handleY;
    private long pingEnd;

    public GlowPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        this.listener = listener;
    }

    /** Shows a brief pulse around the handle. */
    public void ping() {
        pingEnd = SystemClock.uptimeMillis() + PING_MILLIS;
        invalidate();
        postInvalidateDelayed(PING_MILLIS);
    }

    /** Puts the handle back in the middle. */
    public void reset(boolean animate) {
        grabbed = false;
        handleX = handleY = 0;
        invalidate();
    }

    private float ring() {
        return Math.min(getWidth(), getHeight()) * 0.4f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX() - getWidth() / 2f, y = event.getY() - getHeight() / 2f;
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (Math.hypot(x, y) > ring() / 4 || listener == null) {
                return false;
            }
            grabbed = true;
            listener.onGrabbed(this, 1);
            listener.onGrabbedStateChange(this, 1);
        } else if (grabbed && action == MotionEvent.ACTION_MOVE) {
            handleX = x;
            handleY = y;
        } else if (grabbed && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            reset(true);
            listener.onGrabbedStateChange(this, 0);
            if (action == MotionEvent.ACTION_UP && Math.hypot(x, y) >= ring()) {
                listener.onTrigger(this, x >= 0 ? 0 : 1);
            } else {
                listener.onReleased(this, 1);
            }
            listener.onFinishFinalAnimation();
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float cx = getWidth() / 2f, cy = getHeight() / 2f, r = ring() / 4;
        paint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
        canvas.drawCircle(cx + ring(), cy, r, paint);
        paint.setColor(Color.rgb(0xc6, 0x28, 0x28));
        canvas.drawCircle(cx - ring(), cy, r, paint);
        if (SystemClock.uptimeMillis() < pingEnd) {
            paint.setColor(Color.argb(0x60, 0x1e, 0x88, 0xe5));
            canvas.drawCircle(cx, cy, r * 2, paint);
        }
        paint.setColor(grabbed ? Color.rgb(0xff, 0xb3, 0x00) : Color.rgb(0x1e, 0x88, 0xe5));
        canvas.drawCircle(cx + handleX, cy + handleY, r, paint);
    }
}
