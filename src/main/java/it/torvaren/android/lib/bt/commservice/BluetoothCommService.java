/*
 * Bluetooth SPP client: connect() starts a ConnectThread that opens an RFCOMM socket, then hands
 * it to a ConnectedThread that reads frames and can write. State changes, frames and errors reach
 * the caller only as Handler messages. A thread reports back only while it is still the current
 * one, so results from a cancelled connect or read are dropped.
 */
package it.torvaren.android.lib.bt.commservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Client SPP (RFCOMM): un thread apre la connessione, un altro legge lo stream e invia all'Handler
 * un frame completo (0xAA 0x55, token, lunghezza L, ... ; L + 4 byte) per messaggio.
 */
public class BluetoothCommService {
	private static final String TAG = "BluetoothCommService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Stati (arg1 di MESSAGE_STATE_CHANGE)
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	// Messaggi inviati all'Handler
	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final int MESSAGE_READ = 2;
	private static final int MESSAGE_ERROR = 5;

	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler mHandler;
	private final boolean debug;
	private final BTCommErrors errors = new BTCommErrors();
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * The field is volatile because the read loop checks it without taking the lock.
	 */
	private volatile int mState = STATE_NONE;

	public BluetoothCommService(Context context, Handler handler, boolean debug) {
		mHandler = handler;
		this.debug = debug;
	}

	private void setState(int state) {
		if (debug) Log.d(TAG, "setState " + mState + " -> " + state);
		mState = state;
		// The new state travels in arg1.
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	private void sendError(int errCode) {
		if (debug) Log.e(TAG, errors.getLocalizedMessage(errCode));
		Message msg = mHandler.obtainMessage(MESSAGE_ERROR);
		Bundle bundle = new Bundle();
		// The error code travels in the Bundle under the key "err_code".
		bundle.putInt("err_code", errCode);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Called only while the service lock is held, so any stale thread that reports later finds its
	 * field already cleared.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	public synchronized void connect(BluetoothDevice device) {
		// Earlier threads are cancelled first, so at most one connect or read runs at a time.
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		// CONNECTING is posted before the thread starts, so the caller sees it before CONNECTED or
		// an error.
		setState(STATE_CONNECTING);
		mConnectThread.start();
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * Chiamato anche da thread diversi da quello dell'Handler (keep-alive PC300).
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			// While not connected, data is dropped without any error.
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		// The write happens outside the service lock, so a slow write does not block connect or
		// stop. The thread reference is taken inside the lock.
		r.write(out);
	}

	// Se il thread non e' piu' quello corrente (stop() o nuova connect()) non si notifica nulla
	private synchronized void connected(ConnectThread t, BluetoothSocket socket) {
		// A connect that finished after stop() or a new connect() closes its own socket and
		// reports nothing.
		if (t != mConnectThread) {
			t.cancel();
			return;
		}
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		// CONNECTED must be set before the read thread starts, because its loop runs only while
		// the state is CONNECTED.
		setState(STATE_CONNECTED);
		mConnectedThread.start();
	}

	private synchronized void connectionFailed(ConnectThread t) {
		if (t != mConnectThread) return;
		mConnectThread = null;
		// The error message is sent before the state drops to NONE.
		sendError(BTCommErrors.ERR_CANT_CONNECT);
		setState(STATE_NONE);
	}

	private synchronized void connectionLost(ConnectedThread t) {
		if (t != mConnectedThread) return;
		mConnectedThread = null;
		sendError(BTCommErrors.ERR_LOST_CONN);
		setState(STATE_NONE);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			// La discovery rallenta la connessione
			mAdapter.cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				// The socket is closed before reporting, so a failed attempt leaves no socket
				// open.
				cancel();
				connectionFailed(this);
				return;
			}
			// Runs outside any lock. connected() then decides under the lock whether this socket
			// is still wanted.
			connected(this, mmSocket);
		}

		void cancel() {
			try {
				// mmSocket stays null if creating the socket failed.
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) { }
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			// If a stream cannot be obtained it stays null.
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) { }
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			// Un frame e' al massimo 255 + 4 byte: dopo ogni estrazione il buffer non si riempie mai
			byte[] buffer = new byte[1024];
			int count = 0;
			try {
				while (mState == STATE_CONNECTED) {
					// New bytes are appended after the count bytes kept from the previous round.
					int n = mmInStream.read(buffer, count, buffer.length - count);
					// End of stream takes the same path as a read error and ends as a lost
					// connection.
					if (n < 0) throw new IOException("end of stream");
					count += n;
					int start = 0;
					while (true) {
						// scarta i byte che precedono l'header 0xAA 0x55
						while (start + 1 < count && (buffer[start] != (byte) 0xAA || buffer[start + 1] != 0x55)) start++;
						// At least four bytes are needed: the two header bytes, the token and the
						// length byte.
						if (count - start < 4) break;
						// The frame length is the length byte plus four. In 11 AA 55 05 02 01 02,
						// the header is at 1, the length byte is 2 and len is 6, so AA 55 05 02 01
						// 02 is sent.
						int len = (buffer[start + 3] & 0xff) + 4;
						if (count - start < len) break;
						// Each frame is a fresh copy, because the buffer is reused and compacted.
						mHandler.obtainMessage(MESSAGE_READ, len, -1, Arrays.copyOfRange(buffer, start, start + len)).sendToTarget();
						start += len;
					}
					// Unsent bytes move to the front, including a lone last byte that may start a
					// header split across reads.
					System.arraycopy(buffer, start, buffer, 0, count - start);
					count -= start;
				}
			} catch (IOException e) {
				if (debug) Log.e(TAG, "read", e);
				cancel();
				connectionLost(this);
			}
		}

		/**
		 * Synchronised, so writes from several threads never interleave on the stream.
		 */
		synchronized void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				// Write errors are only logged; a broken link is reported when the read loop
				// fails.
				if (debug) Log.e(TAG, "write", e);
			}
		}

		void cancel() {
			try {
				// Closing the socket unblocks the read in run(). Its connectionLost is then
				// ignored, because cancelThreads has already cleared the field.
				mmSocket.close();
			} catch (IOException e) { }
		}
	}
}
