/*
 * Sends one HTTP/1.1 GET or POST request over a plain socket and hands the parsed response to a
 * Deferred. The constructor sets up the socket and resolves the remote address. It also registers
 * four named event handlers that start and stop a request thread and a response thread.
 * executeRequest connects and fires the start events. RequestThread writes the request line,
 * mHeader and then mContent, unless a request-stream listener takes the output stream.
 * ResponseThread reads the status line and headers, then resolves or rejects the deferred. A
 * progress value from 1 to 5, read and written through synchronized methods, orders these stages,
 * and closeRequest fires the stop events and closes the socket.
 */
package org.lanlato.sahttp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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

import org.lanlato.utils.Deferred;
import org.lanlato.utils.Logger;
import org.lanlato.utils.Promise;
import org.lanlato.utils.Task;
import org.lanlato.utils.eventloop.Event;
import org.lanlato.utils.eventloop.EventHandler;

public class HttpRequestHandler {
	private static final String TAG = "HttpRequestHandler";
	/**
	 * Blocking reads on the socket give up after 30 seconds with a SocketTimeoutException, which
	 * ResponseThread catches as an IOException and turns into a rejected response.
	 */
	private static final int SO_TIMEOUT = 30 * 1000;
	private static final int SO_RCVBUF = 8192;
	private static final int SO_SNDBUF = 8192;
	private static final boolean SO_REUSEADDR = true;
	private static final boolean TCP_NODELAY = true;
	private static final int SEND_BUFFER_SIZE = 8192;
	private static final int RECEIVE_BUFFER_SIZE = 8192;
	private static final int CONNECTION_TIMEOUT = 30 * 1000;

	// 通信の進行状況を定義
	protected static final int PROGRESS_PREPARING = 1;
	/**
	 * Stage values rise in order, so checkProgress can tell "not yet", "now" and "past" apart with
	 * plain integer comparison.
	 */
	protected static final int PROGRESS_EXECUTING = 2;
	protected static final int PROGRESS_EXECUTED = 3;
	protected static final int PROGRESS_COMPLETED = 4;
	/**
	 * Follows PROGRESS_COMPLETED, so a completed request can still be closed; setProgress accepts
	 * 1 to 5.
	 */
	protected static final int PROGRESS_CLOSED = 5;
	/**
	 * These are results of checkProgress and writeContent, not stages; setProgress ignores both
	 * because they fall outside 1 to 5.
	 */
	private static final int PROGRESS_SUCCESS = 0;
	private static final int PROGRESS_FAIL = -1;
	public enum Method {
		GET,
		POST
	};
	private int mSendHeaderTimes = 1;
	// 持続的接続を使用するかどうかを
	private boolean mKeepAlive = false;

	/**
	 * checkHeader sets this to false when a Content-Length header is added and back to true when
	 * one is removed.
	 */
	private boolean mChunked = true;
	// Socket定義
	private Socket mSocket = null;
	private SocketAddress mLocalAddr = null;
	private SocketAddress mRemoteAddr = null;
	// 進行状況
	private int mProgress = PROGRESS_PREPARING;
	// リクエストスレッドとレポンススレッドを定義
	private RequestThread mRequestThread = null;
	private ResponseThread mResponseThread = null;
	private _OnRequestStreamAvailableListener mOnReqStreamAvailableListener = null;
	private _OnResponseStreamAvailableListener mOnResStreamAvailableListener = null;
	/**
	 * Set from the request listener's return value; when true, RequestThread.task skips sendBody
	 * and leaves the body to whoever got the stream.
	 */
	private boolean mRequestStreamMode = false;
	private boolean mResponseStreamMode = false;
	/**
	 * One-shot guards so each thread is started at most once per handler. The request flag is
	 * cleared before getOutputStream, so a failure there blocks any retry; the response flag is
	 * cleared only after a successful start.
	 */
	private boolean mRequestThreadAvailable = true;
	private boolean mResponseThreadAvailable = true;
	private boolean mDgTalkMode = false;
	// Response Deferredを生成する
	private Deferred<HttpResponse> mResponseDeferred = null;

	
	/**
	 * mHeader and mContent must be non-null before executeRequest, because sendHeader and sendBody
	 * call them without checks.
	 */
	protected Method mMethod = null;
	protected URL mUrl = null;
	protected HttpHeader mHeader = null;
	protected HttpRequestContent mContent = null;
	
