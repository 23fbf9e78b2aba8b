/*
 * Stand-in for the native publisher of the cn.nodemedia media SDK, which no registry here serves:
 * no camera, encoding or network. It keeps the state it is given and reports to its delegate:
 * 2000 "URL audio=BPS video=WxH@FPS BPS" when publishing starts, 2004 "stopped" when it stops,
 * 2100 "camera=N" when the preview starts, 2101 "stopped" when it stops,
 * 2102 "camera=N" when the camera is switched.
 */
package cn.nodemedia;

import android.content.Context;
import android.view.SurfaceView;

public class LivePublisher {
	public interface LivePublishDelegate {
		void onEventCallback(int event, String msg);
	}

	private static LivePublishDelegate delegate;
	private static SurfaceView view;
	private static int audioBitrate, width, height, fps, videoBitrate, camera, orientation;
	private static boolean denoise, previewing, flashOn, micOn = true;

	public static void init(Context context) {}

	public static void setDelegate(LivePublishDelegate d) { delegate = d; }

	public static void setAudioParam(int bitrate, int profile) { audioBitrate = bitrate; }

	public static void setVideoParam(int w, int h, int f, int bitrate, int profile)
	{
		width = w; height = h; fps = f; videoBitrate = bitrate;
	}

	public static void setDenoiseEnable(boolean on) { denoise = on; }

	public static void setVideoOrientation(int o) { orientation = o; }

	public static void startPreview(SurfaceView v, int cam, int o)
	{
		view = v; camera = cam; previewing = true;
		report(2100, "camera=" + camera);
	}

	public static void stopPreview()
	{
		previewing = false;
		report(2101, "stopped");
	}

	public static void switchCamera()
	{
		camera = 1 - camera;
		report(2102, "camera=" + camera);
	}

	public static void startPublish(String url)
	{
		report(2000, url + " audio=" + audioBitrate + " video=" + width + "x" + height + "@" + fps + " " + videoBitrate);
	}

	public static void stopPublish() { report(2004, "stopped"); }

	public static int setFlashEnable(boolean on)
	{
		if(!previewing) return -1;
		flashOn = on;
		return 0;
	}

	public static int setMicEnable(boolean on)
	{
		micOn = on;
		return 0;
	}

	private static void report(int event, String msg)
	{
		if(delegate != null) delegate.onEventCallback(event, msg);
	}
}
