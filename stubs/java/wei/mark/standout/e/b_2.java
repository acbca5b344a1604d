// Stand-in for the floating-window library's window (wei.mark.standout, under the name the callers
// use): the frame that holds the service's view; a double tap calls the service's g().
package wei.mark.standout.e;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class b_2 extends FrameLayout {
    private final GestureDetector taps;

    public b_2(final wei.mark.standout.a service) {
        super(service);
        taps = new GestureDetector(service, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                service.g();
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        taps.onTouchEvent(ev);
        return false;
    }
}
