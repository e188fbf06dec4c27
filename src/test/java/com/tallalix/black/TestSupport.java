package com.tallalix.black;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** Shared set-up: launchers in the package manager, a local HTTP server, asset overlays. */
final class TestSupport {

	/** Installs a GO launcher; a launchable one gets a MAIN/LAUNCHER activity; uid, if given, a raw "uid". */
	static void installLauncher(String pkg, String label, boolean launchable, int versionCode, String uid)
			throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// Without a uid no package file is made, so this launcher has no raw/uid to read.
		if (uid != null) {
			info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = uidApk(pkg, uid);
		}
		org.robolectric.shadows.ShadowPackageManager spm =
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		spm.installPackage(info);
		if (launchable) {
			// The activity name is made up; only its MAIN/LAUNCHER filter makes the launcher
			// launchable.
			ComponentName home = new ComponentName(pkg, pkg + ".Home");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			// Tests install the same package again to change its version code, so the activity is
			// added only once.
			spm.addActivityIfNotPresent(home);
			spm.addIntentFilterForActivity(home, filter);
		}
	}

	/** A package of pkg whose only resource is raw/uid, made by aapt. */
	private static String uidApk(String pkg, String uid) throws Exception {
		File dir = Files.createTempDirectory("uid").toFile();
		new File(dir, "res/raw").mkdirs();
		Files.write(new File(dir, "res/raw/uid").toPath(), uid.getBytes("UTF-8"));
		// aapt needs a manifest; its package is the launcher's name.
		Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
				+ "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"/>").getBytes("UTF-8"));
		String apk = new File(dir, "uid.apk").getPath();
		// Needs aapt on the PATH and a framework-res.apk at this path; any non-zero exit fails the
		// test.
		Process aapt = new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-S", dir + "/res",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk).inheritIO().start();
		assertTrue(aapt.waitFor() == 0);
		return apk;
	}

	/** Adds these files to the app's assets, as a build that ships them would. */
	static void overlayAssets(Map<String, byte[]> assets) throws IOException {
		File apk = File.createTempFile("assets", ".apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
			// Entries under assets/ are what the added asset path serves as assets.
			zip.putNextEntry(new ZipEntry("assets/" + asset.getKey()));
			zip.write(asset.getValue());
		}
		zip.close();
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
	}

	/** Presses a button of the dialog in front. */
	static void press(int which) {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 10 s. Each round sleeps 20 ms and then idles the main looper, so
		// callbacks that other threads posted get to run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Records each POST body and answers it OK; serves body to a GET. */
	static class LocalServer implements HttpHandler {
		/**
		 * Server threads add records while the test thread reads them.
		 */
		final List<String> records = new CopyOnWriteArrayList<String>();
		final byte[] body;
		final HttpServer server;
		/**
		 * Set by the test thread and read on the server's threads.
		 */
		volatile int status = 200;

		/** On the port of the statistics_url setting. */
		LocalServer() throws IOException {
			// Takes the port from statistics_url, so the app's posts reach this server unchanged.
			this(new URL(RuntimeEnvironment.getApplication().getString(R.string.statistics_url)).getPort(), null);
		}

		LocalServer(int port, byte[] body) throws IOException {
			this.body = body;
			// A backlog of 0 leaves the queue length to the system default.
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			server.createContext("/", this);
			server.start();
		}

		String url(String path) {
			return "http://localhost:" + server.getAddress().getPort() + path;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			FileUtil.copy(exchange.getRequestBody(), in);
			// A POST always gets "OK"; any other method gets body.
			byte[] answer = body;
			if ("POST".equals(exchange.getRequestMethod())) {
				records.add(in.toString("UTF-8"));
				answer = "OK".getBytes("UTF-8");
			}
			exchange.sendResponseHeaders(status, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		}

		void stop() {
			// A delay of 0 closes the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}
}