	protected HttpRequestHandler(Method method, URL url)
			throws SocketException, UnknownHostException {

		mMethod = method;
		mUrl = url;

		// リスポンスDeferredを定義
		mResponseDeferred = new Deferred<HttpResponse>();
		// Socketの各設定情報を設定
		mSocket = new Socket();
		mSocket.setSoTimeout(SO_TIMEOUT);
		mSocket.setReuseAddress(SO_REUSEADDR);
		mSocket.setReceiveBufferSize(SO_RCVBUF);
		mSocket.setSendBufferSize(SO_SNDBUF);
		mSocket.setTcpNoDelay(TCP_NODELAY);
		mLocalAddr = new InetSocketAddress(InetAddress.getLocalHost(), 0);
		// 接続先アドレスを設定 (ポート未指定なら80)
		int port = url.getPort();
		if (port == -1) {
			port = 80;
		}
		mRemoteAddr = new InetSocketAddress(InetAddress.getByName(url.getHost()), port);

		// Handlers are registered under the names that executeRequest and closeRequest fire; the
		// start handlers do nothing until the socket is connected.
		new EventHandler("startRequestThread") {
			public void onEvent(String eventName, Object... args) {

				if (mSocket == null || mSocket.isConnected() == false) {
					return;
				}
				if (mRequestThreadAvailable == false) {
					return;
				}

				// リクエストスレッドを起動する
				OutputStream out;
				try {
					mRequestThreadAvailable = false;
					out = mSocket.getOutputStream();
					mRequestThread = new RequestThread(out);
					mRequestThread.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		new EventHandler("stopRequestThread") {
			public void onEvent(String eventName, Object... args) {

				if (mRequestThread == null || mRequestThread.isRunning() == false) {
					return;
				}
				// リクエストスレッドを停止
				mRequestThread.stopTask();
				try {
					Thread.sleep(200);
					mRequestThread = null;
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Logger.w(TAG, "Failed to wait while stopping thread");
				}
			}
		};

		new EventHandler("startResponseThread") {
			public void onEvent(String eventName, Object... args) {

				if (mSocket == null || mSocket.isConnected() == false) {
					return;
				}
				if (mResponseThreadAvailable == false) {
					return;
				}
				// レスポンススレッドを開始する
				InputStream in;
				try {
					in = mSocket.getInputStream();
					if (in == null) {
						throw new IOException("InputStream is null");
					}
					mResponseThread = new ResponseThread(in);
					mResponseThread.start();
					mResponseThreadAvailable = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		new EventHandler("stopResponseThread") {
			public void onEvent(String eventName, Object... args) {

				if (mResponseThread == null || mResponseThread.isRunning() == false) {
					return;
				}
				// レスポンススレッドを停止
				mResponseThread.stopTask();
				try {
					Thread.sleep(200);
					mResponseThread = null;
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Logger.w(TAG, "Failed to wait while stopping thread");
				}
			}
		};
	}

	/**
	 * Header names and values are compared case-insensitively, so "keep-alive" matches but
	 * "Keep-Alive, Upgrade" does not. added=true turns SO_KEEPALIVE on, and added=false turns it
	 * off.
	 */
	protected void checkHeader(String name, String value, boolean added) {
		if (name.equalsIgnoreCase("Connection") && value.equalsIgnoreCase("Keep-Alive")) {
			try {
				mKeepAlive = added;
				mSocket.setKeepAlive(added);
			
			} catch (SocketException e) {
				Logger.d(TAG, "Failed to set SO_KEEPALIVE");
			}
		} else if (name.equalsIgnoreCase("Content-Length")) {
			mChunked = !added;
		}
	}

	/**
	 * True only while the handler is before the given stage, e.g. at EXECUTING (2), asking about
	 * EXECUTED (3) gives true.
	 */
	protected synchronized boolean progressNotYet(int progress) {

		if (checkProgress(progress) == PROGRESS_FAIL) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With mProgress at 3, checking 4 gives PROGRESS_FAIL, checking 3 gives PROGRESS_SUCCESS and
	 * checking 2 gives 1.
	 */
	protected synchronized int checkProgress(int progress) {
		if (mProgress < progress) {
			return PROGRESS_FAIL;
		} else if (mProgress == progress) {
			return PROGRESS_SUCCESS;
		} else {
			// Any positive result means the handler has moved past the given stage; callers
			// compare only against PROGRESS_FAIL and PROGRESS_SUCCESS.
			return 1;
		}
	}

	protected void setOnReqStreamAvailableListener(_OnRequestStreamAvailableListener listener) {
		mOnReqStreamAvailableListener = listener;
	}

	protected void setOnResStreamAvailableListener(_OnResponseStreamAvailableListener listener) {
		mOnResStreamAvailableListener = listener;
	}

	protected void executeRequest(Promise<HttpResponse> promise) throws IllegalStateException,
			IOException {
		// Progress moves to EXECUTING before connect, so a second call throws even if this connect
		// failed. An IOException from connect propagates to the caller with progress left at
		// EXECUTING.
		if (checkProgress(PROGRESS_PREPARING) == PROGRESS_SUCCESS) {
			setProgress(PROGRESS_EXECUTING);
			if (promise != null) {
				mResponseDeferred.setPromise(promise);
			}
			// サーバーとコネクションを設定
			mSocket.connect(mRemoteAddr);
			// リクエスト・スレッドとレスポンス・スレッドを起動
			new Event("startRequestThread").fire();
			new Event("startResponseThread").fire();
		} else {
			throw new IllegalStateException("Request is either being executed or already been executed");
		}
	}

	/**
	 * Marks the request CLOSED without stopping threads or closing the socket; any later
	 * closeRequest then does nothing.
	 */
	protected void endRequest() {
		setProgress(PROGRESS_CLOSED);
	}

	protected void closeRequest() {
		// The socket is closed unless the request is already closed; a second call does nothing.
		if (checkProgress(PROGRESS_COMPLETED) == PROGRESS_FAIL
				|| checkProgress(PROGRESS_CLOSED) == PROGRESS_FAIL) {
			// CLOSED is set first, so a repeated closeRequest skips everything and
			// RequestThread.task sees the closed stage.
			setProgress(PROGRESS_CLOSED);		
			new Event("stopRequestThread").fire();
			new Event("stopResponseThread").fire();
			
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An error takes precedence over a result, and if both are null nothing happens; synchronized
	 * so the request and response threads never settle the deferred at the same time.
	 */
	protected synchronized void handleDeferred(Exception err, HttpResponse result) {

		if (err != null) {
			mResponseDeferred.reject(err);
		} else if (result != null) {
			mResponseDeferred.resolve(result);
		}
	}

	/**
	 * Any value from 1 to 5 is accepted whatever the current stage, so the stage can also move
	 * backwards.
	 */
	protected synchronized void setProgress(int progress) {
		// 範囲外の値は無視する
		if (progress < PROGRESS_PREPARING || progress > PROGRESS_CLOSED) {
			return;
		}
		mProgress = progress;
	}

	public void setSendHeaderTimes() {
		mDgTalkMode = true;
	}

	private class RequestThread extends Task {
		private BufferedOutputStream mOut = null;

		public RequestThread(OutputStream out) {
			// 出カストリームを定義
			mOut = new BufferedOutputStream(new DataOutputStream(out), SEND_BUFFER_SIZE);
			setName("RequestThread");
		}

		/**
		 * A header write failure rejects the deferred, but progress still moves to EXECUTED and
		 * the listener still receives the stream. Without a listener there is only a 30 ms pause.
		 */
		@Override
		public boolean preTask() {

			try {
			 	sendHeader();
			} catch (IOException e1) {
				handleDeferred(e1, null);
			}

			setProgress(PROGRESS_EXECUTED);
			// 出力ストリーム設定を通知
			if (mOnReqStreamAvailableListener != null) {
				mRequestStreamMode = mOnReqStreamAvailableListener.onRequestStreamAvailable(mOut);
			} else {
				// 出カストリーム設定は任意
				try {
					Thread.sleep(30);
				} catch (Exception e) {
				}
			}

			return true;
		}

		@Override
		public boolean task() {

			int sent = PROGRESS_SUCCESS;
			// writeContent returns PROGRESS_SUCCESS or PROGRESS_FAIL; any other value only falls
			// through to the progress check below.
			if (!mRequestStreamMode) {
				sent = sendBody();
				switch (sent) {
					case PROGRESS_FAIL:
						handleDeferred(new HttpException(
								HttpException.HttpError.ERROR_SEND_REQUEST, 
								"Failed to send full request content due to IO error."), null);
						
						try {
							Thread.sleep(30);
						} catch (Exception e2) {
						}
						break;
				
					case PROGRESS_SUCCESS:
						// COMPLETED is reached only when writeContent reports the whole body
						// written; closeRequest still closes the socket at this stage.
						setProgress(PROGRESS_COMPLETED);
						
						try {
							Thread.sleep(30);
						} catch (Exception e) {
						}
						break;
							
			
				}
			} else {
				try {
					Thread.sleep(30);
				} catch (Exception e) {
				}
			}

			// スレッドを中止するかどうかをチェク
			if (checkProgress(PROGRESS_CLOSED) != PROGRESS_SUCCESS) {
				// 進行処理では中
				try {
					Thread.sleep(100);
					return false;
					
				} catch (InterruptedException e) {
					e.printStackTrace();
					try {
						Thread.sleep(30);
					} catch (Exception e3) {
					}
					return true;
				}
			} else {
				// スレッドを中止
				return false;
			}
		}

		// リクエスト・ヘッダーをサーバーに送信する
		private void sendHeader() throws IOException {

			// The writer is flushed but not closed. Flushing reaches through mOut to the socket,
			// so the header is sent before the body or the listener writes, and closing would also
			// close the socket stream.
			BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(mOut,
					HttpHeader.DEFAULT_CHARSET));

			String methodStr = null;
			switch (mMethod) {
				case GET:
					methodStr = "GET";
					break;
	
				case POST:
					methodStr = "POST";
					break;
	
				default:
					break;
			}
			outWriter.write(methodStr + " " + mUrl.getFile() + " HTTP/1.1\r\n");
			mHeader.writeHeader(outWriter);
			outWriter.write("\r\n");
			outWriter.flush();
		}

		// リクエスト・ボティ部をサーバーに送信する
		private int sendBody() {

			return mContent.writeContent(mOut);
		}
	}

	// リスポンンス処理スレッド
	private class ResponseThread extends Task {
		private BufferedInputStream mIn = null;
		private HttpResponse mResponse = null;
		private boolean mIsReadHeader = false;
		private boolean mIsComplete = false;

		public ResponseThread(InputStream in) {
			// 入力ストリーム定義
			mIn = new BufferedInputStream(new DataInputStream(in),
					RECEIVE_BUFFER_SIZE);
			setName("ResponseThread");
			mResponse = new HttpResponse();
		}

		/**
		 * Before the header arrives, the thread polls every 1 ms. After the header, each pass
		 * calls readBody until it marks the response complete, which resolves the deferred and
		 * returns false.
		 */
		@Override
		public boolean task() {

			try {
				// データが読み取れないならスレッドをしばらく休眠させる
				// Only the header waits for bytes: the header reader may already hold the body.
				if (!mIsReadHeader && mIn.available() <= 0) { 
					try {
						Thread.sleep(1);
					} catch (Exception e1) {
					}
					return true;
				}
				
				if (mSocket.isConnected() == false) {
					Logger.i(TAG, "mSocket disconnect.");
					return false;

				} else {
					if (mIsReadHeader == false) {
						readHeader();
					} else {
						readBody();
					}

					if (mIsComplete == false) {
						return true;

					} else {
						// 処理終了、結果を返却
						handleDeferred(null, mResponse);
						try {
							Thread.sleep(5);
						} catch (Exception e) {
						}
						return false;
					}
				}
				
			} catch (IOException | NumberFormatException e) {
				handleDeferred(new HttpException(HttpException.HttpError.ERROR_RECEIVE_RESPONSE,
						"Failed to receive full response due to IO error"), null);
				// After an IO error the deferred is rejected and the loop ends.
				return false;
			}
		}

		// ヘッダを読む
		private void readHeader() throws IOException {

			// A new BufferedReader is created over mIn for each call; this is safe only because
			// mIsReadHeader ensures readHeader runs once.
			BufferedReader inReader = new BufferedReader(new InputStreamReader(mIn,
					HttpHeader.DEFAULT_CHARSET));
			// 一行だけ読む
			String line = inReader.readLine();
			
			mResponse.setStatusLine(line);
			HttpHeader header = mResponse.getHeader();
			header.readHeader(inReader);
			mIsReadHeader = true;
			// ヘッダ処理
			processHeader(header, mResponse.getContent());
			// 入力ストリームの設定を通知
			if (mOnResStreamAvailableListener != null) {
				// The listener gets the same buffered stream, positioned after whatever the header
				// reader consumed; returning true selects stream mode for readBody.
				mResponseStreamMode = mOnResStreamAvailableListener.onResponseStreamAvailable(mIn);
			} else {
				// 入力ストリーム設定は任意
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}
		}

		// ボディを読む
		private void readBody() {
			// Without stream mode the response completes on the first pass after the header, and
			// no body bytes are read here. In stream mode each pass waits 100 ms and then
			// finishes, because mSendHeaderTimes is compared with 2.
			if (!mResponseStreamMode) {
				mIsComplete = true;
			} else {
				try {
					if (mSendHeaderTimes != 2) {
						mIsComplete = true;
					}
					Thread.sleep(100);
				} catch (Exception e) {
				}
				

			}
		}

		// リスポンスのヘッダを処理する
		private void processHeader(HttpHeader header, HttpResponseContent content) {
			// "Content-Length: 512" sets a length of 512; an absent or empty header leaves the
			// content length unchanged.
			String contentLength = header.getHeader("Content-Length");
			if (contentLength != null && contentLength.length() != 0) {
				// A non-numeric Content-Length throws NumberFormatException, which task() takes as
				// a failed response.
				content.setContentLength(Integer.parseInt(contentLength));
			}
		}
	}

	
	// リクエスト送信用のOutputStreamインターフェース
	public interface _OnRequestStreamAvailableListener {
		// trueを返すと、ボディーを送信しない。
		public boolean onRequestStreamAvailable(OutputStream out);
	}

	// リスポンス受信用のInputStreamインターフェース
	public interface _OnResponseStreamAvailableListener {
		// trueを返すと、ストリームモードで処理する。
		public boolean onResponseStreamAvailable(InputStream in);
	}
}
