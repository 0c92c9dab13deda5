/*
 * Captures microphone audio and streams it to a camera's two-way talk CGI over a raw HTTP
 * connection. isDgtalkConnect runs first, after setSendAudioUrl. It opens a socket, posts an empty
 * request to get a Digest challenge, posts again with Authorization, then sends Occupy, TalkBegin
 * and Release control headers and reads the busy or granted reply. start and stop only fire named
 * events. Their handlers run a capture thread that fills the shared circular buffer from the sound
 * line, and a sender thread that frames each buffered chunk with an audio header, writes it and
 * sends heartbeats. The sender's postTask sends the end-of-session headers and closes the socket.
 */
package com.obnonor.ipcamapplet.stream;

import com.obnonor.utils.StreamUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.lanlato.sahttp.HttpHeader;
import org.lanlato.utils.CircularBuffer;
import org.lanlato.utils.Logger;
import org.lanlato.utils.Task;
import org.lanlato.utils.eventloop.Event;
import org.lanlato.utils.eventloop.EventHandler;

/**
 * One talk session at a time: the socket, streams, line and buffer are fields shared by the
 * handshake methods and both worker threads.
 */
public class AudioDgtalk {
	private static final String TAG = "AudioDgtalk";

	// Constants
	private static final int BUFFER_SIZE		= 48;		// Capture frames buffer size
	private static final int SO_TIMEOUT			= 30000;	// Socket timeout set to 30 s
	private static final int SO_RCVBUF			= 8192;		// Socket receive buffer set to 8kb
	private static final int SO_SNDBUF			= 8192;		// Socket send buffert set to 8kb
	private static final boolean SO_REUSEADDR	= true;		// Socket address can be reused
	private static final boolean TCP_NODELAY	= true;		// Sending process optimized to minimize delay

	/**
	 * Control codes placed in uControlCode; sendDgCtlHeader and sendDgEndHeader also compare their
	 * loop indexes with these values.
	 */
	private static final int HeartBeat  = 0;
	private static final int Occupy		= 1;
	private static final int TalkBegin	= 2;
	private static final int TalkEnd	= 3;
	private static final int Release	= 4;
	private static final int EndOfSession	= 5;

	/**
	 * Result codes of isDgtalkConnect; the shown code returns only C_OK, C_Busy and C_Error.
	 */
	private static final int C_OK				= 0;
	private static final int C_Busy				= 1;
	private static final int C_Error			= 2;
	private static final int C_ProNoMatch		= 3;
	private static final int C_CreatThreadError	= 4;

	private AudioCaptureThread mCaptureThread;
	private SendDgAudioThread mSendDgThread;
	private URL mSendAudioUrl;

	// Audio frame size in bytes
	private int frameSize = 1024;
	// LineIn buffer holding five frames
	private int lineBufferSize = frameSize * 5;

	// Stream frames buffer
	private volatile CircularBuffer<AudioFrame> mBuffer = null;

	private boolean mDgtalkConnect = true;
	/**
	 * Set once the socket connects; until then the sender thread polls every 10 ms instead of
	 * taking frames.
	 */
	private boolean mStreamAvailable = false;
	/**
	 * Set only by sendDgCtlHeader; the start handler requires it, and the sender's postTask closes
	 * the session only while it is true.
	 */
	private boolean mSendDgTalkAvailable = false;

	// Audio stream format
	private AudioFormat mFormat = null;
	/**
	 * Signed 16-bit little-endian mono at 8 kHz with 2-byte frames; the capture line is opened in
	 * this format.
	 */
	private AudioFormat mDgFormat = null;

	private TargetDataLine mLineIn = null;

	// Audio streaming socket
	private Socket mSocket = null;
	private SocketAddress mLocalAddr = null;
	private SocketAddress mRemoteAddr = null;

	// Audio output/input stream
	private OutputStream mAudioSendingStream = null;
	private InputStream mAudioReadingStream = null;
	private String mStrPostBuff;

