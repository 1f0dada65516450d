package net.mivorio.dev715649.app992346;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import server.StubServer;

/**
 * The host's part for the screens, done as Android would do it, with Robolectric standing in for Android (used by the
 * screen tests and by ScreenLauncher): the real AudioService and AudioCacheService are bound for the intents the
 * screens bind with, services the screens start are run (a Service through its onStartCommand, an IntentService's
 * onHandleIntent as its worker would), the media the players open is described to ShadowMediaPlayer (every asset of
 * the resource apk, every .wav of the stub server and its live stream), tags to ShadowMediaMetadataRetriever on
 * request, the stub server runs on its port, and a screen starts through an ActivityController.
 */
public class ScreenHost {
	public static final int PORT = 8765;
	public static final String BASE_URL = "http://localhost:" + PORT + "/";
	public static final String LIVE_URL = BASE_URL + "live";
	static final Path WWW = Paths.get("stubs/www");

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private HttpServer server;
	private int startId;

	public ScreenHost() throws IOException {
		// An asset's descriptor is keyed by its file and offset (not the descriptor object), so media described once
		// is found again when a player or retriever opens the same asset.
		DataSource.setFileDescriptorTransform(ScreenHost::describe);
		for (String name : app.getAssets().list("audio"))
			describeAsset("audio/" + name);
		try (Stream<Path> files = Files.walk(WWW)) {
			for (Path file : files.filter(p -> p.toString().endsWith(".wav")).collect(Collectors.toList()))
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE_URL + WWW.relativize(file).toString().replace('\\', '/')),
						new ShadowMediaPlayer.MediaInfo(wavMillis(Files.readAllBytes(file)), 0));
		}
		// A live stream does not end (a day stands in for that).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE_URL), new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
		bind(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY, AudioService.ACTION_PAUSE,
				AudioService.ACTION_STOP, AudioService.ACTION_NEXT, AudioService.ACTION_PREV);
		bind(AudioCacheService.class, AudioCacheService.ACTION_START);
	}

	private static String describe(FileDescriptor fd, long offset) {
		try {
			Field number = FileDescriptor.class.getDeclaredField("fd");
			number.setAccessible(true);
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))) + "@" + offset;
		} catch (Exception e) {
			return fd + "@" + offset;
		}
	}

	private static int wavMillis(byte[] wav) {
		int byteRate = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
		return (int) ((wav.length - 44) * 1000L / byteRate);
	}

	private void describeAsset(String path) throws IOException {
		AssetFileDescriptor fd = app.getAssets().openFd(path);
		DataSource key = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		try (InputStream in = fd.createInputStream()) {
			ShadowMediaPlayer.addMediaInfo(key, new ShadowMediaPlayer.MediaInfo(wavMillis(in.readNBytes((int) fd.getLength())), 0));
		}
	}

	/** Tags for an asset path ("audio/x.wav"), a file path or a URL, as MediaMetadataRetriever reads them. */
	public void describeTags(String source, String title, String artist, String album, String year) throws IOException {
		DataSource key;
		if (source.contains(":") || source.startsWith("/")) {
			key = DataSource.toDataSource(source);
		} else {
			AssetFileDescriptor fd = app.getAssets().openFd(source);
			key = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
		}
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Binds the real service, as bindService with BIND_AUTO_CREATE would, for the intents (action, class) the screens use. */
	public <T extends Service> T bind(Class<T> cls, String... actions) {
		T service = service(cls);
		ComponentName name = new ComponentName(app, cls);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		}
		return service;
	}

	/** The running instance of a Service (created on first use), as the host keeps one per class. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null)
			services.put(cls, controller = Robolectric.buildService(cls).create());
		return (T) controller.get();
	}

	/** Runs the main looper and every service started meanwhile until neither has work left. */
	public void idle() {
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper())
			run(intent);
	}

	/** Idles (and lets background work finish) until the condition holds, for at most ten seconds. */
	public boolean await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	private void run(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				IntentService service = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().get();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service(cls.asSubclass(Service.class));
				services.get(cls).withIntent(intent).startCommand(0, ++startId);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot run " + intent, e);
		}
	}

	/** The stub server on PORT (another run may hold the port a moment). */
	public void startServer() throws Exception {
		for (int attempt = 0; server == null; attempt++) {
			try {
				server = StubServer.start(PORT, WWW);
			} catch (IOException e) {
				if (attempt == 50)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/** Starts a screen through an ActivityController (create, start, resume, visible) and idles. */
	public <A extends Activity> ActivityController<A> start(Class<A> cls, Intent intent) {
		ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller;
	}

	/** Stops the stub server and destroys the services. */
	public void close() {
		if (server != null)
			server.stop(0);
		server = null;
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		services.clear();
		DataSource.reset();
	}

	/** The launcher entries (MAIN/LAUNCHER activities) of the real manifest. */
	public List<String> launcherEntries() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		return app.getPackageManager().queryIntentActivities(main, 0).stream().map(r -> r.activityInfo.name)
				.collect(Collectors.toList());
	}
}
