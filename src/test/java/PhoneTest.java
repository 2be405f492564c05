import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator without a window, in this JVM, and drives it through the
 * canvas's own key handlers and commands. Every test begins at the main menu.
 */
public abstract class PhoneTest {

	static final String VERSION = "1.2.3";
	/** The phone's soft keys: the right one selects and goes on, the left one goes back and pauses. */
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	static GameMidlet midlet;
	static RaceCanvas canvas;
	static HttpServer server;

	@Before
	public void atMenu() throws Exception {
		// The emulator starts once for the whole JVM; later tests reuse it.
		if (midlet == null) {
			File jad = new File("target/test.jad");
			FileWriter out = new FileWriter(jad);
			// The game reads its version from this line of the jad.
			out.write("MIDlet-Version: " + VERSION + "\n");
			out.close();
			// The cast below works only if the game and the tests share a class loader.
			Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", jad.getPath(), "GameMidlet"});
			use((GameMidlet)MIDletBridge.getCurrentMIDlet());
		}
		// Each test waits for loading to end, then starts from the root commands.
		waitUntil(() -> canvas.loadProgress == 100);
		canvas.showCommands(canvas.rootCommands);
	}

	/** Starts the game again as on a phone that has no saved game, and waits for its menu. */
	static void freshStart() throws Exception {
		try {
			// A store that is not there is already the fresh state.
			RecordStore.deleteRecordStore(GameMidlet.STORE_NAME);
		} catch (RecordStoreNotFoundException e) {
		}
		GameMidlet started = new GameMidlet();
		started.startApp();
		use(started);
		waitFor(RaceCanvas.SCREEN_MENU);
	}

	static int savedStage() throws Exception {
		RecordStore store = RecordStore.openRecordStore(GameMidlet.STORE_NAME, false);
		// The stage is the first int of record 1, as saveState writes it.
		int stage = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
		store.closeRecordStore();
		return stage;
	}

	/** Makes a started MIDlet the one the tests drive, and stops the loop of the one before. */
	static void use(GameMidlet started) {
		// Only one game loop may run at a time, so the previous one is stopped.
		if (canvas != null) {
			canvas.stopLoader();
		}
		midlet = started;
		canvas = started.canvas;
	}

	/** Waits up to 30 s for what the game's threads do; the caller asserts the outcome. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// A timeout does not fail here; the caller's assert does.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
	}

	static void waitFor(int screen) throws InterruptedException {
		waitUntil(() -> canvas.screen == screen);
		assertEquals(screen, canvas.screen);
	}

	/**
	 * Runs an action on the phone's event thread, as its keys and commands come, and gives the
	 * screen's thread the moment a player's next key would: it reads the screen as it starts.
	 */
	static void onEventThread(Runnable action) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			action.run();
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		Thread.sleep(20);
	}

	static void press(int keyCode) throws InterruptedException {
		onEventThread(() -> {
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
		});
	}

	static void command(Command command, Displayable displayable) throws InterruptedException {
		onEventThread(() -> canvas.commandAction(command, displayable));
	}

	static void select(String label) throws InterruptedException {
		// At most one step per entry, so a label that isn't there stops the loop and the assert
		// fails.
		for (int i = 0; i < canvas.activeCommands.length && !canvas.activeCommands[canvas.commandIndex].getLabel().equals(label); i++) {
			press(Canvas.KEY_NUM8);
		}
		assertEquals(label, canvas.activeCommands[canvas.commandIndex].getLabel());
		press(Canvas.KEY_NUM5);
	}

	static String labels() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < canvas.activeCommands.length; i++) {
			result.append(i == 0 ? "" : ",").append(canvas.activeCommands[i].getLabel());
		}
		return result.toString();
	}

	static String text() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < canvas.textLines.size(); i++) {
			result.append(canvas.textLines.elementAt(i));
		}
		return result.toString();
	}

	static String text(int id) {
		return midlet.getText(id);
	}

	static String text(int id, String value) {
		String text = text(id);
		int at = text.indexOf('%');
		// A placeholder is '%' plus one more character, and both are replaced. Without a '%',
		// substring throws.
		return text.substring(0, at) + value + text.substring(at + 2);
	}

	static void stopLoop() throws InterruptedException {
		// The thread is taken before stopping it, so join waits for the right one to end.
		Thread loop = canvas.loaderThread;
		canvas.stopLoader();
		if (loop != null) {
			loop.join();
		}
	}

	/**
	 * Runs the race in steps of 10 ms until it ends, steering the player's car with 4 and 6 the
	 * way the other cars steer, and painting it as the phone would.
	 */
	static void race() throws InterruptedException {
		stopLoop();
		Graphics screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
		int held = 0;
		// At most 600000 ms of race time, in 10 ms steps.
		for (int time = 0; time < 600000 && canvas.screen == RaceCanvas.SCREEN_RACE; time += 10) {
			CarPhysics player = canvas.cars[canvas.playerCar];
			player.computeFlags();
			// When both flags are set, 4 wins.
			int key = (player.flags & RaceCanvas.KEY_4) != 0 ? Canvas.KEY_NUM4 : (player.flags & RaceCanvas.KEY_6) != 0 ? Canvas.KEY_NUM6 : 0;
			// Key events are sent only on a change, so a held key stays pressed between steps.
			if (key != held) {
				canvas.keyReleased(held);
				if (key != 0) {
					canvas.keyPressed(key);
				}
				held = key;
			}
			canvas.updateScreen(10);
			// Painting every 100 ms of race time also runs the drawing code. Nothing is painted
			// once the race screen has gone.
			if (time % 100 == 0 && canvas.screen == RaceCanvas.SCREEN_RACE) {
				canvas.paint(screen);
			}
		}
		canvas.keyReleased(held);
		assertTrue("the race ends", canvas.screen != RaceCanvas.SCREEN_RACE);
	}

	/** The score server stand-in on a free port, reached through Java's HTTP proxy setting. */
	static void startServer() throws Exception {
		// Port 0 picks a free port. It is closed so the server can bind it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		server = ScoreServer.start(port);
		// The game's requests go to this local server whatever host the URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	static void stopServer() {
		server.stop(0);
	}

	static void waitForCurrent(Displayable expected) throws InterruptedException {
		Display display = Display.getDisplay(midlet);
		waitUntil(() -> display.getCurrent() == expected);
		assertSame(expected, display.getCurrent());
	}

	static void waitForText(String expected) throws InterruptedException {
		waitUntil(() -> canvas.screen == RaceCanvas.SCREEN_TEXT_PAGED && text().equals(expected));
		assertEquals(expected, text());
	}
}
