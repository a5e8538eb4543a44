package com.telvonor.mimusops.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.utils.ImsToolKit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * Plays Android's part for the app under Robolectric, and nothing of the app's own: it creates each
 * activity the app starts (with its intent and flags), creates and starts each service the app starts,
 * answers bindService with the real service's binder, grants permissions as a user who agrees would,
 * delivers activity results, gives the device a position fix, and keeps the main looper running while
 * the app's own threads work. It writes a PNG of each screen to target/screens/ and can print the
 * texts on screen.
 */
public class Launcher {

	public static final double LATITUDE = 48.8566, LONGITUDE = 2.3522;
	private static final String PACKAGE = "com.telvonor.mimusops.mobile";
	private static Backend backend;

	public final Application app;
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents the app started for other apps (browser, chooser, camera, gallery). */
	public final List<Intent> external = new ArrayList<>();
	private final Map<ComponentName, Service> services = new HashMap<>();
	private final Map<Intent, Long> pendingServices = new LinkedHashMap<>();
	private final Map<Activity, Object[]> resultRequests = new HashMap<>();
	private final List<Object> answeredPermissions = new ArrayList<>();
	private final MediaProvider media;
	private int startId, screenCount;
	private long clock = System.currentTimeMillis();
	private String lastScreen = "";

	/** Starts (once per class loader) the backend stand-in and points every address setting at it. */
	public static synchronized Backend backend() {
		if (backend == null) {
			if (System.getSecurityManager() == null) {
				// The app's crash handler ends its process with System.exit; here that ends the app's
				// run (step() then fails the test with the crash), not the test JVM.
				System.setSecurityManager(new SecurityManager() {
					@Override
					public void checkPermission(java.security.Permission perm) {
					}

					@Override
					public void checkPermission(java.security.Permission perm, Object context) {
					}

					@Override
					public void checkExit(int status) {
						for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
							if (e.getClassName().startsWith(PACKAGE + ".exceptions.")) {
								throw new SecurityException("the app's process ended (" + status + ")");
							}
						}
					}
				});
			}
			try {
				backend = Backend.start(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			String authority = "localhost:" + backend.port();
			System.setProperty("mimusops.backend.host", "localhost");
			System.setProperty("mimusops.backend.port", "" + backend.port());
			System.setProperty("mimusops.files.address", "https://" + authority);
			System.setProperty("mimusops.registration.address", "https://" + authority);
			System.setProperty("mimusops.receiver.host", "localhost");
			System.setProperty("mimusops.receiver.port", "" + backend.port());
			System.setProperty("mimusops.push.address", "https://" + authority);
			System.setProperty("mimusops.firebase.url", "https://localhost:" + backend.port() + "/");
			System.setProperty("robolectric.bindRealServices", "true");
			// Android's URLConnection.getContent() hands back the body's stream (the JDK's decodes images with AWT).
			try {
				java.net.URLConnection.setContentHandlerFactory(mime -> new java.net.ContentHandler() {
					@Override
					public Object getContent(java.net.URLConnection c) throws IOException {
						return c.getInputStream();
					}
				});
			} catch (Error alreadySet) {
				// set once per JVM
			}
		}
		return backend;
	}

	public Launcher() {
		backend();
		if (Boolean.getBoolean("launcher.log")) {
			ShadowLog.stream = System.out;
		}
		app = RuntimeEnvironment.getApplication();
		setLocation(true);
		// The device has a camera, a camera app and a gallery app.
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		for (Intent handled : new Intent[] {new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
				new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "com.android.device.apps";
			info.activityInfo.name = "com.android.device.apps." + handled.getAction();
			pm.addResolveInfoForIntent(handled, info);
		}
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		acceptPackageMonitors();
	}

	/**
	 * Android's package manager takes package monitors (e.g. a share chooser's); no package changes
	 * in a run, so they are never called.
	 */
	private void acceptPackageMonitors() {
		PackageManager pm = app.getPackageManager();
		try {
			Field field = pm.getClass().getDeclaredField("mPM");
			field.setAccessible(true);
			Object service = field.get(pm);
			Class<?> type = Class.forName("android.content.pm.IPackageManager");
			field.set(pm, java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
					(proxy, method, args) -> {
						if (method.getName().endsWith("PackageMonitorCallback")) {
							return null;
						}
						try {
							return method.invoke(service, args);
						} catch (java.lang.reflect.InvocationTargetException e) {
							throw e.getCause();
						}
					}));
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Android's media provider, as far as a camera request uses it: Android hands the camera a
	 * content URI of the media provider in place of a file:// EXTRA_OUTPUT (scan_file); the camera
	 * writes the file behind it.
	 */
	public static class MediaProvider extends ContentProvider {
		private final List<File> files = new ArrayList<>();

		@Override
		public synchronized Bundle call(String method, String arg, Bundle extras) {
			if (!"scan_file".equals(method)) {
				return null;
			}
			files.add(new File(arg));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
			return out;
		}

		synchronized File file(Uri uri) {
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The device's location switch, its providers and a position fix. */
	public void setLocation(boolean on) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		slm.setLocationEnabled(on);
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		slm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
		if (on) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(LATITUDE);
			fix.setLongitude(LONGITUDE);
			fix.setAccuracy(10);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			slm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
			slm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
			slm.simulateLocation(fix);
		}
	}

	/** The account an earlier login stored, as the app keeps it (its password hashed). */
	public Launcher storedLogin(String email, String password) {
		app.getSharedPreferences("ImsSessionPref", 0).edit().putString("user_email", email)
				.putString("user_password", ImsToolKit.getHash(password)).commit();
		return this;
	}

	/** Launches the app as the launcher does: ACTION_MAIN + CATEGORY_LAUNCHER. */
	public Launcher launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(PACKAGE, MainActivityImsMobile.class.getName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(main, null);
		return this;
	}

	/** Another app (a share, a link) starts one of the app's activities, in the app's task. */
	public void startFromOtherApp(Intent intent) {
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null);
		step();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		return cls.isInstance(a) ? (T) a : null;
	}

	/** Keeps Android running until the condition holds; fails after the timeout. */
	public <T> T waitFor(String what, long timeoutMs, Callable<T> condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			try {
				T v = condition.call();
				if (v != null && !Boolean.FALSE.equals(v)) {
					screen();
					return v;
				}
			} catch (Exception ignored) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				screen();
				throw new AssertionError("Timed out waiting for " + what + "\n" + texts());
			}
			SystemClock.sleep(0);
			sleep(5);
		}
	}

