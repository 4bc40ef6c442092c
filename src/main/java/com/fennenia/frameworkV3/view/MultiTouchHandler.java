/*
 * Turns Android touch events into begin, move, cancel and end calls on a listener, one per pointer
 * id, with integer coordinates. Pointer id 0 is always handled; other ids are handled only while
 * multi-touch is enabled, and ids of 6 and above are ignored. A pointer gets move, cancel and end
 * calls only if the listener accepted its begin by returning true. The x, y and touched arrays
 * keep each pointer's last position and state between events.
 */
package com.fennenia.frameworkV3.view;

import android.view.MotionEvent;

public class MultiTouchHandler {
    public interface MultiTouchListener {
        boolean OnTouchBegin(int id, int x, int y);

        void OnTouchMove(int id, int x, int y);

        void OnTouchCancel(int id, int x, int y);

        void OnTouchEnd(int id, int x, int y);
    }

    MultiTouchListener listener;

    public MultiTouchHandler(MultiTouchListener listener) {
        this.listener = listener;
    }

    boolean mMultiTouchEnabled = false;
    static final int MAX_TOUCH_POINTERS = 6;
    /**
     * Positions are stored already truncated to whole pixels, so the stored values are whole
     * numbers.
     */
    float[] x = new float[MAX_TOUCH_POINTERS * 5 / 3];
    float[] y = new float[MAX_TOUCH_POINTERS * 5 / 3];
    boolean[] touched = new boolean[MAX_TOUCH_POINTERS * 5 / 3];

    public void SetMultiTouchEnabled(boolean enabled) {
        mMultiTouchEnabled = enabled;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Example: an action of 0x0105 masks to 5, ACTION_POINTER_DOWN, with pointer index 1 in
        // bits 8 to 15.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // The id is looked up from the pointer index.
        int tIdx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // For ACTION_MOVE the index bits are 0, so this id only matters for down and up events;
        // the move and cancel branches read each pointer's id themselves.
        int tId = event.getPointerId(tIdx);
        switch (action) {
            case MotionEvent.ACTION_DOWN: // fall-thru
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (tId < MAX_TOUCH_POINTERS) {
                    if(tId == 0 || mMultiTouchEnabled) {
                        x[tId] = (int) event.getX(tIdx);
                        y[tId] = (int) event.getY(tIdx);
                        if (listener != null) {
                            // Only a true return marks the pointer as tracked; otherwise the rest
                            // of its gesture is ignored.
                            if (listener.OnTouchBegin(tId, (int) x[tId], (int) y[tId]))
                                touched[tId] = true;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int count = event.getPointerCount();
                // A move event carries every pointer still down, so each tracked one gets its own
                // move call.
                for (int i = 0; i < count; i++) {
                    tId = event.getPointerId(i);
                    if(tId < MAX_TOUCH_POINTERS) {
                        if((tId == 0 || mMultiTouchEnabled)) {
                            if(touched[tId]) {
                                x[tId] = (int) event.getX(i);
                                y[tId] = (int) event.getY(i);
                                if (listener != null) {
                                    listener.OnTouchMove(tId, (int) x[tId], (int) y[tId]);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                int count = event.getPointerCount();
                for (int i = 0; i < count; i++) {
                    tId = event.getPointerId(i);
                    if(tId < MAX_TOUCH_POINTERS) {
                        if((tId == 0 || mMultiTouchEnabled)) {
                            if(touched[tId]) {
                                touched[tId] = false;
                                if (listener != null) {
                                    // The coordinates reported are the last ones stored, not the
                                    // cancel event's own.
                                    listener.OnTouchCancel(tId, (int) x[tId], (int) y[tId]);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: // fall-thru
            case MotionEvent.ACTION_POINTER_UP: {
                if (tId < MAX_TOUCH_POINTERS) {
                    if((tId == 0 || mMultiTouchEnabled)) {
                        if(touched[tId]) {
                            touched[tId] = false;
                            x[tId] = (int) event.getX(tIdx);
                            y[tId] = (int) event.getY(tIdx);
                            if (listener != null) {
                                listener.OnTouchEnd(tId, (int) x[tId], (int) y[tId]);
                            }
                        }
                    }
                }
                break;
            }
        }
        // Returning true in every case keeps the rest of the gesture coming to this view.
        return true;
    }
}
