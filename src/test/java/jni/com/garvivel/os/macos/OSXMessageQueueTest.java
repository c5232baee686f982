package jni.com.garvivel.os.macos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralmelix.livemark.home.admin.ValueListener;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSXMessageQueueTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final OSXMessageQueue queue = new OSXMessageQueue();

	private final List<String> events = new CopyOnWriteArrayList<String>();

	private final ValueListener handler = new ValueListener() {
		@Override
		public boolean onUpdate(String application, String login) {
			events.add("launch? " + application + " " + login);
			return !application.endsWith("refused-app");
		}

		@Override
		public void onChange(String application, String login) {
			events.add("launched " + application + " " + login);
		}

		@Override
		public void onAdd(String application, String login) {
			events.add("ended " + application + " " + login);
		}

		@Override
		public void onRemove(String previousLogin, String login) {
		}
	};

	@After
	public void stopQueue() {
		queue.removeApplicationEventHandler(handler);
		queue.stop();
	}

	private String copyOfSleep(String name) throws Exception {
		File app = new File(folder.getRoot(), name);
		Files.copy(new File("/bin/sleep").toPath(), app.toPath());
		assertTrue(app.setExecutable(true));
		return app.getAbsolutePath();
	}

	/** The first scan reports the applications already running; later launches come after it. */
	private void awaitFirstScan() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (events.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	private void await(String event) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!events.contains(event) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(event + " not in " + events.size() + " events", events.contains(event));
	}

	@Test
	public void monitorReportsALaunchedApplicationAndTerminateEndsIt() throws Exception {
		String app = copyOfSleep("monitored-app");
		String login = System.getProperty("user.name");
		queue.start();
		assertTrue(queue.addApplicationEventHandler(handler));
		assertFalse(queue.addApplicationEventHandler(handler));
		awaitFirstScan();

		Process process = new ProcessBuilder(app, "30").start();
		await("launch? " + app + " " + login);
		await("launched " + app + " " + login);

		assertEquals(1, queue.terminateApplication(app, login));
		assertTrue(process.waitFor(5, TimeUnit.SECONDS));
		await("ended " + app + " " + login);
		assertEquals(0, queue.terminateApplication(app, login));
	}

	@Test
	public void aLaunchRefusedByAHandlerIsEnded() throws Exception {
		String app = copyOfSleep("refused-app");
		String login = System.getProperty("user.name");
		queue.start();
		queue.addApplicationEventHandler(handler);
		awaitFirstScan();

		Process process = new ProcessBuilder(app, "30").start();
		assertTrue(process.waitFor(5, TimeUnit.SECONDS));
		assertTrue(events.contains("launch? " + app + " " + login));
		assertFalse(events.contains("launched " + app + " " + login));
	}
}
