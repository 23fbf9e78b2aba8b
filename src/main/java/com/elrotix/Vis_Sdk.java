/*
 * Wraps LivePlayer and LivePublisher into a two-way RTMP session. IsCanPublish builds a signed
 * request URL and runs networkTask on a worker thread, blocking until it ends; the JSON reply
 * fills in the publish and play URLs and the media settings. Start then applies those settings,
 * plays one channel and publishes the other, while StartPlay plays a single stream built from uid,
 * app and stream. Boolean flags make each start/stop pair act once, and every library event and
 * request error is passed to one static VisDelegate. Init must run before IsCanPublish, which must
 * succeed before Start.
 */
package com.elrotix;

import android.content.Context;
import android.view.SurfaceView;

import cn.nodemedia.LivePlayer;
import cn.nodemedia.LivePublisher;

import java.security.SecureRandom;
import java.util.Date;

import org.json.JSONObject;

public class Vis_Sdk { 
	private String 	visUrl;
	private String 	playUrl, publishUrl, playOnlyUrl; 
	private String 	app, stream, uid, pwd;
	/**
	 * These defaults hold until a successful reply overwrites them; the bitrates are in kbps and
	 * are multiplied by 1000 when handed to LivePublisher.
	 */
	private int buffertime = 1000, audioBitrate = 32 , width = 640, height = 360, fps = 15, videoBitrate = 300; 
	private boolean bStartPreview = false, bStartVis = false,bHttpSuccess = false, bStartPlay = false; 
	private SurfaceView playVr; 
	private SurfaceView publishVr;
	/**
	 * Static, so every instance reports to whichever delegate was set last, and events arriving
	 * before SetVisDelegate are dropped.
	 */
	private static VisDelegate m_visDelegate;
	private String httpUrl;
	private static final SecureRandom random = new SecureRandom();
	
	public Vis_Sdk(Context context){
		LivePlayer.init(context);   //初始化NodeMedia组件 		
		LivePublisher.init(context);
	}
	
	public interface VisDelegate {   
		void onEventCallback(int event, final String msg);        
    }   
	
/*-------------------------------------  Web Http 操作  ----------------------------------------------*/
	Runnable networkTask = new Runnable() {   
		 @Override   
		 public void run() {   
			 // httpUrl is assigned by IsCanPublish just before this task is started on its thread.
			 httpUrl = httpUrl.trim();
			 try{   
			      HttpRequestor request = new HttpRequestor();   
			      String result = request.doGet(httpUrl);
			      JSONObject jsonObj 	= new JSONObject(result);      
			      // Set as soon as the reply parses as JSON, before the code is checked, so a
			      // negative code still leaves it true.
			      bHttpSuccess = true;
			      String returnCode = jsonObj.getString("code");
			      if(Integer.parseInt(returnCode) < 0){
			    	  if(null != m_visDelegate){
			    		  m_visDelegate.onEventCallback(3, result);
			    	  }
			      }else{	    	  
			    	  String ip =  jsonObj.getString("ip"); 
			    	  int publishChannel = jsonObj.getInt("channel");
			    	  int playChannel = (1-publishChannel); 
			    	  playUrl 		= "rtmp://" + ip + "/" + app + "/" + stream + "." + playChannel;
			    	  publishUrl 	= "rtmp://" + ip + "/" + app + "/" + stream + "." + publishChannel;
			    	  buffertime 	= jsonObj.getInt("bufferTimeSpeedTo"); 
					  audioBitrate 	= jsonObj.getInt("audioBitrate"); 
					  width 		= jsonObj.getInt("videoWidth"); 
					  height 		= jsonObj.getInt("videoHeight"); 
					  fps 			= jsonObj.getInt("fps"); 
			    	  videoBitrate  = jsonObj.getInt("videoBitrate"); 
			      }
			 }catch(Exception   e){
				 // Any exception here, whether network, a missing key or a non-numeric code,
				 // clears the flag so Start will refuse.
				 bHttpSuccess = false;
				 if(null != m_visDelegate){
		    		  m_visDelegate.onEventCallback(3, "paraJson failed");
		    	 }
			 }
		 } 
	};
	
	
/*-------------------------------------  Public Function  ----------------------------------------------*/	
	public boolean Init(SurfaceView publishSvr, SurfaceView playVr, 
						String visUrl, String app, String stream, String pwd, String uid)
	{
		this.visUrl 		= visUrl				;
		this.app 			= app					;
		this.stream 		= stream				;	
		this.uid 			= uid					;		
		this.pwd 			= pwd					;
		this.publishVr 		= publishSvr			;
		
		 
		LivePlayer.setDelegate(new LivePlayer.LivePlayerDelegate() {         
		        public void onEventCallback(int event, final String msg) {      
		        	 if(null != m_visDelegate){
			    		  m_visDelegate.onEventCallback(event, msg);
			    	  } 
		        }      
		});
		
		LivePublisher.setDelegate(new LivePublisher.LivePublishDelegate() {         
			public void onEventCallback(int event, final String msg) {      
				 if(null != m_visDelegate){
		    		  m_visDelegate.onEventCallback(event, msg);
		    	  } 
			}      
	    });
		
		LivePlayer.setUIVIew(playVr);  
		// Uses the buffer time held at this moment: the default, or a value from an earlier reply.
		LivePlayer.setBufferTime(buffertime); 
		
		// Publish settings and the camera preview are applied only when a publish view is
		// supplied; startPreview does nothing if a preview is already running.
		if(null != publishSvr)
		{
			LivePublisher.setAudioParam (audioBitrate*1000, 1);
	   	   	LivePublisher.setVideoParam (width, height, fps, videoBitrate*1000, 1);
	   	   	LivePublisher.setDenoiseEnable(true);
	   	   
	   	   	this.startPreview();
	   	   	LivePublisher.setVideoOrientation(0);  
		}
    	
    	// The delegates and preview are set up whatever this returns; false only means playOnlyUrl
    	// was not built.
    	if(null != uid && null != app && null != stream){
			 playOnlyUrl = "rtmp://" + uid + ".live.example" + "/" + app + "/" + stream;
			 return true;
		}else{
			 return false;
		}
	}
	
