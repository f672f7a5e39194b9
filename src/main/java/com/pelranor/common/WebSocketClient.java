/*
 * Wraps a java_websocket client for one URI, one subprotocol and a set of extra headers. Every
 * socket event is re-posted to the main thread before the Listener is called, so listener code can
 * touch views. Each connect builds a new library socket, and send, disconnect and GetSocket act on
 * the latest one. send and disconnect therefore need connect to have been called first.
 */
package com.pelranor.common;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

// 网页聊天用的WebSocket连接, 事件在主线程交给Listener
public class WebSocketClient {

	public interface Listener {
		public void onConnect();

		public void onMessage(String message);

		public void onMessage(byte[] data);

		public void onDisconnect(int code, String reason);

		public void onError(Exception error);
	}

	private final URI mURI;
	private final String mProtocol;
	private final Listener mListener;
	private final Map<String, String> mExtraHeaders;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private org.java_websocket.client.WebSocketClient mSocket = null;

	public WebSocketClient(URI uri, String protocol, Listener listener, Map<String, String> extraHeaders) {
		mURI = uri;
		mProtocol = protocol;
		mListener = listener;
		mExtraHeaders = extraHeaders;
	}

	public void connect() {
		// The handshake offers exactly this one subprotocol and no extensions.
		Draft_6455 draft = new Draft_6455(Collections.<IExtension>emptyList(),
				Collections.<IProtocol>singletonList(new Protocol(mProtocol)));
		mSocket = new org.java_websocket.client.WebSocketClient(mURI, draft, mExtraHeaders) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				mHandler.post(new Runnable() {
					public void run() {
						mListener.onConnect();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				mHandler.post(new Runnable() {
					public void run() {
						mListener.onMessage(message);
					}
				});
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				// Copies the remaining bytes into an array, so the posted Runnable holds data that
				// no longer depends on the ByteBuffer's position.
				final byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				mHandler.post(new Runnable() {
					public void run() {
						mListener.onMessage(data);
					}
				});
			}

			@Override
			public void onClose(final int code, final String reason, boolean remote) {
				mHandler.post(new Runnable() {
					public void run() {
						mListener.onDisconnect(code, reason);
					}
				});
			}

			@Override
			public void onError(final Exception ex) {
				mHandler.post(new Runnable() {
					public void run() {
						mListener.onError(ex);
					}
				});
			}
		};
		// The library's connect starts its own thread and returns without waiting, and onOpen or
		// onError follows later on that thread.
		mSocket.connect();
	}

	public void disconnect() {
		mSocket.close();
	}

	public void send(String message) {
		mSocket.send(message);
	}

	// 没有连上时返回null
	public org.java_websocket.client.WebSocketClient GetSocket() {
		return mSocket != null && mSocket.isOpen() ? mSocket : null;
	}
}
