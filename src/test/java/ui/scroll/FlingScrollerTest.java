/*
 * A Robolectric test that runs one vertical fling on a FlingScroller by moving the clock forward.
 * It checks that the fling starts unfinished with a final Y inside 0 to 500. Fifty milliseconds
 * in, the current Y must lie strictly between 0 and that final Y. Once the whole duration has
 * passed, the scroller must sit exactly on the final Y and report itself finished.
 */
package ui.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlingScrollerTest {

	@Test
	public void flingMovesWithinItsBoundsAndSettles() {
		FlingScroller scroller = new FlingScroller(RuntimeEnvironment.getApplication());
		scroller.fling(0, 0, 0, 4000, 0, 0, 0, 500);
		assertFalse(scroller.isFinished());
		assertTrue(scroller.getFinalY() > 0 && scroller.getFinalY() <= 500);

		// The test relies on this to move the clock the scroller reads 50 ms ahead, so the next
		// computeScrollOffset finds the fling part-way through rather than at its start.
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 50);
		assertTrue(scroller.computeScrollOffset());
		int midway = scroller.getCurrY();
		assertTrue(midway > 0 && midway < scroller.getFinalY());

		// Moving ahead by the full duration from the current uptime goes past the fling's end,
		// since 50 ms have already elapsed, so the scroller must clamp to its final position.
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + scroller.getDuration());
		// The result is not asserted because the call that reaches the end may still report true.
		// Only its effect on getCurrY and isFinished is checked.
		scroller.computeScrollOffset();
		assertEquals(scroller.getFinalY(), scroller.getCurrY());
		assertTrue(scroller.isFinished());
		// After the fling has finished, a further call must report that nothing moved.
		assertFalse(scroller.computeScrollOffset());
	}
}
