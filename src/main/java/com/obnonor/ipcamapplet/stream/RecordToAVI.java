/*
 * Records the incoming camera stream to an AVI file through the native VideoDecoder library.
 * Producers push video and audio frames into two 48-slot circular buffers. start and stop fire
 * named events whose handlers create or stop a RecordThread Task. Its preTask configures and opens
 * the native recorder from the latest frame settings. task drains at most one frame from each
 * buffer per call, and postTask closes the recorder. getInstance lazily creates a shared static
 * instance, although the constructor is public.
 */
package com.obnonor.ipcamapplet.stream;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.lanlato.utils.CircularBuffer;
import org.lanlato.utils.Logger;
import org.lanlato.utils.Task;
import org.lanlato.utils.eventloop.Event;
import org.lanlato.utils.eventloop.EventHandler;

public class RecordToAVI {
	public static RecordToAVI Recorder;
	public static RecordToAVI getInstance()
	{
		// Unsynchronized lazy creation; the startRecording handler refuses to record until this
		// field is set.
		if (Recorder==null)Recorder=new RecordToAVI();
		return Recorder;
	}
	static{
		//load dll in windows environment
		if(System.getProperty("os.name").toLowerCase().indexOf("win") >= 0){
	    System.loadLibrary("libgcc_s_dw2-1");
	    System.loadLibrary("libstdc++-6");
		}
		// Loaded during class initialization on every platform; if loading fails, the class fails
		// to initialize.
		System.loadLibrary("VideoDecoder");
	}
	
	private String mOutputPath=null;
	private String fileName = null;
    
	private static final String TAG = "Recoder";
	private static final int BUFFER_SIZE = 48;
	/**
	 * Codec codes passed as inputType to setVideoParam.
	 */
	private static final int MPEG4 = 4;
	private static final int H264 = 5;
	private static final int BITRATE = 8000;
	private static final int SAMPLERATE = 8000;
	private static final int CHANNEL = 1;
	private static final int AUDIOTYPE = 1;
	/**
	 * Defaults; setDefault takes height before width, while setVideoParam takes width first.
	 */
	private int height = 600;
	private int width = 400;
	
	/**
	 * Set when a recording starts; the stop handler and postTask both require it.
	 */
	private boolean mRecordState = false;
	private boolean mRecordAvailable=false;
	private RecordThread mRecordThread;
	private CircularBuffer<VideoFrame> mVideoBuffer = new CircularBuffer<VideoFrame>(
			BUFFER_SIZE, "Record Buff");
	private CircularBuffer<AudioFrame> mAudioBuffer = new CircularBuffer<AudioFrame>(
			BUFFER_SIZE);
	
	public RecordToAVI() {
		new EventHandler("startRecording") {
			@Override
			public void onEvent(String eventName, Object... args) {
				// Recording starts only when the static Recorder has been set, which getInstance
				// does, and no recording runs.
				if(Recorder!=null&&!isRunning()){
					mRecordThread = new RecordThread();
					mRecordThread.start();
					mRecordState=true;
				}
			}
		};

		new EventHandler("stopRecording") {
			@Override
			public void onEvent(String eventName, Object... args) {
				if(mRecordThread!=null&&mRecordThread.isRunning()&&mRecordState){					
					mRecordThread.stopTask();
					// Clearing the reference makes isRunning false, so the next start builds a new
					// thread.
					mRecordThread=null;
				}
			}
		};
	}
	public void start() {
		new Event("startRecording").fire();
	}
	public void stop() {
		new Event("stopRecording").fire();
	}
	public boolean isRunning(){
		if(mRecordThread==null||!mRecordThread.isRunning())
			return false;
		else 
			return true;
	}
	
//	********************************set parameter*******************************
	public void setDefault(int height,int width){
		this.height=height;
		this.width=width;
	}
	public void setSavePath(String path){
		// preTask joins this with getFileName and turns backslashes into '/'.
		mOutputPath=path+"/";
	}
	/**
	 * Each call builds a new name from the current time to the second, so two recordings started
	 * in the same second get the same name.
	 */
	public String getFileName(){
		Date date= Calendar.getInstance().getTime();   
        String curTime= new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
        fileName="CLIP"+curTime+".avi";
        return fileName;
	}
	
// ****************************get buffer***********************
	private int inputType;
	private int frameRate;
	/**
	 * Frames are buffered whether or not recording runs. inputType and frameRate come from the
	 * latest video header and are read once in preTask, so frames should arrive before start. An
	 * unsupported format only logs, keeping the previous inputType (0 before any match).
	 */
	public void putRecordVideoBuffer(StreamHeader vf,byte[] frame){
		if (vf.videoFormat == StreamHeader.VideoFormat.MPEG4){
			inputType=MPEG4;
		}
		else if(vf.videoFormat == StreamHeader.VideoFormat.H264){
			inputType=H264;
		}
		else{
			Logger.i(TAG,"Inputstream type not support to record.");
		}
		frameRate=vf.frameRate;
		VideoFrame vframe=new VideoFrame(vf, frame);
		mVideoBuffer.put(vframe);
	}
	public void putRecordAudioBuffer(StreamHeader af,byte[] data){
		AudioFrame aframe=new AudioFrame(af, data);
		mAudioBuffer.put(aframe);
	}

	
	// ****************************thread to write avi **************************
	private class RecordThread extends Task {
		
