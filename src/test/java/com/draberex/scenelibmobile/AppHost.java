package com.draberex.scenelibmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.LibServer;

/* Hosts the app under Robolectric for the tests and the start: a phone with its storage mounted,
 * the stand-in server, and the main looper run until the app gets where it is going. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	/**
	 * Storage lives under target and is deleted before every test, so no test sees a library, id
	 * or list saved by another.
	 */
	static final File STORAGE = new File("target/storage").getAbsoluteFile();
	/**
	 * The app's own folder in external storage. Tests read the saved lib info, version and id
	 * files from here.
	 */
	static final File LIB_INFO = new File(STORAGE, "com.draberex.scenelibmobile/libinfo");
	static final File DATA = new File("stubs/data");

	private HttpServer mServer;

	@Before
	public void mountStorage() throws IOException {
		delete(STORAGE);
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	void startServer(File dataDir) throws IOException {
		// The port is fixed, so the old server must release it before a new one can bind.
		stopServer();
		mServer = LibServer.start(dataDir);
	}

	/* a copy of the stand-in server's data folder, with the files given as name, content, ... */
	static File data(String... files) throws IOException {
		File dir = new File("target/data").getAbsoluteFile();
		delete(dir);
		try (Stream<Path> s = Files.walk(DATA.toPath())) {
			for (Path p : (Iterable<Path>) s::iterator) {
				// Files.walk gives each folder before its contents, DATA itself first, so every
				// folder exists before files are copied into it.
				Files.copy(p, dir.toPath().resolve(DATA.toPath().relativize(p).toString()));
			}
		}
		for (int i = 0; i < files.length; i += 2) {
			// Names are relative to the copy and replace the copied file of the same name, e.g.
			// data("users.txt", "a b") swaps in a one-line users file.
			Files.writeString(new File(dir, files[i]).toPath(), files[i + 1]);
		}
		return dir;
	}

	static void delete(File f) throws IOException {
		if (f.exists()) {
			try (Stream<Path> s = Files.walk(f.toPath())) {
				// Reverse order deletes children before their folder, because File.delete fails on
				// a non-empty folder.
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	static String read(File f) throws IOException {
		return Files.readString(f.toPath());
	}

	/* lets the main looper and the app's threads run until done, for at most 10 s */
	static boolean runUntil(BooleanSupplier done) {
		// Gives up after 10 s and returns false rather than failing, so callers must assert the
		// result themselves.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Runs main-looper tasks due within 100 ms, such as the app's 100 ms delayed messages.
			// The sleep gives the app's background threads time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/* runs the app until it starts an activity, checks it is cls, and shows it */
	static <T extends Activity> T follow(Class<T> cls) {
		final Intent[] started = new Intent[1];
		runUntil(() -> (started[0] = nextStarted()) != null);
		// On a timeout started[0] is null, and the assertion then reports null instead of throwing
		// a NullPointerException.
		assertEquals(cls.getName(), started[0] == null ? null : started[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	static SplashActivity startApp() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}
}
