/*
 * Touch interceptor for a RecyclerView that calls a TapListener when a single tap lands on empty
 * space rather than on a child view. A GestureDetector recognises the tap, and the event that
 * completes it is consumed by returning true from onInterceptTouchEvent.
 */
package net.melsafen.jhub.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TapGestureListener implements RecyclerView.OnItemTouchListener {

    public interface TapListener {
        void onTap();
    }

    private GestureDetector detector;
    private TapListener listener;

    public TapGestureListener(Context context, final TapListener tapListener) {
        listener = tapListener;
        // Returning true from onSingleTapUp makes detector.onTouchEvent return true for the up
        // event that completes a single tap.
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // only taps on empty space, outside any child, are reported
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit, the detector only sees events that fall outside children,
        // so events over a child are never fed to it.
        if (childView == null && detector.onTouchEvent(e)) {
            listener.onTap();
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
