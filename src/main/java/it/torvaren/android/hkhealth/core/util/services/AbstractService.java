/*
 * Base for services that clients bind to: onBind returns a Messenger whose Handler runs on the
 * main looper. Any incoming message with replyTo adds that client once, then goes to
 * onReceiveMessage. send() fans a message out to every registered client. Subclasses hook start-up
 * and shutdown through onStartService and onStopService.
 */
package it.torvaren.android.hkhealth.core.util.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Servizio che comunica con i client collegati tramite Messenger: un messaggio con replyTo
 * registra il client, send() inoltra a tutti i client registrati.
 */
public abstract class AbstractService extends Service {

	private final ArrayList<Messenger> clients = new ArrayList<Messenger>();

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The contains check keeps one entry per client Messenger, so a client that sends many
			// messages is still registered once.
			if (msg.replyTo != null && !clients.contains(msg.replyTo))
				clients.add(msg.replyTo);
			onReceiveMessage(msg);
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs after super.onCreate, and the stop hook runs before super.onDestroy, so the service
		// is fully set up in both hooks.
		onStartService();
	}

	@Override
	public void onDestroy() {
		onStopService();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	protected synchronized void send(Message msg) {
		// The loop walks backwards, so removing a dead client at i does not skip the next one.
		for (int i = clients.size() - 1; i >= 0; i--) {
			try {
				// Message.obtain(msg) gives each client its own copy, because a Message cannot be
				// sent twice.
				clients.get(i).send(Message.obtain(msg));
			} catch (RemoteException e) {
				clients.remove(i);
			}
		}
	}

	public abstract void onStartService();

	public abstract void onStopService();

	public abstract void onReceiveMessage(Message msg);
}
