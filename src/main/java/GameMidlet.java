/*
 * Starts the game, keeps its saved state and loads its resources from the jar. On the first start,
 * startApp reads the one record of the "race" record store (stage, player id, then a count and
 * that many setting pairs), builds the canvas from it and shows the splash; a later start only
 * shows the canvas again and restarts its loader thread. saveState writes the same layout back and
 * runs on exit, after reset and when a setting is set with save on. Binary data, PNG images
 * (optionally from an image pack folder) and the id=text table of texts.txt are read from the jar
 * on request, the texts once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts: it creates the game's canvas and gives it its texts, data, images
 * and saved state.
 */
public class GameMidlet extends MIDlet {

	/**
	 * Both the load in startApp and saveState open the store under this name, and the tests delete
	 * it to simulate a phone with no saved game.
	 */
	static final String STORE_NAME = "race";

	/**
	 * Static and not final, so a test can replace it with a seeded Random to make races
	 * repeatable.
	 */
	static Random randomSource = new Random();

	public boolean soundEnabled;

	RaceCanvas canvas;
	Hashtable texts;
	Hashtable settings = new Hashtable();
	String imagePack;

	protected void startApp() {
		// startApp runs again after pauseApp; an existing canvas means the race and menus are kept
		// and only shown again.
		if (canvas != null) {
			resumeGame();
			return;
		}
		// The saved record holds the stage, the player id, then the settings as key and value.
		int stage = RaceCanvas.STAGE_INTRO;
		int playerId = -1;
		// Any failure, such as a missing or short record, is swallowed; values read before the
		// failure stay, and the rest keep the defaults of the intro stage and player id -1.
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			// Only record 1 is used; saveState keeps the store at that single record.
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				stage = in.readInt();
				playerId = in.readInt();
				// The count comes first, so the loop reads exactly as many key and value pairs as
				// saveState wrote.
				for (int i = in.readInt(); i > 0; i--) {
					settings.put(in.readUTF(), in.readUTF());
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		// Stage and player id are set before changeScreen, so the splash and loading already see
		// the saved game.
		canvas = new RaceCanvas(this);
		canvas.stage = stage;
		canvas.setPlayerId(playerId);
		canvas.changeScreen(RaceCanvas.SCREEN_SPLASH);
	}

	protected void pauseApp() {
		// Stopping the loader thread here pairs with resumeGame, which starts it again when the
		// phone resumes.
		canvas.stopLoader();
	}

	protected void destroyApp(boolean unconditional) {
		saveState();
	}

	void resumeGame() {
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startLoader();
	}

	void saveState() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The write order must match the read order in startApp.
			out.writeInt(canvas.stage);
			out.writeInt(canvas.playerId);
			out.writeInt(settings.size());
			for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
				String key = (String)keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String)settings.get(key));
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			// In an empty store the first added record gets id 1, which every later save
			// overwrites.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	void reset() {
		canvas.stage = RaceCanvas.STAGE_INTRO;
		try {
			// The stage image is reloaded for the intro stage; if that fails the alert is shown
			// but the reset stage is still saved.
			canvas.loadStageImage();
		} catch (IOException e) {
			canvas.showErrorAlert();
		}
		saveState();
	}

	String getSetting(String key) {
		return (String)settings.get(key);
	}

	/**
	 * With save false, several settings can be set and written once by a later saveState.
	 */
	void setSetting(String key, String value, boolean save) {
		settings.put(key, value);
		if (save) {
			saveState();
		}
	}

	/**
	 * Returns 0 to n - 1; n must be positive or nextInt throws.
	 */
	static int random(int n) {
		return randomSource.nextInt(n);
	}

	/**
	 * Reads the whole resource in 1024-byte chunks; id 7 reads "/7.bin", and a missing file or a
	 * read error gives null.
	 */
	static byte[] loadBytes(int id) {
		InputStream in = GameMidlet.class.getResourceAsStream("/" + id + ".bin");
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	Image loadImage(int id) throws IOException {
		// With imagePack "hd" and id 3 the path is "/hd/3.png"; with no pack it is "/3.png". A
		// missing file gives null instead of an exception.
		InputStream in = getClass().getResourceAsStream((imagePack == null ? "" : "/" + imagePack) + "/" + id + ".png");
		if (in == null) {
			return null;
		}
		return Image.createImage(in);
	}

	static void openImagePack(RaceCanvas canvas, String name) {
		canvas.dataStore.imagePack = name;
	}

	String getText(int id) {
		// The table is built only on the first call; if reading fails midway it keeps the lines
		// read so far and is not read again.
		if (texts == null) {
			// One text a line, as id=text.
			texts = new Hashtable();
			try {
				InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/texts.txt"), "UTF-8");
				StringBuffer line = new StringBuffer();
				int c;
				do {
					c = reader.read();
					// End of stream also ends the last line, so a file without a final newline
					// keeps its last text. A '\r' before '\n' stays at the end of the value.
					if (c == '\n' || c == -1) {
						String text = line.toString();
						int split = text.indexOf('=');
						// Lines without '=' or starting with it are skipped; "12=Go" stores "Go"
						// under the key "12".
						if (split > 0) {
							texts.put(text.substring(0, split), text.substring(split + 1));
						}
						line.setLength(0);
					} else {
						line.append((char)c);
					}
				} while (c != -1);
				reader.close();
			} catch (IOException e) {
			}
		}
		return (String)texts.get("" + id);
	}

	int readInt(int id) {
		// The text must exist and be a decimal number, or parseInt throws. The mask keeps the low
		// 16 bits: "70000" gives 4464 and "-1" gives 65535.
		return Integer.parseInt(getText(id)) & 0xffff;
	}

	int getSoundFormat() {
		// WAV where the phone plays it, tones otherwise.
		String[] types = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < types.length; i++) {
			if (types[i].equals("audio/x-wav")) {
				return 4;
			}
		}
		return 2;
	}
}