	/** Keeps Android running for a while (the app's threads go on meanwhile). */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
			sleep(5);
		}
		screen();
	}

	/** One turn of Android's work: main looper, started activities and services, permissions, results. */
	public void step() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.startsWith("Crash Application")) {
				throw new AssertionError("The app crashed: " + item.msg, item.throwable);
			}
		}
		// Android's clock runs on with real time: messages posted with a delay fall due.
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		// Robolectric hands the recorded starts back newest first: Android handles them in order.
		ShadowApplication instr = shadowOf(app);
		List<Intent> starts = new ArrayList<>();
		Intent started;
		while ((started = instr.getNextStartedActivity()) != null) {
			starts.add(0, started);
		}
		List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
		ShadowActivity any = stack.isEmpty() ? null : shadowOf(top());
		ShadowActivity.IntentForResult forResult;
		while (any != null && (forResult = any.getNextStartedActivityForResult()) != null) {
			forResults.add(forResult);
		}
		for (Intent start : starts) {
			ShadowActivity.IntentForResult match = null;
			for (ShadowActivity.IntentForResult r : forResults) {
				if (r.intent == start || (match == null && r.intent.filterEquals(start))) {
					match = r;
				}
			}
			forResults.remove(match);
			startActivity(start, match);
		}
		List<Intent> serviceStarts = new ArrayList<>();
		Intent service;
		while ((service = instr.getNextStartedService()) != null) {
			serviceStarts.add(0, service);
		}
		for (Intent s : serviceStarts) {
			pendingServices.put(s, System.currentTimeMillis());
		}
		for (Intent s : new ArrayList<>(pendingServices.keySet())) {
			Service existing = serviceFor(s.getComponent());
			if (existing != null || System.currentTimeMillis() - pendingServices.get(s) > 300) {
				pendingServices.remove(s);
				startService(s, existing);
			}
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
			grantPermissions(c.get());
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
			if (c.get().isFinishing() && stack.contains(c)) {
				finish(c);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Android's getCurrentFocus() is the window's focused view (Robolectric's keeps one it is given).
		if (top() != null) {
			shadowOf(top()).setCurrentFocus(top().getWindow().getDecorView().findFocus());
		}
	}

	private void grantPermissions(Activity a) {
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		if (request == null || answeredPermissions.contains(request)) {
			return;
		}
		answeredPermissions.add(request);
		shadowOf(app).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = PackageManager.PERMISSION_GRANTED;
		}
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	private void startActivity(Intent intent, ShadowActivity.IntentForResult forResult) {
		ComponentName cn = intent.getComponent();
		Class<? extends Activity> cls = null;
		if (cn != null) {
			try {
				cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				cls = null;
			}
		}
		Activity requester = top();
		if (cls == null && requester != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
			// The permission dialog: the activity pauses while the user grants, then resumes.
			ActivityController<? extends Activity> c = controllerOf(requester);
			c.pause();
			grantPermissions(requester);
			c.resume();
			return;
		}
		if (cls == null) {
			external.add(intent);
			if (forResult != null && requester != null) {
				answerForResult(requester, intent, forResult.requestCode);
			}
			return;
		}
		int flags = intent.getFlags();
		ActivityController<? extends Activity> existing = null;
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get().getClass() == cls && !c.get().isFinishing()) {
				existing = c;
			}
		}
		boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchModeSingleTop(cls);
		if (existing != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			while (stack.get(stack.size() - 1) != existing) {
				destroy(stack.remove(stack.size() - 1));
			}
			if (singleTop) {
				existing.newIntent(intent);
				resumeIfNeeded(existing);
				return;
			}
			destroy(stack.remove(stack.size() - 1));
		} else if (existing != null && singleTop && stack.get(stack.size() - 1) == existing
				&& (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) { // a PendingIntent's start is a new task's
			existing.newIntent(intent);
			return;
		}
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) {
				destroy(stack.remove(stack.size() - 1));
			}
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.get().isFinishing()) {
			below.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		if (forResult != null && requester != null) {
			resultRequests.put(c.get(), new Object[] {requester, forResult.requestCode});
		}
		c.setup();
		if (below != null && !below.get().isFinishing()) {
			below.stop();
		}
		screen();
	}

	/**
	 * The camera and gallery apps of the device: the camera writes a picture made by the run to
	 * EXTRA_OUTPUT, the gallery hands one back; both answer RESULT_OK. Other apps answer RESULT_CANCELED.
	 */
	private void answerForResult(Activity requester, Intent intent, int requestCode) {
		int resultCode = Activity.RESULT_CANCELED;
		Intent data = null;
		try {
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
				Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				writePicture("content".equals(out.getScheme()) ? media.file(out) : new File(out.getPath()),
						Color.rgb(40, 120, 200));
				resultCode = Activity.RESULT_OK;
			} else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction()) || Intent.ACTION_PICK.equals(intent.getAction())) {
				File picture = new File(app.getExternalCacheDir(), "gallery-" + System.nanoTime() + ".jpg");
				writePicture(picture, Color.rgb(200, 90, 40));
				data = new Intent().setData(Uri.fromFile(picture));
				resultCode = Activity.RESULT_OK;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ActivityController<? extends Activity> c = controllerOf(requester);
		c.pause();
		deliverResult(requester, requestCode, resultCode, data);
		c.resume();
	}

	/** A picture as a camera would take it: a JPEG of 640x480 with a plain shape. */
	public static void writePicture(File file, int color) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setColor(color);
		canvas.drawCircle(320, 240, 200, paint);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The notifications the app has posted, from Android's notification manager. */
	public List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/** A tap on a notification (or one of its actions): its PendingIntent is sent as Android would. */
	public void tap(PendingIntent pendingIntent) {
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new RuntimeException(e);
		}
		step();
	}

	/** The user presses Home: the screen on top goes to the background (paused, then stopped). */
	public void home() {
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		c.pause();
		step();
		c.stop();
		step();
	}

	/** A service of the app's manifest as Android creates and starts it when another app asks (e.g. a push). */
	public <T extends Service> T startService(Class<T> cls) {
		Intent intent = new Intent(app, cls);
		startService(intent, serviceFor(intent.getComponent()));
		return service(cls);
	}

	private boolean launchModeSingleTop(Class<?> cls) {
		try {
			return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode
					== android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void finish(ActivityController<? extends Activity> c) {
		boolean wasTop = stack.get(stack.size() - 1) == c;
		stack.remove(c);
		Activity finished = c.get();
		Object[] request = resultRequests.remove(finished);
		if (wasTop) {
			c.pause();
		}
		if (request != null && stack.contains(controllerOf((Activity) request[0]))) {
			deliverResult((Activity) request[0], (Integer) request[1], shadowOf(finished).getResultCode(),
					shadowOf(finished).getResultIntent());
		}
		if (wasTop && !stack.isEmpty()) {
			resumeIfNeeded(stack.get(stack.size() - 1));
		}
		destroy(c);
		screen();
	}

	private ActivityController<? extends Activity> controllerOf(Activity a) {
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get() == a) {
				return c;
			}
		}
		return null;
	}

	/** Hands an activity result to the activity that asked for it, as Android does before resuming it. */
	public void deliverResult(Activity requester, int requestCode, int resultCode, Intent data) {
		try {
			Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			m.setAccessible(true);
			m.invoke(requester, requestCode, resultCode, data);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private void resumeIfNeeded(ActivityController<? extends Activity> c) {
		try {
			c.restart();
		} catch (RuntimeException ignored) {
			// already started
		}
		try {
			c.resume().visible();
		} catch (RuntimeException ignored) {
			// already resumed
		}
	}

	private void destroy(ActivityController<? extends Activity> c) {
		try {
			c.pause();
		} catch (RuntimeException ignored) {
			// not resumed
		}
		try {
			c.stop();
		} catch (RuntimeException ignored) {
			// not started
		}
		try {
			c.destroy();
		} catch (RuntimeException ignored) {
			// already destroyed
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		return (T) serviceFor(new ComponentName(app, cls));
	}

	private Service serviceFor(ComponentName cn) {
		if (cn == null) {
			return null;
		}
		Service s = services.get(cn);
		return s != null ? s : boundService(cn);
	}

	/** The instance that Robolectric's real bound services created for a bindService, if any. */
	private Service boundService(ComponentName cn) {
		try {
			Object instr = Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
			Field f = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
			f.setAccessible(true);
			Object real = f.get(instr);
			if (real == null) {
				return null;
			}
			Field records = real.getClass().getDeclaredField("records");
			records.setAccessible(true);
			Object record = ((Map<?, ?>) records.get(real)).get(cn);
			if (record == null) {
				return null;
			}
			Field service = record.getClass().getDeclaredField("service");
			service.setAccessible(true);
			return (Service) service.get(record);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private void startService(Intent intent, Service existing) {
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(PACKAGE)) {
			external.add(intent);
			return;
		}
		if (existing == null) {
			try {
				Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> sc = Robolectric.buildService(cls, intent).create();
				existing = sc.get();
				services.put(cn, existing);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), cn,
						existing.onBind(intent));
			} catch (ClassNotFoundException e) {
				external.add(intent);
				return;
			}
		}
		existing.onStartCommand(intent, 0, ++startId);
	}

	/** The dialog on screen, if any. */
	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts on screen: the top activity's views, a dialog on it, and the latest toast. */
	public String texts() {
		StringBuilder sb = new StringBuilder();
		Activity a = top();
		if (a != null) {
			sb.append("[").append(a.getClass().getSimpleName()).append("]\n");
			collect(a.getWindow().getDecorView(), sb);
		}
		Dialog d = dialog();
		if (d != null && d.getWindow() != null) {
			sb.append("[dialog]\n");
			collect(d.getWindow().getDecorView(), sb);
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			sb.append("[toast] ").append(toast).append('\n');
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			CharSequence h = ((TextView) v).getHint();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			} else if (h != null && h.length() > 0) {
				sb.append('(').append(h).append(")\n");
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Writes a PNG of the screen to target/screens/ when what it shows has changed. */
	public void screen() {
		Activity a = top();
		if (a == null) {
			return;
		}
		String t = texts();
		if (t.equals(lastScreen)) {
			return;
		}
		lastScreen = t;
		try {
			View root = a.getWindow().getDecorView();
			int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			root.draw(canvas);
			Dialog d = dialog();
			if (d != null && d.getWindow() != null) {
				View dv = d.getWindow().getDecorView();
				canvas.save();
				canvas.translate(Math.max(0, (w - dv.getWidth()) / 2f), Math.max(0, (h - dv.getHeight()) / 2f));
				dv.draw(canvas);
				canvas.restore();
			}
			File dir = new File("target/screens");
			dir.mkdirs();
			String name = String.format("%s-%02d-%s.png", runName(), ++screenCount, a.getClass().getSimpleName());
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (Exception e) {
			System.err.println("screen: " + e);
		}
	}

	/** Types text into a field and clicks a view, as a user does, by id. */
	public void type(int id, String text) {
		View v = waitFor("view " + id, 10000, () -> visible(id));
		((TextView) v).setText(text);
		step();
	}

	public void click(int id) {
		View v = waitFor("view " + id, 10000, () -> visible(id));
		v.performClick();
		step();
	}

	/** A visible view with that id on the top activity or its dialog, or null. */
	public View visible(int id) {
		Dialog d = dialog();
		if (d != null && d.getWindow() != null) {
			View v = d.getWindow().getDecorView().findViewById(id);
			if (v != null && v.isShown()) {
				return v;
			}
		}
		Activity a = top();
		View v = a == null ? null : a.findViewById(id);
		return v != null && v.isShown() ? v : null;
	}

	/** The test class (or start command) that drives this run, to name its screens. */
	private static String runName() {
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			if (e.getClassName().endsWith("Test") || e.getClassName().endsWith("StartApp")) {
				return e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1);
			}
		}
		return "run";
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
