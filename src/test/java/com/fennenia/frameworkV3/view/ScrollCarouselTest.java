/*
 * Robolectric tests that drive the framework's scroll view, carousel, book-flip view and choice
 * list through their static helpers and synthetic touches, then check view state and the engine
 * calls recorded by EngineLog. The helpers share one clock: advance() runs the paused main looper
 * forward, so SystemClock.uptimeMillis, which drag() stamps on its events, moves with it. frames()
 * stands in for drawing by calling computeScroll on each 16 ms step. Every test calls
 * Running.start() first and Running.idle() before gestures, so that layout and posted work are
 * done. Carousel and book moves are awaited by polling a flag for up to 300 short real sleeps.
 */
package com.fennenia.frameworkV3.view;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.Running;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import engine.EngineLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScrollCarouselTest {

    static void advance(long ms) {
        // idleFor runs every main-looper task due within ms and moves the paused clock by that
        // amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The host draws no frames: each frame, the scroller moves on as a drawn frame would make it. */
    static void frames(View scroller, long ms) {
        // Steps of 16 ms, about one frame at 60 Hz; for ms = 2000 that is 125 calls, at t = 0, 16,
        // …, 1984.
        for (long t = 0; t < ms; t += 16) {
            advance(16);
            scroller.computeScroll();
        }
    }

    /** A finger drags across view from (x0, y) to (x1, y) in steps, then lifts. */
    static void drag(View view, int x0, int x1, int y) {
        // Every event of one gesture shares this down time, as MotionEvent expects of a single
        // touch sequence.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            advance(16);
            // Integer steps from x0 to x1; for 300 to 100 the moves land at 280, 260, …, 100, the
            // last one exactly at x1.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        // The finger rests 200 ms at x1 before the lift, so the lift is not timed right after a
        // move.
        advance(200);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y, 0));
    }

    /**
     * Builds a 400x300 scroll view centred at (200, 150), so it spans (0, 0) to (400, 300),
     * holding one content child whose centre at half its size puts its top-left at the origin. The
     * content size is set after the child is added.
     */
    static DDMScrollView scrollView(long handle, int contentWidth, int contentHeight) {
        DDMScrollView scroll = (DDMScrollView) ScrollViewHelper.Create(handle);
        ViewHelper.SetFrame(scroll, 400, 300, 200, 150);
        ViewGroupHelper.AddView(DDMActivity.sRootView, scroll);
        View content = ViewHelper.Create();
        ViewHelper.SetFrame(content, contentWidth, contentHeight, contentWidth / 2f, contentHeight / 2f);
        ViewGroupHelper.AddView(scroll, content);
        ScrollViewHelper.SetContentSize(scroll, contentWidth, contentHeight);
        return scroll;
    }

    @Test
    public void scrollViewDragReachesTheEngine() {
        Running.start();
        DDMScrollView scroll = scrollView(81, 1200, 300);
        // Content 1200 wide and 300 tall gets a horizontal scroller as the scroll view's first
        // child, and the content view is found inside that scroller.
        assertTrue(scroll.getChildAt(0) instanceof DDMHorizontalScrollView);
        assertTrue(((DDMScrollViewInterface) scroll.getChildAt(0)).getContent().getChildAt(0) != null);
        Running.idle();

        // A 200 px drag to the left across the middle of the view.
        drag(scroll, 300, 100, 150);
        advance(2000);
        // One gesture yields exactly one begin, one drag end and one end, with several scrolling
        // reports in between.
        assertEquals(1, EngineLog.calls("nativeScrollBegin").size());
        assertTrue(EngineLog.calls("nativeScrolling").size() > 1);
        assertEquals(1, EngineLog.calls("nativeScrollDragEnd").size());
        assertEquals(1, EngineLog.calls("nativeScrollEnd").size());
        int[] visible = ScrollViewHelper.GetVisibleRect(scroll);
        assertTrue(visible[0] > 100);
        // The last two entries stay 401 and 301 whatever the offset, as the ScrollToRect check in
        // a later test also shows.
        assertEquals(401, visible[2]);
        assertEquals(301, visible[3]);

        // With scrolling off, a drag moves nothing.
        ScrollViewHelper.SetScrollEnabled(scroll, false);
        drag(scroll, 300, 100, 150);
        advance(2000);
        assertEquals(visible[0], ScrollViewHelper.GetVisibleRect(scroll)[0]);
        // The begin count is still 1, so the disabled drag sent nothing to the engine.
        assertEquals(1, EngineLog.calls("nativeScrollBegin").size());

        ScrollViewHelper.DisableFocus(scroll);
        // Focus is turned off on the inner scroller, not on the outer view.
        assertFalse(scroll.getChildAt(0).isFocusable());
        ViewHelper.Destroy(scroll);
        // Destroy leaves the view with a nativeId of 0.
        assertEquals(0, scroll.nativeId);
    }

    @Test
    public void pagingSnapsToTheNextPage() {
        Running.start();
        DDMScrollView scroll = scrollView(82, 1200, 300);
        // With a 400 px viewport over 1200 px of content, the pages start at 0, 400 and 800.
        ScrollViewHelper.SetPagingEnabled(scroll, true);
        Running.idle();
        drag(scroll, 300, 50, 150);
        // A 250 px drag to the left settles on the page at 400; frames() drives the settling,
        // since no frames are drawn.
        frames(scroll.getChildAt(0), 2000);
        assertEquals(400, scroll.getChildAt(0).getScrollX());
        assertEquals(1, EngineLog.calls("nativeScrollEnd").size());
    }

    @Test
    public void scrollToRectWaitsForLayoutAndContentSizePicksTheAxis() {
        Running.start();
        DDMScrollView scroll = scrollView(83, 1200, 300);
        ScrollViewHelper.ScrollToRect(scroll, 300, 0, 10, 10, false);
        // Before layout the visible rect already reports the requested x of 300…
        assertArrayEquals(new int[]{300, 0, 401, 301}, ScrollViewHelper.GetVisibleRect(scroll));
        Running.idle();
        // …but the scroller's own offset reaches 300 only once layout has run.
        assertEquals(300, scroll.getChildAt(0).getScrollX());
        // x = 5000 lies past the end: the furthest offset is 1200 − 400 = 800. Because the last
        // argument is true, the move is driven here by frames() rather than taking effect at once
        // as the earlier call did.
        ScrollViewHelper.ScrollToRect(scroll, 5000, 0, 10, 10, true);
        frames(scroll.getChildAt(0), 2000);
        assertEquals(800, scroll.getChildAt(0).getScrollX());
        // Only this second move reported an end, for handle 83.
        assertEquals("[nativeScrollEnd(83)]", EngineLog.calls("nativeScrollEnd").toString());

        // Taller content turns the scroller vertical, keeping the same content.
        ScrollViewContainer content = ((DDMScrollViewInterface) scroll.getChildAt(0)).getContent();
        // 400x900 is taller than it is wide, so the horizontal scroller is swapped for a vertical
        // one.
        ScrollViewHelper.SetContentSize(scroll, 400, 900);
        assertTrue(scroll.getChildAt(0) instanceof DDMVerticalScrollView);
        // The same content container moves into the new scroller, and its layout height is set to
        // 900.
        assertEquals(content, ((DDMScrollViewInterface) scroll.getChildAt(0)).getContent());
        assertEquals(900, content.getLayoutParams().height);
        Running.idle();
        ScrollViewHelper.ScrollToRect(scroll, 0, 200, 10, 10, false);
        // The vertical range is 900 − 300 = 600, so y = 200 is reached exactly.
        assertEquals(200, scroll.getChildAt(0).getScrollY());

        // Content handed over whole gets the same kind of scroller.
        DDMScrollView whole = (DDMScrollView) ScrollViewHelper.Create(84);
        ViewHelper.SetFrame(whole, 400, 300, 200, 150);
        ViewGroupHelper.AddView(DDMActivity.sRootView, whole);
        View page = ViewHelper.Create();
        ViewHelper.SetFrame(page, 1200, 300, 600, 150);
        // Content given through SetContent, not added as a child; with the 1200x300 size it still
        // gets a horizontal scroller, as the test name says.
        ScrollViewHelper.SetContent(whole, page);
        ScrollViewHelper.SetContentSize(whole, 1200, 300);
        Running.idle();
        ScrollViewHelper.ScrollToRect(whole, 300, 0, 10, 10, false);
        assertEquals(300, whole.getChildAt(0).getScrollX());
        assertEquals(301, ScrollViewHelper.GetVisibleRect(whole)[0]);
    }

    /**
     * Every carousel is created with handle 91 and a 600x200 frame centred at (300, 100). It holds
     * five 100x100 items, and it is idled so that layout is done before the test uses it.
     */
    static CarouselView carousel(int type, boolean wraps) {
        CarouselView carousel = CarouselView.CreateInstance(91);
        ViewHelper.SetFrame(carousel, 600, 200, 300, 100);
        ViewGroupHelper.AddView(DDMActivity.sRootView, carousel);
        carousel.SetType(type);
        carousel.SetWraps(wraps);
        View[] items = new View[5];
        for (int i = 0; i < items.length; i++) {
            items[i] = ViewHelper.Create();
            ViewHelper.SetFrame(items[i], 100, 100, 50, 50);
        }
        carousel.SetViews(items);
        Running.idle();
        return carousel;
    }

    static void waitForIndex(CarouselView carousel, int index) throws InterruptedException {
        // Polls up to 300 times, about 3 s of real sleeps, until the index matches and the
        // carousel has stopped moving. It returns silently on timeout and leaves failure to the
        // caller's asserts.
        for (int i = 0; i < 300 && (carousel.GetCurrentIndex() != index || carousel.mBMoving); i++) {
            Thread.sleep(10);
            Running.idle();
        }
    }

    @Test
    public void carouselMovesBetweenItemsAndSelectsTheCurrentOne() throws Exception {
        Running.start();
        CarouselView carousel = carousel(CarouselView.CarouselTypeRotary, true);
        assertEquals(0, carousel.GetCurrentIndex());
        carousel.SetCurrentIndex(3);
        // This jump is itself logged: the change list checked below begins with index 3.
        assertEquals(3, carousel.GetCurrentIndex());
        carousel.SetSpacing(1.25f);
        // For these 100-wide items a spacing of 1.25 is held as 25.
        assertEquals(25, carousel.mSpacing);

        // Wrapping: from 3 to 0 is shorter forward, through 4.
        carousel.ScrollToIndex(0);
        waitForIndex(carousel, 0);
        assertEquals(0, carousel.GetCurrentIndex());
        // Going 3 → 4 → 0 takes two steps, against three going back through 2 and 1; each item
        // passed is reported in turn.
        assertEquals("[nativeCarouselIndexChanged(91, 3), nativeCarouselIndexChanged(91, 4), nativeCarouselIndexChanged(91, 0)]",
                EngineLog.calls("nativeCarouselIndexChanged").toString());

        // Scrolling to the current item goes nowhere and stops at once.
        carousel.ScrollToIndex(0);
        waitForIndex(carousel, 0);
        assertFalse(carousel.mBMoving);
        assertEquals(0, carousel.GetCurrentIndex());
        // The count is still 3, so the no-op move reported no index change.
        assertEquals(3, EngineLog.calls("nativeCarouselIndexChanged").size());

        // A drag by more than half an item to the left brings the next item.
        Running.idle();
        // Drags 100 px to the left, more than half of a 100-wide item.
        drag(carousel, 400, 300, 100);
        waitForIndex(carousel, 1);
        assertEquals(1, carousel.GetCurrentIndex());

        // A tap on the current item, in the middle.
        long now = SystemClock.uptimeMillis();
        // Down and up at the same time and place in the carousel's centre, where the current item
        // sits.
        carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 100, 0));
        assertEquals("[nativeCarouselItemSelected(91, 1)]", EngineLog.calls("nativeCarouselItemSelected").toString());

        // A touch beside the items while the carousel moves leaves the move going where it went.
        int changes = EngineLog.calls("nativeCarouselIndexChanged").size();
        // From 1 to 3 with wrapping, the path forward through 2 is shorter than backward through 0
        // and 4.
        carousel.ScrollToIndex(3);
        Thread.sleep(60);
        Running.idle();
        now = SystemClock.uptimeMillis();
        // The tap at (5, 5) is outside every item, and the move still runs 2 then 3.
        carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        waitForIndex(carousel, 3);
        List<EngineLog.Call> moved = EngineLog.calls("nativeCarouselIndexChanged");
        assertEquals("[nativeCarouselIndexChanged(91, 2), nativeCarouselIndexChanged(91, 3)]", moved.subList(changes, moved.size()).toString());
    }

    @Test
    public void carouselWithoutWrappingStopsAtItsEnds() throws Exception {
        Running.start();
        CarouselView carousel = carousel(CarouselView.CarouselTypeCoverFlow, false);
        // The integer division gives 33 for the cover-flow step with 100-wide items.
        assertEquals(100 / 3, carousel.mItemMove);
        // Without wrapping there is no neighbour before the first item or after the last; both
        // return −1.
        assertEquals(-1, carousel.getPrevious(0));
        assertEquals(-1, carousel.getNext(4));
        // Without wrapping, from 0 to 4 can only go forward.
        carousel.ScrollToIndex(4);
        waitForIndex(carousel, 4);
        assertEquals("[nativeCarouselIndexChanged(91, 4)]", Running.lastCalls(1));
        // Each logged index is above 0, so the move never wrapped back through 0.
        assertTrue(EngineLog.calls("nativeCarouselIndexChanged").stream().allMatch(c -> (int) c.args.get(1) > 0));
        CarouselView linear = carousel(CarouselView.CarouselTypeLinear, false);
        // A linear carousel steps 110 for the same items.
        assertEquals(110, linear.mItemMove);

        // Off the root's origin and at its first item: the item is centred in the carousel, and
        // every neighbour that fits shows on the right.
        ViewHelper.SetFrame(linear, 600, 200, 400, 100);
        Running.idle();
        // Item 0 is centred at local x 300; at 100 wide its left edge is 250.
        assertEquals(250, linear.mViews[0].getLeft());
        // Stepping 110 per item from 250, item 4's left edge would be at 690, beyond the 600-wide
        // carousel, and it is the one expected hidden.
        int[] shown = {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE};
        for (int i = 0; i < 5; i++)
            assertEquals(shown[i], linear.mViews[i].getVisibility());
        // At its last item nothing wraps round to the right.
        linear.SetCurrentIndex(4);
        Running.idle();
        // At the last item with no wrapping, item 0 does not reappear on the right.
        assertEquals(View.INVISIBLE, linear.mViews[0].getVisibility());
        assertEquals(View.VISIBLE, linear.mViews[1].getVisibility());
    }

    @Test
    public void bookFlipTurnsPages() throws Exception {
        Running.start();
        BookFlipView book = BookFlipView.CreateInstance();
        ViewHelper.SetFrame(book, 400, 200, 200, 100);
        ViewGroupHelper.AddView(DDMActivity.sRootView, book);
        // Two image paths produce four bitmaps, the first 20 px wide.
        book.SetImages(new String[]{"images/pages.png", "images/mask.png"});
        assertEquals(4, book.mBmps.length);
        assertEquals(20, book.mBmps[0].getWidth());
        Running.idle();

        // A drag to the left from the right half turns to the next spread.
        drag(book, 350, 250, 100);
        // Waits up to about 3 s of real time for the turn's timer to clear.
        for (int i = 0; i < 300 && book.timer != null; i++)
            Thread.sleep(10);
        assertEquals(1, book.mCurIndex);
        assertEquals(0, book.mAngle);

        // Half a turn swings back to the same spread.
        book.HalfFlipCurrentPage();
        // First waits for the half turn to start, shown by the angle leaving 0 and going negative,
        // then waits for the timer to end.
        for (int i = 0; i < 300 && book.mAngle == 0; i++)
            Thread.sleep(5);
        assertTrue(book.mAngle < 0);
        for (int i = 0; i < 300 && book.timer != null; i++)
            Thread.sleep(10);
        assertEquals(1, book.mCurIndex);
        assertEquals(0, book.mAngle);

        // A drag to the right from the right half cannot turn back: the page springs flat.
        drag(book, 250, 350, 100);
        for (int i = 0; i < 300 && book.timer != null; i++)
            Thread.sleep(10);
        assertNull(book.timer);
        assertEquals(1, book.mCurIndex);
        assertEquals(0, book.mAngle);
    }

    @Test
    public void choiceList() {
        Running.start();
        ArrayListView list = ArrayListView.CreateInstance(new String[]{"Red", "Green", "Blue"}, 95);
        ViewHelper.SetFrame(list, 200, 300, 100, 150);
        ViewGroupHelper.AddView(DDMActivity.sRootView, list);
        Running.idle();
        assertEquals(3, list.getChildCount());
        android.widget.TextView row = list.getChildAt(1).findViewById(com.fennenia.frameworkV3.R.id.text1);
        assertEquals("Green", row.getText().toString());
        // With nothing chosen, the selected index is −1.
        assertEquals(-1, list.GetSelectedIndex());

        // A row click is reported as nativeSelectedItem(95) and tints that row's text.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Running.idle();
        assertEquals(2, list.GetSelectedIndex());
        assertEquals("[nativeSelectedItem(95)]", EngineLog.calls("nativeSelectedItem").toString());
        android.widget.TextView chosen = list.getChildAt(2).findViewById(com.fennenia.frameworkV3.R.id.text1);
        assertEquals(android.graphics.Color.rgb(72, 160, 253), chosen.getCurrentTextColor());

        list.SetSelectedIndex(0);
        assertEquals(0, list.GetSelectedIndex());
        // Setting the selection from code reports nothing further: the count stays 1.
        assertEquals(1, EngineLog.calls("nativeSelectedItem").size());
    }
}
