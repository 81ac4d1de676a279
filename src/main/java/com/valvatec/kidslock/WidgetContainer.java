/*
 * A FrameLayout shown as its own system-alert overlay window, in either fixed or draggable mode.
 * It is built once with gravity, size and mode, then added and removed through show and hide,
 * which track attachment so repeated calls do nothing. Taps, outside touches and releases of the
 * Back or Menu key are forwarded to an optional IWidgetListener. In draggable mode, a finger that
 * moves more than 20 pixels repositions the window instead of counting as a tap.
 */
package com.valvatec.kidslock;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class WidgetContainer extends FrameLayout implements View.OnClickListener {

    /**
     * True while the view is added to the window manager; show and hide check it so that addView
     * and removeViewImmediate run at most once per state.
     */
    boolean attached = false;
    boolean fixed;
    /**
     * Full screen height in pixels, used to turn the raw touch y into the window's y offset while
     * dragging.
     */
    int screenHeight;

    /**
     * Raw screen coordinates of the finger-down point, or of the last point the window was moved
     * to once a drag has begun.
     */
    float downX, downY;
    boolean dragging = false;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    public IWidgetListener listener;

    public WidgetContainer(Context context, int gravity, int width, int height, boolean fixed) {
        super(context);
        this.fixed = fixed;
        // The fixed window is focusable. The draggable one is not focusable and not touch-modal,
        // so touches outside it reach the windows beneath, and it watches them as ACTION_OUTSIDE.
        int flags = fixed ? WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD : WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // Kept as a field because drags change its x and y and pass it back to updateViewLayout.
        layoutParams = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = gravity;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenHeight = Utils.getScreenSize(context).y;
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick();
        }
    }

    public void show() {
        if (!attached && windowManager != null) {
            try {
                windowManager.addView(this, layoutParams);
                attached = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void hide() {
        if (attached && windowManager != null) {
            try {
                // The flag is cleared before removal, so if removeViewImmediate throws, the view
                // still counts as detached and a later show will call addView again.
                attached = false;
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setWidgetListener(IWidgetListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                // Only the key release is passed on, and the listener's return value decides
                // whether the event is consumed here.
                if (event.getAction() == KeyEvent.ACTION_UP && listener != null && listener.onMenuPressed()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP && listener != null && listener.onBackPressed()) {
                    return true;
                }
                break;
            default:
                break;
        }
        // not consumed by the listener
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Outside touches go to the listener in both modes. For other touches, the fixed window
        // lets its children receive them, while the draggable one claims every touch so that
        // onTouchEvent sees the whole gesture.
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE && listener != null) {
            listener.onOutsideTouch();
            return true;
        } else if (fixed) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (fixed) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getAction();
        // A release counts as a tap only if no drag happened since the last ACTION_DOWN.
        if (action == MotionEvent.ACTION_UP) {
            if (!dragging && listener != null) {
                listener.onClick();
                return true;
            }
        } else if (action == MotionEvent.ACTION_OUTSIDE) {
            if (listener != null) {
                listener.onOutsideTouch();
                return true;
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = ev.getRawY();
            dragging = false;
            // Returning true on down keeps the following move and up events coming to this view.
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float dx = ev.getRawX() - downX;
            float dy = ev.getRawY() - downY;
            // start dragging once the finger moved more than 20px
            if (Math.abs(dx) > 20 || Math.abs(dy) > 20) {
                dragging = true;
                // The reference point resets after each move, so every later step must again
                // exceed 20px from the last position. The window is centred under the finger, with
                // y measured from the screen's bottom edge: with screenHeight 1920, a finger at y
                // 1500 and a height of 100, y = 420 - 50 = 370.
                downX = ev.getRawX();
                downY = ev.getRawY();
                layoutParams.x = ((int) downX) - getWidth() / 2;
                layoutParams.y = (screenHeight - ((int) downY)) - getHeight() / 2;
                windowManager.updateViewLayout(this, layoutParams);
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Callbacks from the overlay; onBackPressed and onMenuPressed return true to consume the key
     * release.
     */
    public interface IWidgetListener {
        void onClick();
        boolean onBackPressed();
        boolean onMenuPressed();
        void onOutsideTouch();
    }
}
