/*
 * Stand-in for the native player of the cn.nodemedia media SDK, which no registry here serves:
 * no network, decoding or rendering. It keeps the state it is given and reports to its delegate:
 * 1000 "URL bufferTime=MS" when play starts, 1004 "stopped" when it stops.
 */
package cn.nodemedia;

import android.content.Context;
import android.view.SurfaceView;

public class LivePlayer {
	public interface LivePlayerDelegate {
		void onEventCallback(int event, String msg);
	}

	private static LivePlayerDelegate delegate;
	private static SurfaceView view;
	private static int bufferTime;

	public static void init(Context context) {}

	public static void setDelegate(LivePlayerDelegate d) { delegate = d; }

	public static void setUIVIew(SurfaceView v) { view = v; }

	public static void setBufferTime(int ms) { bufferTime = ms; }

	public static void startPlay(String url, String pageUrl, String swfUrl)
	{
		report(1000, url + " bufferTime=" + bufferTime);
	}

	public static void stopPlay() { report(1004, "stopped"); }

	private static void report(int event, String msg)
	{
		if(delegate != null) delegate.onEventCallback(event, msg);
	}
}
