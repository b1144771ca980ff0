/*
 * TimerTask whose every run calls StatSdk.flushEvents with the argument 10.
 */
package app.tracking;

import java.util.TimerTask;

final class ReportTimerTask extends TimerTask {
	@Override
	public void run() {
		StatSdk.flushEvents(10);
	}
}
