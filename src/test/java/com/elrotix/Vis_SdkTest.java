/*
 * Robolectric tests drive Vis_Sdk against a local VisServer and check the "event msg" strings that
 * reach its delegate, in the formats the LivePlayer and LivePublisher stubs report. The server
 * starts once per class on a free port with password "pwd", so its channel map is shared by every
 * test in the class. Each test gets a fresh events list, and the sdk helper registers a delegate
 * that records into it before calling Init.
 */
package com.elrotix;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.SurfaceView;
import com.sun.net.httpserver.HttpServer;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import visserver.VisServer;

@RunWith(RobolectricTestRunner.class)
public class Vis_SdkTest {
	static HttpServer server;
	static String visUrl;
	final Context context = RuntimeEnvironment.getApplication();
	final List<String> events = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port. Clients must pass the same "pwd" to Init for
		// the key check to pass.
		server = VisServer.start(0, "pwd");
		visUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() { server.stop(0); }

	final Vis_Sdk.VisDelegate record = (event, msg) -> events.add(event + " " + msg);

	Vis_Sdk sdk(boolean publishView, String stream, String pwd)
	{
		Vis_Sdk sdk = new Vis_Sdk(context);
		sdk.SetVisDelegate(record);
		// With publishView false the publish view is null, and those tests expect no 2100 preview
		// event from Init.
		sdk.Init(publishView ? new SurfaceView(context) : null, new SurfaceView(context), visUrl, "app", stream, pwd, "u");
		return sdk;
	}

	@Test
	public void initReturnsWhetherIdsAreGivenAndStartsPreview()
	{
		Vis_Sdk sdk = new Vis_Sdk(context);
		sdk.SetVisDelegate(record);
		assertTrue(sdk.Init(new SurfaceView(context), new SurfaceView(context), visUrl, "app", "s", "pwd", "u"));
		assertEquals(Arrays.asList("2100 camera=0"), events);
		// Init is expected to return false when the final id argument is null.
		assertFalse(sdk.Init(null, new SurfaceView(context), visUrl, "app", "s", "pwd", null));
	}

	@Test
	public void lastDelegateGetsPlayerAndPublisherEvents()
	{
		Vis_Sdk sdk = sdk(true, "s", "pwd");
		List<String> other = new ArrayList<>();
		sdk.SetVisDelegate((event, msg) -> other.add(event + " " + msg));
		sdk.StartPlay();
		sdk.SwitchCam();
		assertEquals(Arrays.asList("2100 camera=0"), events);
		// Only the delegate set last receives events. Before any server settings, play uses a
		// buffer time of 1000.
		assertEquals(Arrays.asList("1000 rtmp://u.live.example/app/s bufferTime=1000", "2102 camera=1"), other);
	}

	@Test
	public void twoClientsOfOneStreamArePairedWithServerSettings()
	{
		Vis_Sdk first = sdk(false, "pair", "pwd"), second = sdk(false, "pair", "pwd");
		assertTrue(first.IsCanPublish());
		first.Start();
		assertTrue(second.IsCanPublish());
		second.Start();
		// Stream "pair" is used only here, so the first request gets channel 0 and the second gets
		// 1. Each client publishes its own channel and plays the other. The server's audio 48 and
		// video 800 appear as 48000 and 800000, and its bufferTimeSpeedTo of 500 becomes the
		// buffer time.
		assertEquals(Arrays.asList(
				"1000 rtmp://127.0.0.1/app/pair.1 bufferTime=500",
				"2000 rtmp://127.0.0.1/app/pair.0 audio=48000 video=1280x720@25 800000",
				"1000 rtmp://127.0.0.1/app/pair.0 bufferTime=500",
				"2000 rtmp://127.0.0.1/app/pair.1 audio=48000 video=1280x720@25 800000"), events);
	}

	@Test
	public void startNeedsLeaveToPublishAndStopEndsBoth()
	{
		Vis_Sdk sdk = sdk(false, "s", "pwd");
		sdk.Start();
		// Start before a successful IsCanPublish only reports event 3.
		assertEquals(Arrays.asList("3 http is not return"), events);
		assertTrue(sdk.IsCanPublish());
		sdk.Start();
		events.clear();
		sdk.Stop();
		assertEquals(Arrays.asList("2004 stopped", "1004 stopped"), events);
	}

	@Test
	public void startPlayEndsTwoWaySessionAndPlaysUidUrl()
	{
		Vis_Sdk sdk = sdk(false, "s", "pwd");
		assertTrue(sdk.IsCanPublish());
		sdk.Start();
		events.clear();
		sdk.StartPlay();
		sdk.StopPlay();
		// StartPlay first ends the two-way session (publish, then play) and then plays the uid URL
		// with the server's 500 ms buffer.
		assertEquals(Arrays.asList("2004 stopped", "1004 stopped",
				"1000 rtmp://u.live.example/app/s bufferTime=500", "1004 stopped"), events);
	}

	@Test
	public void previewCallsAreTrueOnlyWhenStateChanges()
	{
		Vis_Sdk sdk = sdk(false, "s", "pwd");
		assertTrue(sdk.startPreview());
		assertFalse(sdk.startPreview());
		assertTrue(sdk.stopPreview());
		assertFalse(sdk.stopPreview());
	}

	@Test
	public void liveControlsReachTheMediaLayer()
	{
		Vis_Sdk sdk = sdk(true, "s", "pwd");
		sdk.SwitchCam();
		assertEquals(0, sdk.setFlashEnable(true));
		assertEquals(0, sdk.setMicEnable(false));
		sdk.stopPreview();
		// The stub publisher refuses flash with -1 once the preview has stopped.
		assertEquals(-1, sdk.setFlashEnable(true));
		sdk.setBufferTime(3000);
		sdk.StartPlay();
		assertEquals(Arrays.asList("2100 camera=0", "2102 camera=1", "2101 stopped",
				"1000 rtmp://u.live.example/app/s bufferTime=3000"), events);
	}

	@Test
	public void refusedOrFailedRequestsSendEvent3() throws Exception
	{
		Vis_Sdk sdk = sdk(false, "s", "wrong");
		assertTrue(sdk.IsCanPublish());
		int port;
		// The socket is bound and then closed, which yields a port where nothing listens, so the
		// later request fails.
		try(ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		sdk.Init(null, new SurfaceView(context), "http://127.0.0.1:" + port, "app", "s", "pwd", "u");
		assertFalse(sdk.IsCanPublish());
		sdk.Start();
		// Every failure is expected as event 3: first the refused reply text, then a parse
		// failure, then a no-reply report.
		assertEquals(Arrays.asList("3 {\"code\":-1,\"msg\":\"wrong key\"}", "3 paraJson failed", "3 http is not return"), events);
	}
}