		@Override
		public boolean preTask() {
			Logger.i(TAG,"Start Recording.");
			setVideoParam(width,height,frameRate,inputType);
			setAudioParam(BITRATE,SAMPLERATE,CHANNEL,AUDIOTYPE);
			String savePath=mOutputPath+getFileName();
			savePath=savePath.replaceAll("\\\\", "/");
			Logger.i(TAG,"Save avi video to : "+savePath);
			mRecordAvailable=false;
			// 0 means the recorder opened; 1 to 3 are logged failures. Any other value leaves
			// mRecordAvailable false without a log line.
			int ffmpeg_state=openRecorder(savePath);
	    	switch(ffmpeg_state){
	    	case 0:
	    		Logger.i(TAG,"Open recorder in ffmpeg.");
	    		mRecordAvailable=true;
	    		break;
	    	case 1:
	    		Logger.i(TAG,"Can't open recorder in ffmpeg.(pFileOFormat)");
	    		break;
	    	case 2:
	    		Logger.i(TAG,"Can't open recorder in ffmpeg.(pFmtContext)");
	    		break;
	    	case 3:
	    		Logger.i(TAG,"Can't open recorder in ffmpeg.(avio_open)");
	    		break;
	    	}
			// Returns true even after a failed open; task then only logs on each pass.
			return true;
			
		}

		@Override
		public boolean task() {
			if(!mRecordAvailable){
				Logger.i(TAG,"Reocrder configure fail.");
			}
			else{
				//write video
				// One video and one audio frame per pass; each empty buffer costs a 10 ms sleep.
				VideoFrame vf=mVideoBuffer.get();
				try {
					if(vf!=null){
						if (vf.header.videoFrameType == StreamHeader.VideoFrameType.I_FRAME){
							if(!writeVideoFrame(vf.data.length,true,vf.data,(int)vf.header.timeStamp,(int)vf.header.uTimeStamp))
								Logger.i(TAG,"write video frame fail.");
						}
						else if(vf.header.videoFrameType == StreamHeader.VideoFrameType.P_FRAME){
							if(!writeVideoFrame(vf.data.length,false,vf.data,(int)vf.header.timeStamp,(int)vf.header.uTimeStamp))
								Logger.i(TAG,"write video frame fail.");
						}
					}
					else{
						Thread.sleep(10);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				//write audio	
				AudioFrame af=mAudioBuffer.get();
				if(af!=null){
					if(!writeAudioFrame(af.data.length,af.data))
						Logger.i(TAG,"write audio fail.");
				}
				else{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
		
		@Override
		public void postTask() {
			Logger.i(TAG,"Stop Recording.");
			// Closes whether or not openRecorder succeeded.
			closeRecorder();
			if(mRecordThread!=null&&mRecordThread.isRunning()&&mRecordState){					
				mRecordThread.stopTask();
			}
		}
	}
	/**
	 * Static natives implemented in VideoDecoder, called without any instance.
	 */
	public static native void setVideoParam(int width,int height,int frameRate,int inputType);
	public static native void setAudioParam(int bitRate,int sampleRate, int channel,int AudioType);
	public static native int openRecorder(String path);
	public static native boolean closeRecorder();
	public static native boolean writeVideoFrame(int len, boolean key_frame, byte[] pData,int timeStampGMT,int timeStampLocal);
	public static native boolean writeAudioFrame(int len,byte[] audio_frame);
}