	/**
	 * Digest nonce count; nothing shown changes it, so nc is formatted as 00000001.
	 */
	private int mCounter = 1;

	/**
	 * start and stop only fire events, so creating and tearing down threads happens inside these
	 * handlers.
	 */
	public AudioDgtalk() {
		mCaptureThread = null;
		mSendDgThread = null;
		mSendAudioUrl = null;
		// The capture thread puts and the sender thread gets; up to 48 frames of 1024 bytes.
		mBuffer = new CircularBuffer<AudioFrame>(BUFFER_SIZE, "AudioCapture.mBuffer");
		mDgFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000f, 16, 1, 2, 8000f , false);
		mFormat = new AudioFormat(8000f, // sample rate
				16, // bits/sample
				1, // channels
				true, // signed
				true); // bigEndian
		new EventHandler("startDgCapture") {
			@Override
			public void onEvent(String eventName, Object... args) {
				// Nothing starts unless the control exchange granted the talk and no capture
				// thread exists, so a repeated start does not open the line twice.
				if(mCaptureThread == null&&mSendDgTalkAvailable) {
					mCaptureThread = new AudioCaptureThread("mCaptureThread");
					mCaptureThread.setPriority(3);
					mCaptureThread.start();


					// Without a URL only capture runs, and frames gather in mBuffer with no
					// reader.
					if (mSendAudioUrl!=null) {
						mSendDgThread = new SendDgAudioThread("mSendDgThread");
						mSendDgThread.setPriority(3);
						mSendDgThread.start();
					}
				}
			}
		};
		new EventHandler("stopDgCapture") {
			@Override
			public void onEvent(String eventName, Object... args) {
				// A capture thread that has ended on its own is stopped all the same. Clearing both
				// references is what lets a later start create fresh threads.
				if(mCaptureThread != null) {
					// Capture stops before sending, so the sender drains what is left and then
					// closes the session in its postTask.
					mCaptureThread.stopTask();
					if ((mSendDgThread!=null)&&mSendDgThread.isRunning()){
						mSendDgThread.stopTask();
					}

					try {
						// The 200 ms pause gives both threads time to finish before their
						// references are dropped; the handler is held about 2.5 s in total.
						Thread.sleep(200);
						mCaptureThread = null;
						mSendDgThread = null;
						Thread.sleep(2300);
						System.gc();
					} catch(InterruptedException e) {
						Logger.w(TAG, "Failed to wait while stopping capture");
					}
				}
			}
		};
	}

	/**
	 * Must be set before isDgtalkConnect, which reads its host and port.
	 */
	public void setSendAudioUrl(URL sendAudioUrl) {
		this.mSendAudioUrl = sendAudioUrl;
	}
	public URL getSendAudioUrl(){
		return this.mSendAudioUrl;
	}

	public void start() {
		new Event("startDgCapture").fire();
	}

	public void stop() {
		new Event("stopDgCapture").fire();
	}

	/**
	 * Returns C_OK when the talk channel is granted, C_Busy when the camera replies 409, else
	 * C_Error.
	 */
	public int isDgtalkConnect() {
		mSocket = new Socket();
		try {
			// Options are applied before connecting; a failure is only printed and the connect
			// goes on.
			mSocket.setSoTimeout(SO_TIMEOUT);
			mSocket.setReuseAddress(SO_REUSEADDR);
			mSocket.setReceiveBufferSize(SO_RCVBUF);
			mSocket.setSendBufferSize(SO_SNDBUF);
			mSocket.setTcpNoDelay(TCP_NODELAY);
		} catch (SocketException e) {
			e.printStackTrace();
		}

		try {
			// The wildcard address: the system picks the interface that reaches the camera.
			mLocalAddr = new InetSocketAddress(0);
			// A URL without an explicit port gives -1, which becomes 80.
			int port = mSendAudioUrl.getPort();
			if ( port == -1 ) port = 80;
			mRemoteAddr = new InetSocketAddress(
					InetAddress.getByName(
							mSendAudioUrl.getHost() ),
							port );
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		try {
			mSocket.bind( mLocalAddr );
			mSocket.connect(mRemoteAddr);
			if (!mSocket.isConnected()) {
				Logger.i(TAG,"Socket is disconnection.");
				return C_Error;
			}
			// Set before the handshake, so a sender thread already running may start writing
			// frames.
			mStreamAvailable=true;
			mAudioSendingStream = mSocket.getOutputStream();
			mAudioReadingStream = mSocket.getInputStream();
			// Emptied so readLine collects only the challenge to the first POST, from which
			// sendHeader(true) cuts realm, nonce and qop.
			mStrPostBuff = "";
			// The unauthenticated POST draws the challenge; the second POST answers it on the same
			// connection.
			sendHeader(false);
			readLine();
			sendHeader(true);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


		// On C_Busy or C_Error the stop event fires and the socket is closed. The field still
		// refers to the closed socket.
		int nDgtalkConnect = sendDgCtlHeader();
		// Any exception above is only printed, so the control exchange is still tried on a failed
		// connection.
		if (nDgtalkConnect!=C_OK) {
			stop();
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return nDgtalkConnect;
	}

	/**
	 * Reads one frame per task call from the shared line and queues it for the sender.
	 */
	public class AudioCaptureThread extends Task {

		public AudioCaptureThread(String name) {
			setName(name);
		}

		@Override
		public boolean preTask() {
			try {
				// Opens with the line's default buffer size; a reopen after an error uses
				// lineBufferSize instead.
				mLineIn = AudioSystem.getTargetDataLine(mDgFormat);
				mLineIn.open(mDgFormat);
			} catch(LineUnavailableException ex) {
				Logger.e(TAG, "LineIn of specified format is unavailable");
				return false;
			}
			mLineIn.start();
			return true;
		}

		@Override
		public boolean task() {
			// A new array for each frame, since the queued AudioFrame keeps a reference to it.
			byte[] aRawBuf = new byte[frameSize]; // Raw audio frame

			Arrays.fill(aRawBuf, (byte)0);

			// A short read still queues the full frame, with zeros after the bytes read.
			int bytesWritten = mLineIn.read(aRawBuf, 0, frameSize);

			AudioFrame af = new AudioFrame(new StreamHeader(), aRawBuf);
			mBuffer.put(af);
			// If reached the underrun, target data line mustBe deactivated and started
			// again to gaurantee its data buffer does not die
			if(bytesWritten < frameSize) {
				Logger.i(TAG, "bytesWritten < frameSize");
				// If the line has stopped for some unknown reason
				if(!mLineIn.isOpen()) {
					try {
						Logger.i(TAG, "mLineIn not open");
						// Reopened with lineBufferSize, 1024 × 5 = 5120 bytes.
						mLineIn.open(mDgFormat, lineBufferSize);
					} catch(LineUnavailableException ex) {
						Logger.e(TAG, "Failed to bring up LineIn of specified " +
								"format after an error");
						return false;
					}
				}

				if(!mLineIn.isActive()) mLineIn.start();
			}
			return true;
		}

		@Override
		public void postTask() {
			// Flushed before the drain, which would otherwise wait for data that no one reads.
			// mLineIn is shared, so only one capture thread may exist at a time.
			mLineIn.stop();
			mLineIn.flush();
			mLineIn.drain();
			mLineIn.close();
			// Cleared so the next capture thread's preTask opens a fresh line.
			mLineIn = null;
		}

	}

	/**
	 * Takes frames from mBuffer, sends each as an audio header plus payload, and ends the talk
	 * session when stopped.
	 */
	private class SendDgAudioThread extends Task {

		/**
		 * Counts failed payload writes over the thread's life and is never reset, so the fifth
		 * failure ends the thread.
		 */
		private int retry = 5;
		private int frameCounter = 1;
		private long curTime;
		/**
		 * Time of the last heartbeat, starting when the thread begins.
		 */
		private long mSendHeartTime;

		public SendDgAudioThread(String name) {
			setName(name);
		}

		@Override
		public boolean preTask() {
			mSendHeartTime=new Date().getTime();
			Logger.d(TAG, "Ready to send audio packets");
			return true;
		}

		@Override
		public boolean task() {
			if (!mStreamAvailable) {
				try {
					Thread.sleep(10);
				} catch(Exception e) {}
				return true;
			}
			// Null when the buffer is empty; the thread then sleeps 10 ms and polls again.
			AudioFrame af = mBuffer.get();

			if (af == null) {
				try {
					Thread.sleep(10);
				} catch(Exception e) {}
				return true;
			}

			Logger.d(TAG, "Create packet " + frameCounter);
			StreamHeader header = new StreamHeader();
			header.ulHdrID= NIPCAHeaderRW.AUDIO_HEADER_ID;
			// 0x28 is a 40-byte header; the data length is always frameSize, because short reads
			// are zero-filled.
			header.ulHdrLength=0x28L;
			header.ulDataLength=frameSize;
			header.ulSequenceNumber=frameCounter;
			header.usFormat=1;
			header.usChannels=1;
			header.usSampleRate=8000;
			header.usSampleBits=16;

			// A failed header write is only logged; the payload is still written after it.
			if (NIPCAHeaderRW.writeHeader(mAudioSendingStream, header, NIPCAHeaderRW.DGTALK) != 0) {
				try {
					Thread.sleep(1);
				} catch(Exception e) {}
				Logger.w(TAG, "Failed to send packet header");
			} else {
				Logger.d(TAG, "send header " + frameCounter);
			}

			if (!StreamUtil.writeStream(mAudioSendingStream, af.data, frameSize)) {
				Logger.w(TAG, "Failed to send packet");
				try {
					Thread.sleep(1);
				} catch(Exception e) {}
				retry--;
				if(retry == 0) {
					return false;
				}
			} else {
				Logger.d(TAG, "Send packet " + frameCounter);
			}
			// Advances for every frame taken from the buffer, whether or not the writes succeeded.
			frameCounter++;

			try {
				Thread.sleep(1);
				mAudioSendingStream.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}

			curTime=new Date().getTime();
			// Sends a heartbeat after more than SO_TIMEOUT ms since the last one.
			if((curTime-mSendHeartTime)>SO_TIMEOUT){
				Logger.d(TAG, "Send Heart Beat Header.");
				sendHeartBeatHeader();
				mSendHeartTime=curTime;
			}

			return true;
		}

		@Override
		public void postTask() {
			try {
				// The end headers are sent inside the log call, before the stream and socket
				// close; the logged number is sendDgEndHeader's result.
				if (mSendDgTalkAvailable) {
					Logger.i(TAG, "Dgtalk is close."+sendDgEndHeader());
					mAudioSendingStream.close();
					mAudioSendingStream.flush();
					mSocket.close();
					mAudioSendingStream = null;
					mSocket = null;

					// Reset so sequence numbers start again at 1 should this thread object run
					// again.
					frameCounter=1;
				}


			} catch (IOException e) { Logger.w(TAG, "Failed to properly close sending audio stream"); }
		}

	}

	/**
	 * Writes an HTTP POST header block straight to the socket. Without digest it declares an empty
	 * body to draw the challenge; with digest it answers the challenge and declares Content-length
	 * 2000000000 with Keep-Alive, so the audio headers and frames that follow travel as that body.
	 */
	private void sendHeader(boolean needDigest) throws IOException {

		// The writer is flushed, not closed, because closing it would close the socket's output
		// stream.
		BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(mAudioSendingStream, HttpHeader.DEFAULT_CHARSET));
		Date curDate=Calendar.getInstance().getTime();
		String uri="/dev2/dgtalkie.cgi";

		outWriter.write("POST "+uri+" HTTP/1.1\r\n");
		outWriter.write("Host: 127.0.0.1\r\n");

		if (needDigest) {
			// The time text plus the padded count, such as 00000001 for mCounter 1, is hashed to
			// form the client nonce.
			String curTime=new SimpleDateFormat("yyyy/M/d hh:mm:ss").format(curDate);
			String nc=String.format("%08d", mCounter);
			String cnonce = encodeMD5(curTime+nc);
			String cgiUser="admin";
			String cgiPasswd="PASSWORD_PLACEHOLDER";
			// Fields are cut from the concatenated challenge by fixed offsets. For example,
			// `realm="` is 7 characters, so +7 skips past the opening quote, and -3 drops the
			// quote, comma and space before nonce. Missing keys throw
			// StringIndexOutOfBoundsException, which isDgtalkConnect only prints.
			String realm = mStrPostBuff.substring(mStrPostBuff.indexOf("realm")+7,mStrPostBuff.indexOf("nonce")-3);
			// Each hash is of a plain concatenation with no separators: A1 of user, realm and
			// password, A2 of the URI alone.
			String MD5_A1=encodeMD5(cgiUser+realm+cgiPasswd);
			String MD5_A2=encodeMD5(uri);

			// Because readLine joins lines with no separator, qop's closing quote sits right
			// before "Content, so ending the cut at that index drops the quote.
			String nonce = mStrPostBuff.substring(mStrPostBuff.indexOf("nonce")+7,mStrPostBuff.indexOf("qop")-3);
			String qop = mStrPostBuff.substring(mStrPostBuff.indexOf("qop")+5,mStrPostBuff.indexOf("\"Content"));

			String response=encodeMD5(MD5_A1+nonce+Integer.toString(mCounter)+cnonce+qop+MD5_A2);

			outWriter.write("Authorization: Digest ");
			outWriter.write("username=\""+cgiUser+"\",realm=\""+realm+"\",nonce=\""+nonce+"\",uri=\""+uri+"\",algorithm=MD5,response=\""+response+"\",qop=\""+qop+"\",nc=\""+nc+"\",cnonce=\""+cnonce+"\"\r\n");

			outWriter.write("Content-Type: audio/ACAS\r\n");
			outWriter.write("Content-length: 2000000000\r\n");
			outWriter.write("Connection: Keep-Alive\r\n");
		} else {
			outWriter.write("Content-Type: audio/ACAS\r\n");
			outWriter.write("Content-length: 0\r\n");
		}
		// The empty line ends the header block.
		outWriter.write("\r\n");
		outWriter.flush();


	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset, or null if the digest fails.
	 */
	private String encodeMD5(String str){
		String mdStr = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] barr = md.digest(str.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < barr.length; i++) {
				sb.append(byte2Hex(barr[i]));
			}
			mdStr= sb.toString();
			return mdStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mdStr;
	}

	/**
	 * For example, b = -1 becomes i = 255, giving h[15]h[15] = "ff"; b = 26 gives "1a".
	 */
	public static String byte2Hex(byte b)
	{
		String[] h={"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};
		int i=b;
		if(i<0)
			i+=256;
		return ""+h[i/16]+h[i%16];
	}

	private void sendHeartBeatHeader(){
		StreamHeader dgControlHeader = new StreamHeader();
		// Code 1 is the same value as Occupy; a failed write is only logged.
		dgControlHeader.uControlCode=1;
		dgControlHeader.ulHdrID= NIPCAHeaderRW.DGAUDIO_HEADER_ID;
		if (NIPCAHeaderRW.writeHeader(mAudioSendingStream, dgControlHeader, NIPCAHeaderRW.DGCONTROL) != 0) {
			try {
				Thread.sleep(1);
			} catch(Exception e) {}
			Logger.w(TAG, "Failed to send packet header");
		}
	}

	public void readLine() throws IOException {

		// A new reader on each call; bytes it buffers past the empty line go with it when the
		// method returns.
		BufferedReader inReader = new BufferedReader(new InputStreamReader(mAudioReadingStream, HttpHeader.DEFAULT_CHARSET));
		String line = null;
		try {
			while ((line=inReader.readLine())!=null){
				if (line.length()>0) {
					// mStrPostBuff holds only the current reply's lines: it is emptied before each
					// handshake and each control reply. Reading stops at the first empty line,
					// which ends the HTTP header block.
					mStrPostBuff += line;
					Logger.d(TAG, "StatusLine " + line);
				}
				else break;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Sends Occupy, TalkBegin and Release in that order and stops at the first failed write with
	 * C_Error.
	 */
	private int sendDgCtlHeader() {
		for (int i=0;i<3;i++) {
			StreamHeader dgControlHeader = new StreamHeader();
			switch (i) {
			case 0: dgControlHeader.uControlCode=Occupy;
			break;
			case 1: dgControlHeader.uControlCode=TalkBegin;
			break;
			case 2: dgControlHeader.uControlCode=Release;
			break;
			default:break;
			}
			dgControlHeader.ulHdrID= NIPCAHeaderRW.DGAUDIO_HEADER_ID;
			if (NIPCAHeaderRW.writeHeader(mAudioSendingStream, dgControlHeader, NIPCAHeaderRW.DGCONTROL) != 0) {
				try {
					Thread.sleep(1);
				} catch(Exception e) {}
				Logger.w(TAG, "Failed to send packet header");
				return C_Error;
			} else {
				// i == Occupy compares the loop index with 1, so the reply is read after TalkBegin
				// has gone out and before Release is sent.
				if (i==Occupy) {
					try {
						try {
							// The 50 ms pause lets a reply arrive before available() is checked;
							// if nothing is waiting, the talk counts as granted.
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (mAudioReadingStream.available()>0) {
							mStrPostBuff = "";
							readLine();
							// A 409 status anywhere after position 0 in the reply means another
							// client holds the talk channel; any other reply lets the talk go on.
							if (mStrPostBuff.indexOf("409")>0){
								Logger.i(TAG, "DgTalk CGI busy.");
								mSendDgTalkAvailable=false;
								return C_Busy;
							}
							mSendDgTalkAvailable=true;
						} else {
							Logger.d(TAG, "mSocket InputStream is empty." );
							mSendDgTalkAvailable=true;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return C_OK;
	}

	/**
	 * Sends EndOfSession, TalkEnd and code 6 in that order; C_Error on the first failed write.
	 */
	private int sendDgEndHeader() {
		for (int i=3;i<6;i++) {
			StreamHeader dgControlHeader = new StreamHeader();
			switch (i) {
			case 3: dgControlHeader.uControlCode=EndOfSession;
			break;
			case 4: dgControlHeader.uControlCode=TalkEnd;
			break;
			case 5: dgControlHeader.uControlCode=6;
			break;
			default:break;
			}
			dgControlHeader.ulHdrID= NIPCAHeaderRW.DGAUDIO_HEADER_ID;
			if (NIPCAHeaderRW.writeHeader(mAudioSendingStream, dgControlHeader, NIPCAHeaderRW.DGCONTROL) != 0) {
				try {
					Thread.sleep(1);
				} catch(Exception e) {}
				Logger.w(TAG, "Failed to send packet header");
				return C_Error;
			} else {
				// i == Release compares the loop index with 4, so the reply is read right after
				// TalkEnd.
				if (i==Release) {
					try {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (mAudioReadingStream.available()>0) {
							mStrPostBuff = "";
							readLine();
							// A 200 after position 0 confirms the close and returns before code 6
							// is sent.
							if (mStrPostBuff.indexOf("200")>0){
								Logger.i(TAG, "DgTalk CGI Close.");
								mSendDgTalkAvailable=false;
								return C_OK;
							}
						} else {
							Logger.d(TAG, "mSocket InputStream is empty." );
							// With no reply waiting, the session is marked closed and code 6 is
							// still sent.
							mSendDgTalkAvailable=false;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return C_OK;
	}


}
