/*
 * Follows one touch at a time on a ListView. The press picks the row under the finger, a sideways
 * move past the touch slop slides that row, and release resets it and, if it went far enough,
 * reports its position through DismissCallbacks. The start x, row and swipe flag are kept between
 * events.
 */
package lv.bravinia.norgate.norgatebasic;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Lets a row of a ListView be swiped sideways out of the list. A row moves with the finger only
 * when canDismiss allows its position; let go past a third of the list's width, it is handed to
 * onDismiss, otherwise it goes back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private float downX;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private boolean swiping;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                // getChildAt takes an index among the visible children, so the adapter position is
                // offset by the first visible position; for example, position 12 with 10 first
                // visible is child 2.
                downView = downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)
                        ? listView.getChildAt(downPosition - listView.getFirstVisiblePosition()) : null;
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downView == null) {
                    return false;
                }
                float deltaX = event.getX() - downX;
                if (Math.abs(deltaX) > slop) {
                    swiping = true;
                    // Once the swipe has started, this keeps the ListView and its parents from
                    // taking the gesture, for example to scroll.
                    listView.requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel never dismisses. For a list 900 pixels wide, the finger must end more
                // than 300 pixels from where it went down, in either direction.
                boolean dismissed = downView != null && swiping && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getX() - downX) > listView.getWidth() / 3f;
                if (downView != null) {
                    // The row is put back before onDismiss runs, so the callback finds the row
                    // view at its normal place.
                    downView.setTranslationX(0);
                }
                if (dismissed) {
                    callbacks.onDismiss(listView, new int[]{downPosition});
                }
                boolean consumed = swiping;
                downView = null;
                swiping = false;
                return consumed;
        }
        return false;
    }
}
