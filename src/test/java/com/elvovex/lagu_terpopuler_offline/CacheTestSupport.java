package com.elvovex.lagu_terpopuler_offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService as the app does (its intents, its binder), each service it starts as
 * Android would (one instance per class, onStartCommand per start), and an HTTP server on
 * 127.0.0.1: /song and /slow answer audio/mpeg (/slow slowly), /page text/html, /fail 500.
 */
class CacheTestSupport
	{
	/**
	 * The prefix of every action, broadcast and extra name the services use here.
	 */
	static final String X="com.example.lagu_terpopuler_offline.";
	/**
	 * Ten digits repeated 2000 times, which makes a 20000-byte body.
	 */
	static final byte[] BODY="0123456789".repeat(2000).getBytes();

	final Application app=RuntimeEnvironment.getApplication();
	/**
	 * Action strings in arrival order, appended by recorder; tests clear it to wait for a fresh
	 * broadcast.
	 */
	final List<String> received=new ArrayList<>();
	// The download notification as it was when the service had handled the last PROGRESS.
	Notification progress;
	/**
	 * Written on the server's thread in serve and read on the test thread, which is why it is
	 * volatile.
	 */
	volatile String accept;
	final String base;
	final AudioCacheService client;

	/**
	 * Created in the field initializer, so onCreate has run before the constructor registers
	 * recorder.
	 */
	private final ServiceController<AudioCacheService> controller=Robolectric.buildService(AudioCacheService.class).create();
	private final Map<String,ServiceController<? extends Service>> running=new HashMap<>();
	private final HttpServer server;
	/**
	 * Shared by send and await, so each onStartCommand gets a new, rising start id.
	 */
	private int startId;

	// Registered after the service's receivers, so it sees each broadcast after the service.
	private final BroadcastReceiver recorder=new BroadcastReceiver()
		{
		@Override
		public void onReceive(Context context,Intent intent)
			{
			received.add(intent.getAction());
			// Only PROGRESS broadcasts capture the notification, so progress holds its state as of
			// the last one.
			if(intent.getAction().endsWith("PROGRESS"))
				progress=shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
			}
		};

	CacheTestSupport() throws IOException
		{
		IntentFilter filter=new IntentFilter(X+"FileDownloader.broadcast.PROGRESS");
		filter.addAction(X+"AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addAction(X+"AudioCacheLoader.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for(String action : new String[] {"DOWNLOADING","DOWNLOADED","ALREADY_IN_CACHE","DELETED","SAVED","LOADED","ERROR"})
			filter.addAction(X+"AudioCache.broadcast."+action);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder,filter);
		// onBind returns a plain IBinder, and the cast to the generic ServiceBinder can't be
		// checked at runtime.
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder=(ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent(app,AudioCacheService.class));
		client=binder.getService();
		// Port 0 lets the system pick a free port, and base is built from the one it chose.
		server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0);
		server.createContext("/",this::serve);
		server.start();
		base="http://127.0.0.1:"+server.getAddress().getPort();
		}

	private void serve(HttpExchange exchange) throws IOException
		{
		String path=exchange.getRequestURI().getPath();
		accept=exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type",path.equals("/page")?"text/html; charset=utf-8":"audio/mpeg");
		int chunks=path.equals("/slow")?100:1;
		// /fail sends 500 with length -1 and no body; otherwise the length is chunks times 20000,
		// so 2000000 bytes for /slow.
		exchange.sendResponseHeaders(path.equals("/fail")?500:200,path.equals("/fail")?-1:chunks*BODY.length);
		try(OutputStream out=exchange.getResponseBody())
			{
			for(int i=0;i<chunks&&!path.equals("/fail");i++)
				{
				out.write(BODY);
				out.flush();
				// Only /slow pauses, 50 ms after each chunk, so it takes about five seconds.
				if(chunks>1)
					Thread.sleep(50);
				}
			}
		catch(IOException|InterruptedException e)
			{
			// The client went away, as a cancelled download does.
			}
		exchange.close();
		}

	void close()
		{
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		controller.destroy();
		for(ServiceController<? extends Service> service : running.values())
			service.destroy();
		}

	Intent action(String name)
		{
		return new Intent(X+"AudioCache.action."+name,null,app,AudioCacheService.class);
		}

	void send(Intent intent)
		{
		// Goes straight to the bound instance, bypassing the started-service queue that next and
		// await read.
		controller.withIntent(intent).startCommand(0,++startId);
		}

	// The next service that was started and not yet run, or null.
	Intent next()
		{
		// Each call removes the intent from Robolectric's queue, so each intent is returned once.
		return shadowOf(app).getNextStartedService();
		}

	boolean got(String broadcast)
		{
		// Matches on the suffix, so LOADED is true for AudioCache's LOADED and for
		// AudioCacheLoader's LOADED alike.
		for(String action : received)
			if(action.endsWith("broadcast."+broadcast))
				return true;
		return false;
		}

	// Runs started services and delivers broadcasts until done, for at most about ten seconds.
	void await(BooleanSupplier done) throws Exception
		{
		for(int i=0;!done.getAsBoolean();i++)
			{
			// 1000 rounds of at least 10 ms each.
			if(i==1000)
				fail("timed out");
			// Drains the queue, including starts that the services have just queued, before
			// idling.
			for(Intent intent=next();intent!=null;intent=next())
				{
				String name=intent.getComponent().getClassName();
				ServiceController<? extends Service> service=running.get(name);
				if(service==null)
					running.put(name,service=Robolectric.buildService(Class.forName(name).asSubclass(Service.class),intent).create());
				service.withIntent(intent).startCommand(0,++startId);
				}
			// Idling the main looper delivers queued broadcasts and posted results, and the sleep
			// gives worker threads time to run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			}
		}

	String download(String path) throws Exception
		{
		String key=base+path;
		send(action("DOWNLOAD").putExtra(X+"extra.FROM_URI",key));
		// Returns only after the DOWNLOADED broadcast, so the file and the item are final.
		await(() -> got("DOWNLOADED"));
		return key;
		}
	}