	private void setPlayParam()
	{				 
		LivePlayer.setUIVIew(playVr);
		LivePlayer.setBufferTime(buffertime); 
	}
	
	private void SetParam()
	{
		LivePlayer.setBufferTime(buffertime); 
		LivePublisher.setAudioParam (audioBitrate*1000, 1);
	   	LivePublisher.setVideoParam (width, height, fps, videoBitrate*1000, 1); 
	   	LivePublisher.setDenoiseEnable(true);
	}	
	
	
	public void SetVisDelegate(VisDelegate delegate){
		m_visDelegate = delegate; 
	}
	 
	public void Start()
	{	
		// Start refuses until IsCanPublish has finished with a parsed reply.
		if(bHttpSuccess == false){
			if(m_visDelegate != null){
	    		  m_visDelegate.onEventCallback(3, "http is not return");
	    	}
			return;
		}
		
		// Pushes the settings from the latest reply into both libraries before streaming begins.
		SetParam();
		if(bStartPlay)
		{
			StopPlay();	
		}
		
		if(!bStartVis)
		{
			LivePlayer.startPlay(playUrl, "http://pageUrl.com", "htt://swfurl.com");
			LivePublisher.startPublish(publishUrl);
			bStartVis = true;
		}
	}
	public void StartPlay()
	{
		// Play-only mode and the two-way session share LivePlayer, so the session is stopped
		// first.
		if(bStartVis) Stop(); 
		if(!bStartPlay)
		{  
			LivePlayer.startPlay(playOnlyUrl, "http://pageUrl.com", "htt://swfurl.com");
			bStartPlay = true;
		}
	}
	
	public void StopPlay()
	{
		if(bStartPlay)
		{ 
			LivePlayer.stopPlay();  
			bStartPlay = false;
		}
	}
	
	public void Stop()
	{
		if(bStartVis){
			LivePublisher.stopPublish();
			LivePlayer.stopPlay(); 
			bStartVis = false;
		}
	}
		
	
	public boolean startPreview()
	{
		boolean ret = false;
		if(!bStartPreview)
		{
			LivePublisher.startPreview(this.publishVr,0,0);
			bStartPreview = true;
			ret = true;
		}
		return ret;
	}
	
	public boolean stopPreview()
	{
		boolean ret = false; 
		if(bStartPreview)
		{
			LivePublisher.stopPreview(); 
			bStartPreview = false; 
			ret = true; 
		} 
		return ret;
	}
	
	public boolean IsCanPublish()
	{	
		// Appends the k, t and r parameters from getKey to the query string.
		httpUrl = visUrl + "/RequestPublish?app=" + app + "&stream="+ stream +"&clienttype=mobile" + getKey(this.app, this.stream, this.pwd);  
		getAndSetParam();
		return bHttpSuccess;
	}

	public void SwitchCam()
	{
		LivePublisher.switchCamera();
	}
	
	public int setFlashEnable(boolean isFlashOn)
	{
		return LivePublisher.setFlashEnable (isFlashOn);
	}
	
	public int setMicEnable(boolean isMicOn)
	{
		return LivePublisher.setMicEnable (isMicOn);
	}
	
	public void setBufferTime(int bufferTime)
	{
		LivePlayer.setBufferTime (bufferTime);
	}
/*-------------------------------------  private method  ----------------------------------------------*/	 
	//play key:app - stream - pwd 
	private String getKey(String app, String stream, String pwd)
	{ 	
		// t is whole seconds since the epoch; k is the MD5 of app, stream, pwd, t and r joined by
		// dots, and t and r are also sent as plain parameters.
		long t 		= new Date().getTime() / 1000;      
		double r 	=  random.nextDouble(); 
		String src 	= app + "." + stream + "." + pwd + "." + t + '.' + r; 
		String k 	=  MD5.stringMD5 (src); 
		return "&k=" + k + "&t=" + t + "&r=" + r;
	}
	 
	// runs the request on a worker thread and waits for it to finish
	private void getAndSetParam(){
		Thread httpThread = new Thread(networkTask); 
		httpThread.start(); 
		try{
			// If this wait is interrupted, the trace is printed and IsCanPublish returns whatever
			// bHttpSuccess holds at that moment.
			httpThread.join();
		}catch (Exception e) {
			e.printStackTrace();
		}
    }

}
