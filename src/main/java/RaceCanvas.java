/*
 * Runs a pseudo-3D racing game on a full-screen canvas. It loads track, image and sprite data from
 * binary resources and, each frame, projects the track rows and the cars into a list of draw
 * commands that are painted along with menus, text pages and a race display. One screen id decides
 * what updateScreen, drawScreen and handleKeys do. changeScreen loads and releases the images a
 * screen needs, then starts a new loader thread whose run method loads resources, submits the
 * form, or runs the frame loop. Held keys are kept as a bit mask that menus compare against single
 * key bits and that the player's car reads each frame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The class is its own Runnable for the loader or frame thread. It also listens for commands from
 * the entry form and the locale list, and handleKeys calls commandAction directly for menu rows.
 * The item listener watches the form's language field.
 */
public class RaceCanvas extends FullCanvas implements Runnable,
    CommandListener,
    ItemStateListener {

	// SYSTEM

	public GameMidlet resources;

	/**
	 * Each element is a Vector of SpriteSheet or TileLayer objects; paintLayer draws one of them
	 * by its index.
	 */
	Vector layers = new Vector();

	public void setResources(GameMidlet resources) {
		this.resources = resources;
	}

	/**
	 * Refers to the layer newLayer made last; addToLayer is given an explicit index and does not
	 * use this field.
	 */
	Vector currentLayer;

	/**
	 * Returns the new layer's index for addToLayer and paintLayer. Indices count up from 0, and no
	 * code here removes a layer, so an index stays valid.
	 */
	public int newLayer() {
		currentLayer = new Vector();
		layers.addElement(currentLayer);
		return layers.size() - 1;
	}

	public void paint(Graphics graphics) {
		// Called by the platform after repaint; the frame loops call serviceRepaints, so each
		// frame is fully painted before the loop sleeps.
		drawScreen(graphics);
	}

	public void playSoundOnce(int i) {
		playSound(i, false);
	}

	public void playSound(int i, boolean loop) {
		// The load flag is passed through as true.
		loadAndPlaySound(i, loop, true);
	}

	/**
	 * These three vectors hold the cache of sounds that have been loaded. An entry at the same
	 * index in soundIds and soundTypes gives the resource id and format of a loaded sound.
	 */
	Vector sounds = new Vector();
	Vector soundIds = new Vector();
	Vector soundTypes = new Vector();

	/**
	 * Returns at once when sound is disabled. Otherwise it stops every cached sound first, so only
	 * one sound plays at a time. A cached id is replayed. An unknown id is loaded, tagged with the
	 * current sound format and cached before it plays.
	 */
	public void loadAndPlaySound(int i, boolean loop, boolean load) {
		if (!resources.soundEnabled) {
			return;
		}
		stopSounds();
		byte[] data = null;
		int type = 0;

		Sound sound;

		// indexOf compares with Integer.equals, so a fresh Integer finds the stored entry with the
		// same value.
		if (soundIds.indexOf(new Integer(i)) > -1) {
			type = ((Integer)soundTypes.elementAt(soundIds.indexOf(new Integer(i)))).intValue();

			// A loop count of 0 repeats the sound until it is stopped, and 1 plays it once.
			// Playback failures are swallowed so a sound problem never interrupts the game.
			try {
				((Sound)sounds.elementAt(soundIds.indexOf(new Integer(i)))).play(loop ? 0 : 1);
			} catch (Exception e) {}

		} else {
			try {
				// If the bytes can't be read, it returns before anything is cached, so a later
				// call for the same id tries to load again.
				data = GameMidlet.loadBytes(i);
				if (data == null) return;
			} catch (Exception e2) {
				return;
			}

			type = resources.getSoundFormat();

			soundIds.addElement(new Integer(i));
			soundTypes.addElement(new Integer(type));

			// Only formats 2 and 4 build a Sound; each maps to a different format argument for the
			// Sound constructor.
			if (type == 2) {
				sound = new Sound(data, 1);
				try {
					sounds.addElement(sound);
					sound.play(loop ? 0 : 1);
				} catch (Exception e) {

				}
			} else if (type == 4) {
				sound = new Sound(data, 5);
				try {
					sounds.addElement(sound);
					sound.play(loop ? 0 : 1);
				} catch (Exception e) {

				}
			}
		}
	}

	public void stopSounds() {
		// Stops every cached sound, whether or not it is playing.
		for (int i = 0; i < sounds.size(); i++) {
			((Sound)sounds.elementAt(i)).stop();
		}
	}

	public void addToLayer(int layer, Object obj) {
		((Vector)layers.elementAt(layer)).addElement(obj);
	}

	/**
	 * Walks the layer from its last element to its first, so the object added first is painted
	 * last and ends up on top. Elements of other types are skipped.
	 */
	public void paintLayer(int layer, Graphics graphics, int x, int y) {
		Vector vector = ((Vector)layers.elementAt(layer));
		int i;
		for (i = vector.size() - 1; i >= 0; i--) {

			Object obj = vector.elementAt(i);
			if (obj instanceof SpriteSheet) {
				((SpriteSheet)obj).drawAt(graphics, x, y);
			} else if (obj instanceof TileLayer) {
				((TileLayer)obj).drawMap(graphics, x, y);
			}
		}
	}

	// INPUT

	public void setActive(boolean active) {
	}

	// ENGINE

	private int defaultFrameInterval = 100;
	/**
	 * runGameLoop keeps going only while it runs on this thread. Setting this field to null or to
	 * another thread ends the loop after the frame in progress.
	 */
	public Thread gameThread = null;
	/**
	 * Target frame period in milliseconds for runGameLoop. When it is 0, every frame sleeps only
	 * the 5 ms minimum.
	 */
	int frameInterval = 0;

	/**
	 * Signed byte table indexed 0 to 255 (updateRace masks with 0xff). interpolate reads only
	 * indices 0 to 63, and initEngine reads 64 to 191.
	 */
	public byte[] sineTable;

	/**
	 * The two soft-key codes are stored as unsigned 16-bit ints in settings 5000 and 5001. Values
	 * above INT16_MAX are moved into the negative range, so a stored 65530 becomes -6. resources
	 * must be set here first because loadCommands and others read it.
	 */
	public void loadSettings(GameMidlet resources) {
		setResources(resources);
		sineTable = GameMidlet.loadBytes(5);
		for (int i = 0; i < 2; i++) {
			customKeyCodes[i] = resources.readInt(5000 + i);
			if (customKeyCodes[i] > INT16_MAX) customKeyCodes[i] -= 65536;

		}
	}

	/**
	 * Runs the game loop for as long as the current thread is the game thread.
	 */
	public void runGameLoop() {
		// Only a thread whose reference is stored in gameThread may call this. Each pass updates
		// the scene with the measured elapsed time, paints synchronously, then sleeps for what is
		// left of frameInterval.
		long now, last;

		last = System.currentTimeMillis();
		long minSleep = 5;

		while (Thread.currentThread() == gameThread && gameThread != null) {
			now = System.currentTimeMillis();

			// Time since the last frame update
			long elapsed = (int)(now - last);
			last = now;

			updateScreen(elapsed);

			repaint();

			serviceRepaints();

			// Sleep for the rest of the frame interval
			try {
				long sleep = frameInterval;

				// Subtracts the time spent updating and painting, so a 100 ms interval with 30 ms
				// of work sleeps 70 ms.
				sleep -= (System.currentTimeMillis() - now);

				// Sleeps at least minSleep ms even when the frame overran, so other threads still
				// get time to run.
				Thread.sleep(Math.max(minSleep, sleep));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Bit mask of the KEY_* bits currently held down. Presses set bits, releases clear them, and
	 * showNotify resets the mask to 0.
	 */
	protected long keyState;

	public long getKeyState() {
		return keyState;
	}

	/**
	 * Sets the bit for one key and then reports the whole mask. Keypad digits, # and * are checked
	 * first, then the two custom soft-key codes, and only then the device game action. Unless
	 * altKeys is set, the arrow and fire keys share bits with 4, 6, 2, 8 and 5, so menus that test
	 * the digit bits also work with a joystick.
	 */
	public void pressKey(int keyCode) {

		int gameAction = 0;
		if (keyCode == Canvas.KEY_NUM0) {
			keyState |= KEY_0;
		} else if (keyCode == Canvas.KEY_NUM1) {
			keyState |= KEY_1;
		} else if (keyCode == Canvas.KEY_NUM2) {
			keyState |= KEY_2;
		} else if (keyCode == Canvas.KEY_NUM3) {
			keyState |= KEY_3;
		} else if (keyCode == Canvas.KEY_NUM4) {
			keyState |= KEY_4;
		} else if (keyCode == Canvas.KEY_NUM5) {
			keyState |= KEY_5;
		} else if (keyCode == Canvas.KEY_NUM6) {
			keyState |= KEY_6;
		} else if (keyCode == Canvas.KEY_NUM7) {
			keyState |= KEY_7;
		} else if (keyCode == Canvas.KEY_NUM8) {
			keyState |= KEY_8;
		} else if (keyCode == Canvas.KEY_NUM9) {
			keyState |= KEY_9;
		} else if (keyCode == Canvas.KEY_POUND) {
			keyState |= KEY_HASH;
		} else if (keyCode == Canvas.KEY_STAR) {
			keyState |= KEY_STAR;
		} else if (keyCode == customKeyCodes[0]) {
			keyState |= KEY_SOFT_LEFT;
		} else if (keyCode == customKeyCodes[1]) {
			keyState |= KEY_SOFT_RIGHT;
		} else {
			try {
				// getGameAction can throw for a code with no meaning on the device; gameAction
				// then stays 0 and matches no branch.
				gameAction = getGameAction(keyCode);
			} catch (Exception e) {
			}
			if (gameAction == Canvas.LEFT) {
				if (altKeys) {
					keyState |= KEY_LEFT;
				} else {
					keyState |= KEY_4;
				}
			} else if (gameAction == Canvas.RIGHT) {
				if (altKeys) {
					keyState |= KEY_RIGHT;
				} else {
					keyState |= KEY_6;
				}
			} else if (gameAction == Canvas.UP) {
				if (altKeys) {
					keyState |= KEY_UP;
				} else {
					keyState |= KEY_2;
				}
			} else if (gameAction == Canvas.DOWN) {
				if (altKeys) {
					keyState |= KEY_DOWN;
				} else {
					keyState |= KEY_8;
				}
			} else if (gameAction == Canvas.FIRE) {
				if (altKeys) {
					keyState |= KEY_FIRE;
				} else {
					keyState |= KEY_5;
				}
			}
		}

		// The handlers compare the mask for equality with one bit. A press while another key is
		// still held therefore forms a two-bit mask and is ignored.
		if (keyState != 0) handleKeys(keyState);
	}

	/**
	 * Clears the game-action bit first and the keypad bit second. A key can be both a digit and a
	 * direction, so each mapping removes what its own press might have set. Every release then
	 * ends text scrolling through clearKeys.
	 */
	public final void keyReleased(int keyCode) {
		// The legacy layout sets other bits than the ones cleared below, so it clears them all.
		if (legacyKeys) {
			keyState = 0;
		}
		int gameAction = 0;

		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (gameAction == Canvas.LEFT) {
			if (altKeys) {
				keyState &= ~KEY_LEFT;
			} else {
				keyState &= ~KEY_4;
			}
		} else if (gameAction == Canvas.RIGHT) {
			if (altKeys) {
				keyState &= ~KEY_RIGHT;
			} else {
				keyState &= ~KEY_6;
			}
		} else if (gameAction == Canvas.UP) {
			if (altKeys) {
				keyState &= ~KEY_UP;
			} else {
				keyState &= ~KEY_2;
			}
		} else if (gameAction == Canvas.DOWN) {
			if (altKeys) {
				keyState &= ~KEY_DOWN;
			} else {
				keyState &= ~KEY_8;
			}
		} else if (gameAction == Canvas.FIRE) {
			if (altKeys) {
				keyState &= ~KEY_FIRE;
			} else {
				keyState &= ~KEY_5;
			}
		}

		if (keyCode == Canvas.KEY_NUM0) {
			keyState &= ~KEY_0;
		} else if (keyCode == Canvas.KEY_NUM1) {
			keyState &= ~KEY_1;
		} else if (keyCode == Canvas.KEY_NUM2) {
			keyState &= ~KEY_2;
		} else if (keyCode == Canvas.KEY_NUM3) {
			keyState &= ~KEY_3;
		} else if (keyCode == Canvas.KEY_NUM4) {
			keyState &= ~KEY_4;
		} else if (keyCode == Canvas.KEY_NUM5) {
			keyState &= ~KEY_5;
		} else if (keyCode == Canvas.KEY_NUM6) {
			keyState &= ~KEY_6;
		} else if (keyCode == Canvas.KEY_NUM7) {
			keyState &= ~KEY_7;
		} else if (keyCode == Canvas.KEY_NUM8) {
			keyState &= ~KEY_8;
		} else if (keyCode == Canvas.KEY_NUM9) {
			keyState &= ~KEY_9;
		} else if (keyCode == Canvas.KEY_POUND) {
			keyState &= ~KEY_HASH;
		} else if (keyCode == Canvas.KEY_STAR) {
			keyState &= ~KEY_STAR;
		} else if (keyCode == customKeyCodes[0]) {
			keyState &= ~KEY_SOFT_LEFT;
		} else if (keyCode == customKeyCodes[1]) {
			keyState &= ~KEY_SOFT_RIGHT;
		}

		clearKeys(keyState);
	}

	protected void showNotify() {
		// A key released while another screen was shown never reached this canvas. An alert
		// shown over it doesn't always hide it first, so the keys are forgotten as it comes back.
		keyState = 0;
	}

	/**
	 * Each key has its own bit in an int, so all KEY_* values fit in the long keyState. The
	 * KEY_BIT_n names are named only by their bit position.
	 */
	public final static int KEY_0 = 1 << 0;
	public final static int KEY_1 = 1 << 1;
	public final static int KEY_2 = 1 << 2;
	public final static int KEY_3 = 1 << 3;
	public final static int KEY_4 = 1 << 4;
	public final static int KEY_5 = 1 << 5;
	public final static int KEY_6 = 1 << 6;
	public final static int KEY_7 = 1 << 7;
	public final static int KEY_8 = 1 << 8;
	public final static int KEY_9 = 1 << 9;
	public final static int KEY_STAR = 1 << 10;
	public final static int KEY_HASH = 1 << 11;
	public final static int KEY_BIT_12 = 1 << 12;

	public final static int KEY_BIT_13 = 1 << 13;

	public final static int KEY_SOFT_LEFT = 1 << 14;
	public final static int KEY_SOFT_RIGHT = 1 << 15;

	public final static int KEY_BIT_16 = 1 << 16;
	public final static int KEY_BIT_17 = 1 << 17;
	public final static int KEY_BIT_18 = 1 << 18;
	public final static int KEY_BIT_19 = 1 << 19;
	public final static int KEY_BIT_20 = 1 << 20;
	public final static int KEY_BIT_21 = 1 << 21;
	public final static int KEY_LEFT = 1 << 22;
	public final static int KEY_RIGHT = 1 << 23;
	public final static int KEY_UP = 1 << 24;
	public final static int KEY_DOWN = 1 << 25;
	public final static int KEY_FIRE = 1 << 26;

	/**
	 * Has the same value as KEY_1, so testing it is the same as testing KEY_1.
	 */
	public final static int KEY_BIT_1 = 1 << 1;

	/**
	 * Key codes that mean the left soft key and the right soft key, in that order. loadSettings
	 * loads them, and they are tested before game actions, so they take priority.
	 */
	public int[] customKeyCodes = new int[2];
	/**
	 * When true, the direction and fire game actions set KEY_LEFT to KEY_FIRE instead of the digit
	 * bits 4, 6, 2, 8 and 5.
	 */
	public boolean altKeys = false;

	// COMMON

	static final int MAX_DRAW_COMMANDS = 300;
	/**
	 * addObject returns -1 once this many objects are active. Each lane bucket also holds this
	 * many indices, so every visible object fits in a bucket.
	 */
	static final int MAX_OBJECTS = 30;
	/**
	 * setCameraOffset keeps cameraOffset within this distance of the track distance at the camera.
	 */
	static final int CAMERA_RANGE = 5120;

	/**
	 * Set by initEngine and used for text, images and settings; it is the same object that
	 * loadSettings stores in resources.
	 */
	public GameMidlet dataStore;
	long animTime;
	public byte[] inverseSine;

	/**
	 * Depth of each drawn row in 1/256 of a track unit. loadTrack sets every entry to 256, so each
	 * row covers one whole segment unit.
	 */
	int[] segmentWidths;
	int trackLength;
	/**
	 * -1 makes the first loadTrackHeader call always load the track.
	 */
	int loadedTrack = -1;

	int segmentCount;
	/**
	 * Each row holds four shorts from the header. [0] is the length in whole units, [1] is the
	 * amount added to distance over the segment, [2] is the height change, and [3] is an index
	 * into spriteFrameMap.
	 */
	int[][] segments;
	/**
	 * Sum of the segment lengths. Track positions are counted in 1/256 units, so one lap spans
	 * trackSpan << 8.
	 */
	int trackSpan;
	public int trackPosition;
	public int steerOffset;
	public int cameraOffset;
	public int lookAhead = 500;
	public int distance;
	public int baseHeight;
	int currentBank;
	/**
	 * Number of rows drawn ahead of the camera; every per-lane array is sized from it.
	 */
	int laneCount;

	int imageCount;
	Image[] images;
	/**
	 * Each sprite is [image index, source x, source y, width, height] in the shared images array.
	 * addSprite draws it by shifting the image left and up by the source offset and clipping to
	 * the width and height.
	 */
	int[][] sprites;
	/**
	 * Indexed by frame and then by lane. Slots 0 to laneCount-1 hold flat five-int part records,
	 * and slot laneCount holds a one-element array with the parent frame id.
	 */
	int[][][] frameSprites;
	/**
	 * For each segment type, the list of frame ids that updateRace cycles through row by row.
	 */
	int[][] spriteFrameMap;

	/**
	 * Slot lane+1 holds a lane's width, taken from frames whose parent is 255. Slot 0 repeats slot
	 * 1, so drawFrame's spread is 0 for the first lane.
	 */
	int[] segmentScales;

	TileLayer background;
	/**
	 * These start as the canvas size and are replaced by the rectangle stored in the track file.
	 * horizonY is measured from viewY.
	 */
	int viewX;
	int viewY;
	int viewWidth = getWidth();
	int viewHeight = getHeight();
	int horizonY;

	int bounce;
	int bounceAmplitude;

	int spriteCount;
	/**
	 * Each row is [image index or negative ARGB colour, x, y, width, height, source x, source y].
	 * spriteCount tells how many rows are in use for the frame being built.
	 */
	int[][] drawCommands;

	int loadedSpriteGroups;
	/**
	 * The three tables are indexed by the group number that loadSpriteGroup returns and always
	 * grow together.
	 */
	int[][][] spriteTables;
	int[][][][] frameTables;
	int[][][][] animTables;

	int activeObjects;
	/**
	 * Each object row is [group, animation, animation step from 1, the step's second value, track
	 * x, track position, z, heading, visible flag].
	 */
	int[][] objects;

	/**
	 * Bucket b holds the indices of visible objects in row laneCount-1-b ahead of the camera.
	 * Bucket 0 is the farthest row, matching the order in which updateRace draws lanes.
	 */
	int[][] laneBuckets;
	int[] laneBucketSizes;

	/**
	 * -1 means followObject leaves the camera where setCamera last put it.
	 */
	int followIndex = -1;
	int segmentIndex;
	int segmentOffset;
	int segmentY;

	/**
	 * Must run before anything reads resources or the tables. It loads settings and the sine
	 * table, allocates the fixed object and draw-command arrays, and builds inverseSine.
	 */
	public void initEngine(GameMidlet dataStore) {
		loadSettings(dataStore);
		this.dataStore = dataStore;
		activeObjects = 0;
		objects = new int[MAX_OBJECTS][9];
		drawCommands = new int[MAX_DRAW_COMMANDS][7];
		imageCount = 0;
		// Build the inverse of the sine table: sine value -> angle
		inverseSine = new byte[256];
		// Reads the table at offsets 64 to 191 and files each value v under index 127+v. The first
		// i to reach a given value keeps that index.
		for (int i = 0; i < 128; i++) {
			if (inverseSine[127 + sineTable[64 + i]] == 0) {
				inverseSine[127 + sineTable[64 + i]] = (byte)i;
			}
		}
		// Gaps are filled forward with the last angle seen, so each index from 0 to 253 ends with
		// an angle. A stored 0 counts as a gap and is overwritten too.
		inverseSine[0] = 127;
		byte last = 127;
		for (int i = 0; i < 254; i++) {
			if (inverseSine[i] == 0) {
				inverseSine[i] = last;
			} else {
				last = inverseSine[i];
			}
		}
	}

	/**
	 * The first byte names the track resource. The full track, with its images, is loaded only
	 * when it differs from the one already loaded, so repeated races reuse it. The segment list is
	 * then read as segmentCount rows of four shorts.
	 */
	public void loadTrackHeader(int id) throws IOException {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameMidlet.loadBytes(id)));
		int trackId = stream.readByte() & 0xff;
		if (trackId != loadedTrack) {
			loadTrack(trackId);
		}
		// Reset before the loop sums the new lengths; otherwise a second header would add to the
		// first header's span.
		trackSpan = 0;
		segmentCount = stream.readShort();
		segments = new int[segmentCount][4];
		int totalDistance = 0;
		for (int i = 0; i < segmentCount; i++) {
			for (int j = 0; j < 4; j++) {
				segments[i][j] = stream.readShort();
			}
			trackSpan += segments[i][0];
			totalDistance += segments[i][1];
		}
		stream.close();
	}

	/**
	 * Grows the shared images array by 8 slots when it is full and fills the next slot. The new
	 * image's index is imageCount-1 after the call. A null image raises IOException.
	 */
	Image loadIndexedImage(int id) throws IOException {
		if (images == null || imageCount == images.length) {
			Image[] old = images;
			images = new Image[imageCount + 8];
			if (old != null) {
				System.arraycopy(old, 0, images, 0, old.length);
			}
		}
		Image image = images[imageCount++] = dataStore.loadImage(id);
		if (image == null) {
			throw new IOException();
		}
		return image;
	}

	/**
	 * Reads the track resource in a fixed order: the lane count, the view rectangle and horizon,
	 * the image pack names and image list, the sprite table, the background tile map, the frames
	 * with their parts, and the frame maps per segment type. Sprite image numbers are offsets from
	 * firstImage, so images loaded before this call keep their indices.
	 */
	public void loadTrack(int trackId) throws IOException {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameMidlet.loadBytes(trackId)));
		// -1 matches no bank, so the first image that names a bank always opens its pack.
		currentBank = -1;
		laneCount = stream.readByte() & 0xff;
		segmentWidths = new int[laneCount];
		trackLength = 0;
		for (int i = 0; i < laneCount; i++) {
			// Every lane gets a fixed width of 256, one whole unit; trackLength is their sum.
			segmentWidths[laneCount - 1 - i] = 256;
			trackLength += segmentWidths[laneCount - 1 - i];
		}
		segmentScales = new int[laneCount + 1];
		laneBuckets = new int[laneCount][30];
		laneBucketSizes = new int[laneCount];
		viewX = stream.readShort();
		viewY = stream.readShort();
		viewWidth = stream.readShort();
		viewHeight = stream.readShort();
		horizonY = stream.readShort();
		int nameCount = stream.readByte() & 0xff;
		String[] names = new String[nameCount];
		for (int i = 0; i < nameCount; i++) {
			names[i] = stream.readUTF();
		}
		int count = stream.readByte() & 0xff;
		int firstImage = imageCount;
		for (int i = 0; i < count; i++) {
			// The low byte is the image id inside a pack and the high byte is the bank, so 0x0203
			// means image 3 of bank 2. Bank 255 keeps whatever pack is open, and a pack is
			// reopened only when the bank changes.
			int entry = stream.readShort() & 0xffff;
			int imageId = entry & 0xff;
			int bank = entry >> 8;
			if (bank != 255 && bank != currentBank) {
				GameMidlet.openImagePack(this, names[bank]);
				currentBank = bank;
			}
			loadIndexedImage(imageId);
			advanceLoadProgress();
		}
		short total = stream.readShort();
		sprites = new int[total][5];
		for (int i = 0; i < total; i++) {
			sprites[i][0] = firstImage + (stream.readByte() & 0xff);
			// A source x of -1 marks a sprite that uses the whole image, so the origin becomes 0
			// and the size is taken from the image.
			if ((sprites[i][1] = stream.readShort()) != -1) {
				for (int j = 2; j < 5; j++) {
					sprites[i][j] = stream.readShort();
				}
				// Heights are raised to at least 2 pixels.
				sprites[i][4] = Math.max(2, sprites[i][4]);
			} else {
				sprites[i][1] = 0;
				sprites[i][3] = images[sprites[i][0]].getWidth();
				sprites[i][4] = images[sprites[i][0]].getHeight();
			}
		}
		short backgroundSprite = stream.readShort();
		int tileWidth = stream.readByte() & 0xff;
		int mapLength = stream.readByte() & 0xff;
		byte[] map = new byte[mapLength];
		for (int i = 0; i < mapLength; i++) {
			map[i] = stream.readByte();
		}
		// A one-row map of mapLength tiles cut from the image of backgroundSprite, each tileWidth
		// wide and as tall as the image.
		background = new TileLayer(mapLength, 1, images[sprites[backgroundSprite][0]], tileWidth,
		    images[sprites[backgroundSprite][0]].getHeight(), map, getWidth(), getHeight());
		int frameCount = stream.readByte() & 0xff;
		frameSprites = new int[frameCount][laneCount + 1][];
		for (int f = 0; f < frameCount; f++) {
			// A parent of 255 marks a root frame. For other frames drawFrame draws the parent
			// first and spreads this frame's parts sideways.
			int parent = stream.readByte() & 0xff;
			frameSprites[f][laneCount] = new int[]{parent};
			for (int lane = 0; lane < laneCount; lane++) {
				int n = stream.readByte() & 0xff;
				frameSprites[f][lane] = new int[n * 5];
				int pos = 0;
				for (int k = 0; k < n; k++) {
					// A part starting with a sprite id of 0 or more is [sprite, x, y] plus two
					// unused slots. A negative first value is a colour followed by x, y, width and
					// height.
					if ((frameSprites[f][lane][pos++] = stream.readShort()) >= 0) {
						for (int j = 0; j < 2; j++) {
							frameSprites[f][lane][pos++] = stream.readShort();
						}
						if (parent == 255) {
							// Root frames set the lane's width; when a lane has several parts, the
							// last one read wins.
							segmentScales[lane + 1] = sprites[frameSprites[f][lane][pos - 3]][3];
						}
						// Skips the two unused slots so every record stays five ints long.
						pos += 2;
					} else {
						// negative entries are 12-bit colours, expanded to ARGB
						int color = frameSprites[f][lane][pos - 1];
						// Each 4-bit channel becomes the high nibble of its byte, so a read value
						// of -1 becomes 0xFFF0F0F0. The alpha byte keeps the value negative, which
						// is how flushDrawCommands tells a colour from an image index.
						frameSprites[f][lane][pos - 1] = 0xff000000 | (color & 0xf00) << 12 | (color & 0xf0) << 8 | (color & 0xf) << 4;
						for (int j = 0; j < 4; j++) {
							frameSprites[f][lane][pos++] = stream.readShort();
						}
						frameSprites[f][lane][pos - 1] = Math.max(2, frameSprites[f][lane][pos - 1]);
						if (parent == 255) {
							segmentScales[lane + 1] = frameSprites[f][lane][pos - 2];
						}
					}
				}
			}
		}
		segmentScales[0] = segmentScales[1];
		int mapCount = stream.readByte() & 0xff;
		// Each entry is a list of frame ids, one byte each, chosen by segments[i][3].
		spriteFrameMap = new int[mapCount][];
		for (int i = 0; i < mapCount; i++) {
			int n = stream.readByte() & 0xff;
			spriteFrameMap[i] = new int[n];
			for (int j = 0; j < n; j++) {
				spriteFrameMap[i][j] = stream.readByte() & 0xff;
			}
		}
		stream.close();
		loadedTrack = trackId;
	}

	/**
	 * Loads a sprite set for moving objects and returns its group number for addObject. Images go
	 * through the same bank and pack handling as loadTrack, and each growth of the tables copies
	 * all three together by 8 slots. The first byte of the resource is skipped.
	 */
	public int loadSpriteGroup(int id) throws IOException {
		if (spriteTables == null || loadedSpriteGroups == spriteTables.length) {
			int[][][] oldSprites = spriteTables;
			int[][][][] oldFrames = frameTables;
			int[][][][] oldAnims = animTables;
			int size = loadedSpriteGroups + 8;
			spriteTables = new int[size][][];
			frameTables = new int[size][][][];
			animTables = new int[size][][][];
			if (oldSprites != null) {
				System.arraycopy(oldSprites, 0, spriteTables, 0, oldSprites.length);
				System.arraycopy(oldFrames, 0, frameTables, 0, oldFrames.length);
				System.arraycopy(oldAnims, 0, animTables, 0, oldAnims.length);
			}
		}
		int group = loadedSpriteGroups++;
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameMidlet.loadBytes(id)));
		stream.readByte();
		int nameCount = stream.readByte() & 0xff;
		String[] names = new String[nameCount];
		for (int i = 0; i < nameCount; i++) {
			names[i] = stream.readUTF();
		}
		int count = stream.readByte() & 0xff;
		int firstImage = imageCount;
		for (int i = 0; i < count; i++) {
			int entry = stream.readShort() & 0xffff;
			int imageId = entry & 0xff;
			int bank = entry >> 8;
			if (bank != 255 && bank != currentBank) {
				GameMidlet.openImagePack(this, names[bank]);
				currentBank = bank;
			}
			loadIndexedImage(imageId);
			advanceLoadProgress();
		}
		short total = stream.readShort();
		spriteTables[group] = new int[total][5];
		for (int i = 0; i < total; i++) {
			spriteTables[group][i][0] = firstImage + (stream.readByte() & 0xff);
			// As in loadTrack, a source x of -1 means the whole image. Unlike loadTrack, the
			// height is not raised to a minimum.
			if ((spriteTables[group][i][1] = stream.readShort()) != -1) {
				spriteTables[group][i][2] = stream.readShort();
				spriteTables[group][i][3] = stream.readShort();
				spriteTables[group][i][4] = stream.readShort();
			} else {
				Image image = images[spriteTables[group][i][0]];
				int[] sprite = spriteTables[group][i];
				spriteTables[group][i][2] = 0;
				sprite[1] = 0;
				spriteTables[group][i][3] = image.getWidth();
				spriteTables[group][i][4] = image.getHeight();
			}
		}
		int frameCount = stream.readByte() & 0xff;
		frameTables[group] = new int[frameCount][][];
		// frameTables[group][frame][size] is a flat list of [sprite, dx, dy] triples, one per
		// viewing direction. drawObject picks the size level from the distance scale and the
		// triple from the heading.
		for (int i = 0; i < frameCount; i++) {
			int viewCount = stream.readByte() & 0xff;
			frameTables[group][i] = new int[viewCount][];
			for (int j = 0; j < viewCount; j++) {
				int n = (stream.readByte() & 0xff) * 3;
				frameTables[group][i][j] = new int[n];
				for (int k = 0; k < n; k += 3) {
					// A sprite byte of 255 marks an empty direction; its offsets are not stored
					// and stay 0.
					if ((frameTables[group][i][j][k] = stream.readByte() & 0xff) != 255) {
						frameTables[group][i][j][k + 1] = stream.readShort();
						frameTables[group][i][j][k + 2] = stream.readShort();
					}
				}
			}
		}
		int animCount = stream.readByte() & 0xff;
		animTables[group] = new int[animCount][][];
		for (int i = 0; i < animCount; i++) {
			boolean loop = stream.readBoolean();
			int n = stream.readByte() & 0xff;
			// Row 0 holds only the loop flag in [0][0]. Rows 1 to n hold [frame, value] steps,
			// which is why object step indices start at 1.
			animTables[group][i] = new int[n + 1][2];
			animTables[group][i][0][0] = loop ? 1 : 0;
			for (int j = 1; j <= n; j++) {
				animTables[group][i][j][0] = stream.readByte();
				animTables[group][i][j][1] = stream.readShort();
			}
		}
		stream.close();
		return group;
	}

	public void setFollowIndex(int followIndex) {
		this.followIndex = followIndex;
	}

	public void setObjectAnimation(int object, int animation) {
		// Restarts the object at step 1 of the animation and copies that step's second value into
		// slot 3. The animation must have at least one step.
		int[][] anim = animTables[objects[object][0]][animation];
		objects[object][1] = animation;
		objects[object][2] = 1;
		objects[object][3] = anim[1][1];
	}

	public void setObjectFrame(int object, int frame) {
		// Frame 0 is step 1, because row 0 of an animation holds its loop flag.
		objects[object][2] = 1 + frame;
	}

	public void setObjectVisible(int object, boolean visible) {
		objects[object][8] = visible ? 1 : 0;
	}

	public void setObjectHeading(int object, int heading) {
		objects[object][7] = heading;
	}

	public void setObjectPath(int object, int x, int y, int z) {
		objects[object][4] = x;
		// The position is wrapped to one lap, so a position one unit past the end of the lap
		// becomes 1. A negative value keeps its sign.
		objects[object][5] = y % (trackSpan << 8);
		objects[object][6] = z;
	}

	/**
	 * Old object rows stay in the array but are ignored until addObject overwrites them.
	 */
	public void resetScene() {
		activeObjects = 0;
		cameraOffset = 0;
		distance = 0;
	}

	/**
	 * Returns the new object's index, or -1 when all MAX_OBJECTS are in use or the group isn't
	 * loaded. New objects start visible, facing heading 0, at step 1 of animation 0.
	 */
	public int addObject(int group, int x, int y, int z) {
		if (activeObjects == MAX_OBJECTS) {
			return -1;
		}
		if (group < loadedSpriteGroups) {
			int[] object = objects[activeObjects];
			object[0] = group;
			object[4] = x;
			object[5] = y;
			object[6] = z;
			object[7] = 0;
			object[8] = 1;
			setObjectAnimation(activeObjects, 0);
			return activeObjects++;
		}
		return -1;
	}

	/**
	 * Limits the clip to the part of the rectangle inside the view. With viewX 0, x -10 and width
	 * 30, the clip becomes x 0 and width 20.
	 */
	void clipToView(Graphics graphics, int x, int y, int width, int height) {
		if (x < viewX) {
			width -= viewX - x;
			x = viewX;
		}
		if (y < viewY) {
			height -= viewY - y;
			y = viewY;
		}
		if (x + width >= viewX + viewWidth) {
			width = Math.max(0, viewX + viewWidth - x);
		}
		if (y + height >= viewY + viewHeight) {
			height = Math.max(0, viewY + viewHeight - y);
		}
		graphics.setClip(x, y, width, height);
	}

	public void drawScene(Graphics graphics) {
		if (background != null) {
			background.draw(graphics);
		}
		flushDrawCommands(graphics);
	}

	/**
	 * Paints the commands in the order they were added, so later ones cover earlier ones. Images
	 * are drawn shifted by their source offset and then cut by the clip, so only the sprite's own
	 * region of a shared image shows. Negative entries fill the rectangle with that colour.
	 */
	public void flushDrawCommands(Graphics graphics) {
		for (int i = 0; i < spriteCount; i++) {
			int x = drawCommands[i][1];
			int y = drawCommands[i][2];
			int width = drawCommands[i][3];
			int height = drawCommands[i][4];
			clipToView(graphics, x, y, width, height);
			if (drawCommands[i][0] >= 0) {
				graphics.drawImage(images[drawCommands[i][0]], x - drawCommands[i][5], y - drawCommands[i][6], Graphics.LEFT | Graphics.TOP);
			} else {
				graphics.setColor(drawCommands[i][0]);
				graphics.fillRect(x, y, width, height);
			}
		}
	}

	public void setCamera(int steerOffset, int position) {
		// Positions are in 1/256 units; adding one lap before the modulo lets a position up to one
		// lap below zero wrap to the end.
		int length = trackSpan << 8;
		int wrapped = (position + length) % length;
		trackPosition = wrapped;
		int remaining = wrapped >> 8;
		segmentIndex = 0;
		segmentY = 0;
		distance = 0;
		int start = 0;
		// Walks whole segments until the one holding the position, summing distance and height on
		// the way. With lengths 10 and 20 and position 3000, segment 0 is passed (11 units is at
		// least 10), start becomes 2560, and segmentOffset ends as 440.
		while (segments[segmentIndex][0] <= remaining) {
			remaining -= segments[segmentIndex][0];
			start += segments[segmentIndex][0] << 8;
			distance += segments[segmentIndex][1] << 8;
			segmentY += segments[segmentIndex][2] << 8;
			segmentIndex = (segmentIndex + 1) % segments.length;
		}
		segmentOffset = trackPosition - start;
		// Adds the share of the current segment's distance for the part already covered, in
		// proportion to segmentOffset.
		distance += segments[segmentIndex][1] * segmentOffset / segments[segmentIndex][0];
		// The height uses the same eased curve as updateRace, so the camera rises smoothly through
		// a segment.
		baseHeight = interpolate(segmentY, segments[segmentIndex][2] << 8, segmentOffset, segments[segmentIndex][0] << 8);
		this.steerOffset = steerOffset;
	}

	public void setCameraOffset(int offset) {
		// With distance 10000, an offset of 20000 becomes 15120 and -20000 becomes 4880.
		cameraOffset = Math.max(distance - CAMERA_RANGE, Math.min(distance + CAMERA_RANGE, offset));
	}

	public void setLookAhead(int lookAhead) {
		this.lookAhead = lookAhead;
	}

	// Sine-eased step from start by delta over length
	int interpolate(int start, int delta, int offset, int length) {
		// offset must be in the range 0 up to length, so the index stays in 0 to 63. Half the
		// length reads index 32, and the table value times delta is divided by 128.
		return start + (sineTable[(offset << 6) / length] * delta >> 7);
	}

	/**
	 * Places the camera at the followed object's sideways position and lookAhead units behind its
	 * track position.
	 */
	public void followObject() {
		if (followIndex != -1) {
			setCamera(objects[followIndex][4], objects[followIndex][5] - lookAhead);
		}
	}

	/**
	 * Builds one frame of draw commands. The first pass walks forward from the camera by
	 * trackLength to find the far end of the view. Then it steps back one row per lane, projecting
	 * each row with its frame parts from far to near, so nearer rows are drawn over farther ones.
	 * Cars are inserted between rows, in batches, at hill crests and at the last lane.
	 */
	public void updateRace(int elapsedMs) {
		// The horizontal curve comes from how far distance has moved from the camera's heading
		// offset; a camera turned with setCameraOffset shifts the road the opposite way.
		int dist = distance - cameraOffset;
		int height = segmentY;
		int seg = segmentIndex;
		int offset = this.segmentOffset;
		int lastDrawn = -1;
		int[] laneHeights = new int[laneCount];
		int[] laneDistances = new int[laneCount];
		int crest = 0;
		animTime += elapsedMs;
		followObject();
		// Bounce swings with the sine of the low byte of the animation time, scaled by
		// bounceAmplitude / 4096.
		bounce = sineTable[(int)animTime & 0xff] * bounceAmplitude >> 12;
		clearDrawCommands();
		// The full depth of the view in 1/256 units; with 4 lanes it is 1024.
		int depth = laneCount << 8;
		for (int i = 0; i < laneBucketSizes.length; i++) {
			laneBucketSizes[i] = 0;
		}
		// sort visible objects into lanes by distance from the camera
		for (int i = 0; i < activeObjects; i++) {
			if (objects[i][8] == 1) {
				// Objects behind the camera or more than laneCount rows ahead fall outside 0 to
				// laneCount-1 and are not drawn.
				int lane = relativePosition(this.trackPosition, objects[i][5]) >> 8;
				if (lane >= 0 && lane < laneCount) {
					int bucket = laneCount - 1 - lane;
					laneBuckets[bucket][laneBucketSizes[bucket]++] = i;
				}
			}
		}
		int segmentLength = segments[segmentIndex][0] << 8;
		// The camera's own slope at its point in the segment. It is later removed from each row's
		// height so the road ahead is seen relative to the camera's tilt.
		int slope = sineTable[64 + (this.segmentOffset << 6) / segmentLength] * segments[segmentIndex][2] / segments[segmentIndex][0];
		int remaining = this.trackLength;
		// Moves segment by segment from the camera until trackLength units have been covered,
		// adding distance and height for each whole segment. seg then holds the far end of the
		// view.
		for (; offset + remaining >= segments[seg][0] << 8; seg = (seg + 1) % segments.length) {
			int step = (segments[seg][0] << 8) - offset;
			remaining -= step;
			offset = 0;
			dist += segments[seg][1] * step / segments[seg][0];
			height += segments[seg][2] << 8;
		}
		// pos is the far end's place inside seg; fraction is its sub-unit part and grows by 256
		// per lane, so nearer lanes project lower and wider.
		int pos = offset + remaining;
		int laneDist = dist + segments[seg][1] * remaining / segments[seg][0];
		int fraction = pos & 0xff;
		int row = pos >> 8;
		int horizon = viewY + horizonY + bounce;
		int length = segments[seg][0] << 8;
		for (int lane = 0; lane < laneCount; lane++) {
			laneHeights[lane] = interpolate(height, segments[seg][2] << 8, pos, length) - slope * pos / length;
			// The curve term shifts far rows most, by (depth - fraction) / depth. The steer term
			// shifts near rows most, by fraction² / depth². Both are scaled by the width of the
			// widest lane.
			int x = viewX + viewWidth / 2 - (depth - fraction) * (sineTable[laneDist >> 8 & 0xff] * segmentScales[laneCount - 1] >> 8) / depth
			    - (int)((long)fraction * fraction * (steerOffset * segmentScales[laneCount - 1] >> 12) / (depth * depth));
			// The perspective drop grows with fraction² from the horizon toward the bottom of the
			// view. The height of the row above the camera lifts it, less for far rows.
			int y = horizon + fraction * fraction * (viewHeight - horizonY) / (depth * depth) - (laneHeights[lane] - baseHeight) * (depth - fraction) / (depth * 1000);
			// The farthest row places the background. The low byte of the camera heading scrolls
			// it across the part of the map wider than the view, and its bottom sits on the row
			// but never above horizonY.
			if (lane == 0) {
				int tileWidth = background.getTileWidth();
				int mapWidth = background.getWidth();
				background.setOffset(viewX - ((-cameraOffset >> 8 & 0xff) * (mapWidth - (viewWidth + tileWidth - 1) / tileWidth * tileWidth) >> 8),
				    Math.max(horizonY, y) - background.getHeight());
			}
			int[] frames = spriteFrameMap[segments[seg][3]];
			// Adding 16 times the list length keeps the value non-negative before the modulo. With
			// 3 frames, row 5 and lane 2 it gives 51 % 3 = 0. Subtracting the lane makes the
			// pattern move from row to row as the camera advances.
			int frame = (row + (frames.length << 4) - lane) % frames.length;
			drawFrame(frameSprites[frames[frame]], lane, x, y, fraction);
			laneDist -= (segments[seg][1] << 8) / segments[seg][0];
			laneDistances[lane] = laneDist;
			pos -= segmentWidths[lane];
			// Stepping back one row can cross into earlier segments; their height is taken off and
			// pos moves into their length.
			while (pos < 0) {
				int previousSlope = segments[seg][2];
				seg = (seg + segments.length - 1) % segments.length;
				height -= segments[seg][2] << 8;
				length = segments[seg][0] << 8;
				pos += length;
				// A farther segment falling and a nearer one rising means a hilltop lies between
				// them. Objects collected so far are flushed now, so the rows drawn next can cover
				// them.
				if (previousSlope < 0 && segments[seg][2] > 0) {
					crest = 1;
				}
			}
			fraction += 256;
			// Draws the buckets after the last batch and before the current lane, using the
			// heights and distances saved for those rows. Objects are placed with their own
			// relative position rather than the row's fraction.
			if (crest != 0 || lane == laneCount - 1) {
				for (int bucket = lastDrawn + 1; bucket < lane; bucket++) {
					for (int j = 0; j < laneBucketSizes[bucket]; j++) {
						int index = laneBuckets[bucket][j];
						int[] object = objects[index];
						int relative = relativePosition(this.trackPosition, object[5]);
						int objectX = viewX + viewWidth / 2 - relative * (sineTable[laneDistances[bucket] >> 8 & 0xff] * segmentScales[laneCount - 1] >> 8) / depth
						    - (int)((long)(depth - relative) * (depth - relative) * ((steerOffset - object[4]) * segmentScales[laneCount - 1] >> 12) / (depth * depth));
						// The last term is ((animTime / 100) + y) & 1, which lifts each object by
						// one pixel in turns every 100 ms.
						y = horizon + (depth - relative) * (depth - relative) * (viewHeight - horizonY) / (depth * depth) - (laneHeights[bucket] - baseHeight) * relative / (depth * 1000)
						    - (int)(animTime / 100L + y & 1L);
						// The scale runs from 0 for an object at the camera to near 256 at the far
						// end of the view; drawObject uses it to pick a size level.
						drawObject(index, objectX, y, (relative << 8) / depth);
					}
				}
				crest = 0;
				lastDrawn = lane;
			}
		}
	}

	/**
	 * Returns how far `to` lies ahead of `from` along the lap, as a negative value when it is
	 * behind. When `from` is near the end and `to` has wrapped past the start, the gap is measured
	 * across the wrap. With a lap of 7680 and 4 lanes, from 7500 and to 100 gives 280.
	 */
	int relativePosition(int from, int to) {
		int length = trackSpan << 8;
		if (from - to >= length - (laneCount << 8)) {
			return length - from + to;
		}
		return to - from;
	}

	public void clearDrawCommands() {
		spriteCount = 0;
	}

	/**
	 * Appends the command at spriteCount. The array holds MAX_DRAW_COMMANDS rows, and
	 * clearDrawCommands starts each frame at 0.
	 */
	void addDrawCommand(int image, int x, int y, int width, int height, int offsetX, int offsetY) {
		drawCommands[spriteCount][0] = image;
		drawCommands[spriteCount][1] = x;
		drawCommands[spriteCount][2] = y;
		drawCommands[spriteCount][3] = width;
		drawCommands[spriteCount][4] = height;
		drawCommands[spriteCount][5] = offsetX;
		drawCommands[spriteCount][6] = offsetY;
		spriteCount++;
	}

	void addSprite(int sprite, int x, int y) {
		// y is the sprite's bottom edge; it is converted to the top edge the draw command needs.
		addDrawCommand(sprites[sprite][0], x, y - sprites[sprite][4], sprites[sprite][3], sprites[sprite][4], sprites[sprite][1], sprites[sprite][2]);
	}

	/**
	 * Picks the size level from scale and the sprite for the direction the object faces relative
	 * to the camera, then queues it with the frame's offset. Heading and camera are compared in 0
	 * to 255 units. Half a sector is added before dividing so each direction is centred on its
	 * angle.
	 */
	public void drawObject(int index, int x, int y, int scale) {
		int[] object = objects[index];
		int[][] views = frameTables[object[0]][animTables[object[0]][object[1]][object[2]][0]];
		int size = scale * views.length >> 8;
		int directions = views[size].length / 3;
		// With 8 directions, heading 40 and camera heading 0: (40 + 16) & 0xff = 56, and 56 * 8 >>
		// 8 gives direction 1.
		int direction = (object[7] - (cameraOffset >> 8) + 128 / directions & 0xff) * directions >> 8;
		// skip empty views towards the nearest edge
		if (direction < directions / 2) {
			for (; views[size][direction * 3] == 255 && direction > 0; direction--) {}
		} else {
			for (; views[size][direction * 3] == 255 && direction < directions - 1; direction++) {}
		}
		int entry = direction * 3;
		int sprite = views[size][entry];
		// If every direction up to the edge is empty, nothing is drawn.
		if (sprite == 255) {
			return;
		}
		int[] spriteData = spriteTables[object[0]][sprite];
		addDrawCommand(spriteData[0], x + views[size][entry + 1], y + views[size][entry + 2], spriteData[3], spriteData[4], spriteData[1], spriteData[2]);
	}

	/**
	 * Draws the parent frame first, so its parts sit under this frame's parts. Then it queues the
	 * parts from last to first. Sprite parts give a bottom y; colour parts are moved up by their
	 * height.
	 */
	void drawFrame(int[][] frame, int lane, int x, int y, int fraction) {
		int[] parts = frame[lane];
		int parent = frame[laneCount][0];
		// Spreads child parts outward by half the width difference to the next lane, less for rows
		// near their far edge. With widths 200 and 100 and a low byte of 55 in fraction, it gives
		// 100 * 200 >> 9 = 39 pixels.
		int spread = (segmentScales[lane] - segmentScales[lane + 1]) * (255 - (fraction & 0xff)) >> 9;
		if (parent != 255) {
			drawFrame(frameSprites[frame[laneCount][0]], lane, x, y, fraction);
		}
		for (int i = parts.length - 5; i >= 0; i -= 5) {
			int partX = parts[i + 1];
			if (parts[i] >= 0) {
				if (parent != 255) {
					// Parts wholly left of the centre move further left and parts right of it move
					// right. A part straddling the centre, or starting exactly on it, stays put.
					if (partX + sprites[parts[i]][3] < 0) {
						partX -= spread;
					} else if (partX > 0) {
						partX += spread;
					}
				}
				addSprite(parts[i], x + partX, y + parts[i + 2]);
			} else {
				addDrawCommand(parts[i], x + partX, y + parts[i + 2] - parts[i + 4], parts[i + 3], parts[i + 4], 0, 0);
			}
		}
	}

	public int getDistance() {
		return distance;
	}

	// Integer square root
	public static final int sqrt(long value) {
		// Bit-by-bit square root. It tries each result bit from 2^15 down, and ((2 * root + bit)
		// << shift) is the growth of the square when that bit is added. The result has at most 16
		// bits, so it is exact only for values below 2^32.
		long root = 0L;
		long bit = 32768L;
		long shift = 15L;
		do {
			long current = shift;
			shift = current - 1L;
			long test;
			if (value >= (test = (root << 1) + bit << (int)current)) {
				root += bit;
				value -= test;
			}
		} while ((bit >>= 1) > 0L);
		return (int)root;
	}

	public int getTrackLength() {
		return trackSpan << 8;
	}

	public int toSignedShort(int value) {
		// Keeps the low 16 bits and moves values above 32768 below zero, so 65535 becomes -1 while
		// 32768 stays positive.
		int result = value & 0xffff;
		if (result > 32768) {
			result -= 65536;
		}
		return result;
	}

	// Returns the distance in the high 32 bits and the angle in the low ones
	public long distanceAndAngle(int x1, int y1, int x2, int y2) {
		// The angle comes from inverseSine at dy/length mapped to an index from 0 to 255. Shifting
		// by 8 makes a 16-bit angle, and it is mirrored for negative dx. A caller gets the length
		// as (int)(v >> 32) and the angle as (int)v.
		int dx = x2 - x1;
		int dy = y2 - y1;
		int length = sqrt((long)dx * dx + (long)dy * dy);
		int angle;
		if (length == 0) {
			angle = 0;
		} else {
			angle = inverseSine[Math.min(255, Math.max(0, 128 + dy * 128 / length))] << 8;
		}
		if (dx < 0) {
			angle = 65536 - angle;
		}
		return ((long)length << 32) + angle;
	}

	public int angleDifference(int from, int to) {
		// Works on a 16-bit circle and gives the signed turn from `from` to `to`. From 65000 to
		// 100 it is 636, and a difference above 32768 wraps to the negative side.
		int diff = to - from & 0xffff;
		if (diff > 32768) {
			return diff - 65536;
		}
		if (diff < -32768) {
			return 65536 + diff;
		}
		return diff;
	}

	// Remaining segment length in the high 16 bits, distance in the low 16 bits
	public int segmentInfo(int position) {
		// Walks whole segments like setCamera. The high half is the number of whole units left in
		// the segment at the position. The low half is the distance there, masked to 16 bits. With
		// a first segment of length 10 and distance 20, position 768 gives 7 << 16 | 1536.
		int remaining = position >> 8;
		int index = 0;
		int start = 0;
		for (; segments[index][0] <= remaining; index = (index + 1) % segments.length) {
			remaining -= segments[index][0];
			start += segments[index][1] << 8;
		}
		return segments[index][0] - remaining << 16 | start + (segments[index][1] << 8) * remaining / segments[index][0] & 0xffff;
	}

	public void setBounceAmplitude(int bounceAmplitude) {
		this.bounceAmplitude = bounceAmplitude;
	}

	public int getBounce() {
		return bounce;
	}

	static final int SCREEN_SPLASH = 0;
	static final int SCREEN_LOADING = 1;
	static final int SCREEN_MENU = 2;
	static final int SCREEN_RACE = 3;
	static final int SCREEN_TEXT = 4;
	static final int SCREEN_SETUP = 5;
	static final int SCREEN_PICK_TRACK = 6;
	static final int SCREEN_PICK_TEAM = 7;
	static final int SCREEN_HELP = 8;
	static final int SCREEN_RESULT = 9;
	static final int SCREEN_FORM = 10;
	static final int SCREEN_NOTICE = 11;
	static final int SCREEN_TEXT_PAGED = 12;

	static final int STAGE_INTRO = 0;
	static final int STAGE_QUALIFY = 1;
	static final int STAGE_FINAL = 2;
	static final int STAGE_BONUS = 3;
	static final int STAGE_COUNT = 3;

	static final int CAR_COUNT = 7;

	/**
	 * Number of cars per stage, indexed by stage.
	 */
	static final int[] STAGE_CAR_COUNTS = {4, 6, 6};
	/**
	 * Base laps per team index; startStage multiplies by the stage entry below, so team 2 in the
	 * final stage races 8 laps.
	 */
	static final int[] CAR_LAPS = {3, 3, 4, 3, 3, 3, 3};
	static final int[] STAGE_MULTIPLIERS = {1, 1, 2};

	/**
	 * Three option values per team, in the same form as optionIndexes. The player uses them in the
	 * intro stage, and each car gets its team's row as the second argument of updateSpeedFactor.
	 */
	static final int[][] CAR_SETUPS = {
	{0, 0, 2}, {1, 0, 1}, {0, 1, 2}, {2, 0, 0}, {1, 2, 1}, {1, 1, 1}, {0, 2, 2}
	};
	static final int TICKS_PER_SECOND = 60;
	static final int ANGLE_FULL_TURN = 1024;
	static final int ANGLE_QUARTER = 256;
	static final int ANGLE_HALF = 512;
	static final int ANGLE_THREE_QUARTER = 768;
	static final int ANGLE_MASK = 1023;
	static final int INT16_MAX = 32767;
	static final int NIBBLE_MASK = 15;
	static final int DISTANCE_UNIT = 150;

	/**
	 * previousScreen is what the plain text screen returns to; it is saved by changeScreen before
	 * each switch.
	 */
	int screen;
	int previousScreen;
	/**
	 * The screens a paged message leads to on confirm and on the right soft key; -1 as the
	 * fallback turns the right key off.
	 */
	int returnScreen;
	int fallbackScreen;
	int targetFrameMs;
	/**
	 * Total loop time in milliseconds since the canvas was created; the splash screen reads it.
	 */
	int elapsedMs;
	Thread loaderThread;

	int stage;
	int carIndex;
	int carsAhead;
	int menuRow;
	/**
	 * The three setup choices, each 0 to 2, changed on the setup screen and given to the player's
	 * car after the intro stage.
	 */
	int[] optionIndexes = {1, 1, 1};
	/**
	 * -1 until the player has a server id; it also chooses between the registration form and the
	 * notice screen after a race.
	 */
	int playerId = -1;
	boolean paused;
	/**
	 * Set when the final stage's result is shown, so the notice screen's submission sends race
	 * results.
	 */
	boolean submitting;

	Font smallFont;
	Font mediumFont;
	Image splashImage;
	Image loadingImage;
	Image progressBarImage;
	Image screenBackground;
	Image resultBackground;
	Image selectHeader;
	Image selectOptions[] = new Image[3];
	Image chooseBackground;
	Image carPortraits[] = new Image[CAR_COUNT];
	Image carBodies[] = new Image[CAR_COUNT];
	SpriteSheet arrowButton;
	SpriteSheet rankDigits;
	SpriteSheet timerDigits;
	SpriteSheet countdownLights;
	SpriteSheet steeringWheel;

	/**
	 * Goes up to 99 while loading; only the end of loadResources sets 100, and that also stops it
	 * from running again.
	 */
	int loadProgress;
	int loadStep;
	int commandIndex;
	Command[] activeCommands;
	Command[] rootCommands;
	Command cmdPlay;
	Command cmdInfo;
	Command cmdHelp;
	Command cmdSettings;
	Command cmdReset;
	Command[] helpCommands;
	Command cmdAccept;
	Command cmdDecline;
	Command cmdVersion;
	Command cmdBackRoot;
	Command[] pauseCommands;
	Command cmdResume;
	Command cmdMenu;
	Command cmdSubmit;
	String versionText;
	Form entryForm;
	TextField nameField;
	TextField emailField;
	TextField ageField;
	TextField languageField;
	List localeList;
	int selectedLocale;
	String[] localeCodes;
	String[] localeNames;
	int carCount;
	int lapCount;
	int finishCounter;
	int raceTime;
	int lapTime;
	int bestLapTime;
	/**
	 * countdown drops by the frame time from 6000 ms. The race clock starts once it is below
	 * startLine, a negative random point, and the lights go out when it reaches startLine.
	 */
	int countdown;
	int startLine;
	/**
	 * 0 while the race is on, positive while the end-of-race pause counts down to the result
	 * screen.
	 */
	int finishDelay;
	int targetTime = 150000;
	int targetPlace = 3;
	int carModelSet;
	int playerCar;
	CarPhysics[] cars;
	Image roadImage;

	public RaceCanvas(GameMidlet t) {

		// Must come first: it sets resources and dataStore, which loadCommands and the text
		// lookups below need.
		initEngine(t);

		setLookAhead(0);

		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// Text ids 201 to 205 give the menu labels in the order play, info, version, settings,
		// reset.
		rootCommands = loadCommands(201, 5);
		cmdPlay = rootCommands[0];
		cmdInfo = rootCommands[1];
		cmdVersion = rootCommands[2];
		cmdSettings = rootCommands[3];
		cmdReset = rootCommands[4];
		cmdBackRoot = new Command(t.getText(208), Command.SCREEN, 1);
		pauseCommands = new Command[2];

		cmdResume = pauseCommands[0] = new Command(t.getText(210), Command.SCREEN, 1);
		cmdMenu = pauseCommands[1] = new Command(t.getText(211), Command.SCREEN, 1);
		versionText = dataStore.getText(220) + " " + t.getAppProperty("MIDlet-Version");
		entryForm = new Form(t.getText(204));
		entryForm.setCommandListener(this);
		entryForm.setItemStateListener(this);
		cmdSubmit = new Command(t.getText(243), Command.BACK, 1);
		entryForm.addCommand(cmdSubmit);
		entryForm.addCommand(cmdBackRoot);
		nameField = new TextField(t.getText(240), "", 25, TextField.ANY);
		entryForm.append(nameField);
		emailField = new TextField(t.getText(241), "", 25, TextField.EMAILADDR);
		entryForm.append(emailField);
		ageField = new TextField(t.getText(272), "", 2, TextField.NUMERIC);
		entryForm.append(ageField);
		languageField = new TextField(t.getText(242), "", 50, TextField.ANY);
		entryForm.append(languageField);

		String savedValue;
		if ((savedValue = t.getSetting("name")) != null)
			nameField.setString(savedValue);
		if ((savedValue = t.getSetting("email")) != null)
			emailField.setString(savedValue);
		if ((savedValue = t.getSetting("age")) != null)
			ageField.setString(savedValue);
		localeList = new List(t.getText(242), Choice.IMPLICIT);
		localeList.setCommandListener(this);
		String defaultLocale = System.getProperty("microedition.locale");
		if (defaultLocale == null) defaultLocale = "";
		String entry;
		int i = 0;
		Vector codes = new Vector();
		Vector names = new Vector();
		// Locale entries are read from consecutive text ids from 280 until one equals "x". Each is
		// "name;code". When several codes are prefixes of the device locale, the last one wins.
		while (!(entry = t.getText(280 + i)).equals("x")) {
			int split = entry.indexOf(';');
			String code;
			codes.addElement(code = entry.substring(split + 1));
			String name;
			names.addElement(name = entry.substring(0, split));
			localeList.append(name, null);
			if (defaultLocale.startsWith(code)) {
				selectedLocale = i;
			}
			i++;
		}
		localeCodes = new String[i];
		codes.copyInto(localeCodes);
		localeNames = new String[i];
		names.copyInto(localeNames);
		// With no match, selectedLocale stays 0 and the first name is shown.
		languageField.setString(localeNames[selectedLocale]);

		// A nonzero setting 5002 switches keyPressed to the legacy digit layout.
		legacyKeys = t.readInt(5002) != 0;
	}

	/**
	 * Once an id is known, the menu shrinks to the first four root commands with reset in the last
	 * place: play, info, version and reset.
	 */
	int setPlayerId(int playerId) {
		this.playerId = playerId;
		if (playerId != -1) {
			Command[] temp = rootCommands;
			rootCommands = new Command[4];
			System.arraycopy(temp, 0, rootCommands, 0, 4);
			rootCommands[3] = cmdReset;
		}
		setCommands(rootCommands);
		return playerId;
	}

	void showCommands(Command[] commands) {
		setCommands(commands);
		changeScreen(SCREEN_MENU);
	}

	void setCommands(Command[] commands) {
		activeCommands = commands;
		commandIndex = 0;
	}

	Command[] loadCommands(int textId, int count) {
		Command[] commands = new Command[count];
		for (int i = 0; i < count; i++) {
			commands[i] = new Command(resources.getText(textId + i), Command.SCREEN, 1);
		}
		return commands;
	}

	/**
	 * Stops the current loader first, so its frame loop ends at its next check. It frees the
	 * select and choose images before loading the new screen's images, so both sets are never held
	 * at once. Each switch ends by showing the screen and starting a new loader thread. Any
	 * failure shows the error alert instead.
	 */
	void changeScreen(int id) {
		try {
			stopLoader();
			releaseSelectImages();
			releaseChooseImages();
			previousScreen = screen;
			screen = id;
			if (screen == SCREEN_SPLASH) {
				splashImage = loadImage(1);
				loadingImage = loadImage(2);
			} else if (screen == SCREEN_HELP) {
				// Text 215 plus the stage is the briefing; the intro stage fills in the target
				// time and the other stages fill in the target place.
				String text = resources.getText(215 + stage);
				if (stage == STAGE_INTRO) {
					text = replaceFirst(text, "%t", formatTime(targetTime));
				} else {
					text = replaceFirst(text, "%p", "" + targetPlace);
				}
				layoutText(text, true);
			} else if (screen == SCREEN_PICK_TEAM || screen == SCREEN_PICK_TRACK) {
				loadChooseImages();
			} else if (screen == SCREEN_SETUP) {
				menuRow = 0;
				loadSelectImages();
			} else if (screen == SCREEN_RACE) {
				// The track header resource is 144 plus the team index. The car count comes from
				// the stage, and the laps are the team's base laps times the stage multiplier.
				startStage(144 + carIndex, STAGE_CAR_COUNTS[stage], CAR_LAPS[carIndex] * STAGE_MULTIPLIERS[stage]);
			} else if (screen == SCREEN_NOTICE) {
				layoutText(resources.getText(246), false);
			} else if (screen == SCREEN_RESULT) {
				setCommands(rootCommands);
				// Meeting the target time moves the intro stage on to the qualifying stage, and a
				// high enough place in qualifying moves it to the final. Each success saves state
				// and loads the new stage's menu background. The final stage instead shows the
				// result page with submission turned on.
				if (stage == STAGE_INTRO) {
					if (raceTime <= targetTime) {
						stage = STAGE_QUALIFY;
						loadStageImage();
						resources.saveState();
						showMessage(replaceFirst(resources.getText(250), "%t", formatTime(raceTime)), SCREEN_MENU, -1);
					} else {
						showMessage(resources.getText(251), SCREEN_MENU, -1);
					}
				} else if (stage == STAGE_QUALIFY) {
					if (cars[playerCar].place <= targetPlace) {
						stage = STAGE_FINAL;
						loadStageImage();
						resources.saveState();
						showMessage(replaceFirst(resources.getText(252), "%p", "" + cars[playerCar].place), SCREEN_MENU, -1);
					} else {
						showMessage(replaceFirst(resources.getText(253), "%p", "" + cars[playerCar].place), SCREEN_SETUP, SCREEN_MENU);
					}
				} else {
					submitting = true;
					layoutText(resources.getText(254) + " - " + resources.getText(230 + carIndex), true);
				}
			}
			if (screen == SCREEN_FORM) {
				Display.getDisplay(resources).setCurrent(entryForm);
			} else {
				Display.getDisplay(resources).setCurrent(this);
			}
			startLoader();
		} catch (Throwable e) {
			showErrorAlert();
		}
	}

	/**
	 * The alert stays until dismissed, and then the display moves to a new GameCanvasView instead
	 * of back to this canvas.
	 */
	void showErrorAlert() {
		errorShown = true;
		Alert a = new Alert(resources.getText(276), resources.getText(277), null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		Display.getDisplay(resources).setCurrent(a, new GameCanvasView(dataStore));
	}

	/**
	 * Replaces only the first occurrence and returns the text unchanged when the marker is absent.
	 */
	String replaceFirst(String text, String find, String replace) {
		int index = text.indexOf(find);
		if (index != -1) {
			return new StringBuffer().append(text.substring(0, index)).append(replace).append(text.substring(index + find.length())).toString();
		}
		return text;
	}

	void startStage(int objectId, int cars, int lapCount) throws IOException {
		loadTrackHeader(objectId);
		this.carCount = cars;
		this.lapCount = lapCount;
		resetScene();
		this.cars = new CarPhysics[cars];
		for (int i = 0; i < cars; i++) {
			this.cars[i] = new CarPhysics(this, i, carModelSet);
			// Even cars start at x -2560 and odd cars at 2560, each 2048 further along. Car
			// coordinates are twice the engine's units and are halved in updateCars.
			this.cars[i].posX = -1280 + i % 2 * 2560 << 1;
			this.cars[i].posY = i * 1024 << 1;
			// The player uses the team's fixed setup in the intro stage and the chosen options
			// after it; the other cars get null.
			this.cars[i].updateSpeedFactor(i == playerCar ? (stage == STAGE_INTRO ? CAR_SETUPS[carIndex] : optionIndexes) : null, CAR_SETUPS[carIndex]);
		}
		// The player's own car is hidden and followed, so the camera rides in it.
		setObjectVisible(this.cars[playerCar].objectIndex, false);
		setFollowIndex(this.cars[playerCar].objectIndex);
		// Places every car's object before the first frame is drawn.
		updateCars(0);
		lapTime = 0;
		raceTime = 0;
		bestLapTime = Integer.MAX_VALUE;
		finishDelay = 0;
		countdown = 6000;
		// The start point is 200 ms past zero plus a random extra delay, so the lights don't
		// always go out after the same wait.
		startLine = -200 - GameMidlet.random(2800);
		finishCounter = 0;
	}

	void loadStageImage() throws IOException {
		screenBackground = loadImage(64 + stage);
	}

	void loadSelectImages() throws IOException {
		// Row r uses header 83+r and options 86+3r to 88+3r.
		selectHeader = loadImage(83 + menuRow);
		for (int i = 0; i < 3; i++) {
			selectOptions[i] = loadImage(86 + menuRow * 3 + i);
		}
	}

	void releaseSelectImages() {
		selectHeader = null;
		for (int i = 0; i < 3; i++) {
			selectOptions[i] = null;
		}
	}

	void loadChooseImages() throws IOException {
		for (int i = 0; i < CAR_COUNT; i++) {
			carPortraits[i] = loadImage(68 + i);
			carBodies[i] = loadImage(75 + i);
		}
	}

	void releaseChooseImages() {
		for (int i = 0; i < CAR_COUNT; i++) {
			carPortraits[i] = null;
			carBodies[i] = null;
		}
	}

	Image loadImage(int id) throws IOException {
		Image result = dataStore.loadImage(id);
		if (result == null) {
			throw new IOException();
		}
		return result;
	}

	/**
	 * Runs only until loadProgress reaches 100. The splash image is dropped before loading to
	 * lower peak memory, and each step moves the progress bar by loadStep.
	 */
	void loadResources() throws IOException {
		if (loadProgress < 100) {
			loadStep = 3;
			splashImage = null;
			progressBarImage = loadImage(4);
			advanceLoadProgress();
			arrowButton = new SpriteSheet(loadImage(3), 3, 5);
			advanceLoadProgress();
			rankDigits = new SpriteSheet(loadImage(49), 25, 15);
			advanceLoadProgress();
			timerDigits = new SpriteSheet(loadImage(50), 8, 12);
			advanceLoadProgress();
			countdownLights = new SpriteSheet(loadImage(51), 30, 30);
			advanceLoadProgress();
			steeringWheel = new SpriteSheet(loadImage(52), 92, 89);
			advanceLoadProgress();
			loadStep = 3;
			loadTrack(128);
			carModelSet = loadSpriteGroup(129);
			roadImage = loadImage(48);
			advanceLoadProgress();
			loadStageImage();
			resultBackground = loadImage(82);
			advanceLoadProgress();
			chooseBackground = loadImage(67);
			loadProgress = 100;
			loadingImage = null;
			progressBarImage = null;
		}
	}

	public void startLoader() {
		// A new thread starts on every screen change; an older one ends when it sees it is no
		// longer loaderThread.
		loaderThread = new Thread(this);
		loaderThread.start();
	}

	public void stopLoader() {
		loaderThread = null;
	}

	/**
	 * What a loader thread does depends on the screen when it starts: the loading screen loads
	 * everything, the notice screen sends the form once, and any other screen runs the frame loop.
	 */
	public void run() {
		if (screen == SCREEN_LOADING) {
			try {
				loadResources();
				changeScreen(SCREEN_MENU);
			} catch (Throwable e) {
				showErrorAlert();
			}
		} else if (screen == SCREEN_NOTICE) {
			// Paints the notice before the submission starts, so it is on screen while the request
			// is set up.
			repaint();
			serviceRepaints();
			submitForm();
			submitting = false;

		} else {

			long last, now;

			last = System.currentTimeMillis();

			// Runs until another thread becomes the loader thread
			while (Thread.currentThread() == loaderThread) {
				now = System.currentTimeMillis();

				// Time since the last frame update
				long elapsed = (int)(now - last);
				last = now;

				elapsedMs += elapsed;

				updateScreen(elapsed);

				repaint();
				serviceRepaints();

				// Sleep for the rest of the frame interval
				try {
					long sleep = targetFrameMs;

					sleep -= (System.currentTimeMillis() - now);

					Thread.sleep(Math.max(5, sleep));
				} catch (Exception e) {
				}
			}
		}

	}

	public void advanceLoadProgress() {
		// Held at 99 so that only the end of loadResources reaches 100. The repaint is serviced at
		// once so the bar moves while the loader thread keeps working.
		loadProgress = Math.min(99, loadProgress + loadStep);
		repaint();
		serviceRepaints();
	}

	public void updateScreen(long elapsedMs) {
		if (screen == SCREEN_SPLASH) {
			// The splash lasts until 4 s of loop time have gone by.
			if (this.elapsedMs > 4000) {
				changeScreen(SCREEN_LOADING);
			}
		} else if (screen == SCREEN_RACE) {

			countdown -= elapsedMs;

			// the race runs once the countdown has passed the start line
			if (countdown < startLine) {
				// While finishDelay is 0 both clocks run. Once a finish sets it, the clocks stop
				// and the delay counts down to the result screen.
				if (finishDelay == 0) {
					raceTime += elapsedMs;
					lapTime += elapsedMs;
				} else if (finishDelay > 0) {
					finishDelay -= elapsedMs;
					if (finishDelay <= 0) {
						changeScreen(SCREEN_RESULT);
						return;
					}
				}
				updateCars((int)elapsedMs);
			}
			// The scene is rebuilt even during the countdown, so the grid is visible while the
			// lights run.
			updateRace((int)elapsedMs);
		} else if (screen == SCREEN_TEXT || screen == SCREEN_TEXT_PAGED) {
			// Moves 4 pixels per frame while a scroll key is held. A page shorter than the text
			// area has a negative maximum and stays at 0.
			scrollOffset = Math.max(0, Math.min(textMaxScroll, scrollOffset + scrollDirection * 2));
		}
	}

	/**
	 * The legacy layout sends keypad digits to other bits, with some keys sharing a bit, and
	 * reports the mask even when no bit was set. A code whose game action can't be read returns
	 * without reporting.
	 */
	public void keyPressed(int keyCode) {
		if (!legacyKeys) {
			pressKey(keyCode);
		} else {
			if (keyCode == Canvas.KEY_NUM0) {
				keyState |= KEY_3;
			} else if (keyCode == Canvas.KEY_NUM1) {
				keyState |= KEY_1;
			} else if (keyCode == Canvas.KEY_NUM2) {
				keyState |= KEY_4;
			} else if (keyCode == Canvas.KEY_NUM3) {
				keyState |= KEY_4;
			} else if (keyCode == Canvas.KEY_NUM4) {
				keyState |= KEY_7;
			} else if (keyCode == Canvas.KEY_NUM5) {
				keyState |= KEY_8;
			} else if (keyCode == Canvas.KEY_NUM6) {
				keyState |= KEY_8;
			} else if (keyCode == Canvas.KEY_NUM7) {
				keyState |= KEY_9;
			} else if (keyCode == Canvas.KEY_NUM8) {
				keyState |= KEY_6;
			} else if (keyCode == Canvas.KEY_NUM9) {
				keyState |= KEY_6;
			} else if (keyCode == Canvas.KEY_POUND) {
				keyState |= KEY_FIRE;
			} else if (keyCode == Canvas.KEY_STAR) {
				keyState |= KEY_2;
			} else if (keyCode == customKeyCodes[0]) {
				keyState |= KEY_SOFT_LEFT;
			} else if (keyCode == customKeyCodes[1]) {
				keyState |= KEY_SOFT_RIGHT;
			} else {
				int gameAction;
				try {
					gameAction = getGameAction(keyCode);
				} catch (Exception e) {
					return;
				}
				if (gameAction == Canvas.LEFT) {
					if (altKeys) {
						keyState |= KEY_LEFT;
					} else {
						keyState |= KEY_4;
					}
				} else if (gameAction == Canvas.RIGHT) {
					if (altKeys) {
						keyState |= KEY_RIGHT;
					} else {
						keyState |= KEY_6;
					}
				} else if (gameAction == Canvas.UP) {
					if (altKeys) {
						keyState |= KEY_UP;
					} else {
						keyState |= KEY_2;
					}
				} else if (gameAction == Canvas.DOWN) {
					if (altKeys) {
						keyState |= KEY_DOWN;
					} else {
						keyState |= KEY_8;
					}
				} else if (gameAction == Canvas.FIRE) {
					if (altKeys) {
						keyState |= KEY_FIRE;
					} else {
						keyState |= KEY_5;
					}
				}
			}
			handleKeys(keyState);
		}
	}

	public void handleKeys(long keyState) {
		try {

			if (screen == SCREEN_MENU) {
				if (keyState == KEY_2) {
					// Adding length-1 before the modulo moves up with wrap-around without a
					// negative remainder.
					commandIndex = (commandIndex + activeCommands.length - 1) % activeCommands.length;
				} else if (keyState == KEY_8) {
					commandIndex = (commandIndex + 1) % activeCommands.length;
				} else if (keyState == KEY_5 || keyState == KEY_SOFT_LEFT) {
					// A menu row runs the same handler as a platform command.
					commandAction(activeCommands[commandIndex], this);
				}
			} else if (screen == SCREEN_RACE) {

				if (keyState == KEY_SOFT_RIGHT) {
					// Pausing only switches to the menu with the pause commands; the race state
					// stays as it is, for resume.
					showCommands(pauseCommands);
				}

			} else if (screen == SCREEN_TEXT) {
				if (keyState == KEY_2) {
					scrollDirection = -2;
				} else if (keyState == KEY_8) {
					scrollDirection = 2;
				} else if (keyState == KEY_5 || keyState == KEY_SOFT_LEFT) {
					changeScreen(previousScreen);
				}
			} else if (screen == SCREEN_SETUP) {
				if (keyState == KEY_4) {
					optionIndexes[menuRow] = (optionIndexes[menuRow] + 3 - 1) % 3;
				} else if (keyState == KEY_6) {
					optionIndexes[menuRow] = (optionIndexes[menuRow] + 1) % 3;
				} else if (keyState == KEY_5 || keyState == KEY_SOFT_LEFT) {
					// Confirm steps through rows 0 to 2. After the last row, the intro and
					// qualifying stages show the briefing, and the final goes straight to the
					// race.
					if (menuRow < 2) {
						menuRow++;
						loadSelectImages();
					} else if (stage < STAGE_FINAL) {
						changeScreen(SCREEN_HELP);
					} else {
						changeScreen(SCREEN_RACE);
					}
				} else if (keyState == KEY_SOFT_RIGHT) {
					if (menuRow > 0) {
						menuRow--;
						loadSelectImages();
					} else if (stage == STAGE_FINAL) {
						changeScreen(SCREEN_PICK_TEAM);
					} else {
						changeScreen(SCREEN_MENU);
					}
				}
			} else if (screen == SCREEN_PICK_TRACK) {
				if (keyState == KEY_5 || keyState == KEY_SOFT_LEFT) {
					if (stage == STAGE_INTRO) {
						changeScreen(SCREEN_HELP);
					} else {
						changeScreen(SCREEN_SETUP);
					}
				}
			} else if (screen == SCREEN_PICK_TEAM) {
				if (keyState == KEY_4) {
					carIndex = (carIndex + CAR_COUNT - 1) % CAR_COUNT;
				} else if (keyState == KEY_6) {
					carIndex = (carIndex + 1) % CAR_COUNT;
				} else if (keyState == KEY_5 || keyState == KEY_SOFT_LEFT) {
					changeScreen(SCREEN_SETUP);
				} else if (keyState == KEY_SOFT_RIGHT) {
					changeScreen(SCREEN_MENU);
				}
			} else if (screen == SCREEN_HELP) {
				if (keyState == KEY_5 || keyState == KEY_SOFT_LEFT) {
					changeScreen(SCREEN_RACE);
				} else if (keyState == KEY_SOFT_RIGHT) {
					if (stage == STAGE_INTRO) {
						changeScreen(SCREEN_MENU);
					} else {
						changeScreen(SCREEN_SETUP);
					}
				}
			} else if (screen == SCREEN_RESULT) {
				if (keyState == KEY_5 || keyState == KEY_SOFT_LEFT) {
					// A registered player goes on to the notice screen, which submits; others are
					// sent to the entry form first.
					if (playerId != -1) {
						showMessage(resources.getText(260), SCREEN_NOTICE, SCREEN_MENU);
					} else {
						showMessage(resources.getText(261), SCREEN_FORM, SCREEN_MENU);
					}
				} else if (keyState == KEY_SOFT_RIGHT) {
					// Switching to the race screen calls startStage, so this runs the stage again
					// from the grid.
					changeScreen(SCREEN_RACE);
				}
			} else if (screen == SCREEN_TEXT_PAGED) {
				if (keyState == KEY_2) {
					scrollDirection = -2;
				} else if (keyState == KEY_8) {
					scrollDirection = 2;
				} else if (keyState == KEY_5 || keyState == KEY_SOFT_LEFT) {
					changeScreen(returnScreen);
				} else if (fallbackScreen != -1 && keyState == KEY_SOFT_RIGHT) {
					changeScreen(fallbackScreen);
				}
			}
		} catch (Throwable e) {
			showErrorAlert();
		}
	}

	public void clearKeys(long keyState) {
		// Any release stops scrolling, whatever the mask.
		scrollDirection = 0;
	}

	public void itemStateChanged(Item item) {
		// Editing the language field opens the locale list. skipItemChange ignores the one change
		// caused when a list choice writes the field, and every event clears it.
		if (item == languageField && screen == SCREEN_FORM && !skipItemChange) {
			Display.getDisplay(resources).setCurrent(localeList);
		}
		skipItemChange = false;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == cmdPlay) {
			if (stage == STAGE_INTRO) {
				// The intro and qualifying stages use team 1 by default; only the final lets the
				// player choose.
				carIndex = 1;
				changeScreen(SCREEN_HELP);
			} else if (stage == STAGE_QUALIFY) {
				carIndex = 1;
				changeScreen(SCREEN_PICK_TRACK);
			} else {
				changeScreen(SCREEN_PICK_TEAM);
			}
		} else if (command == cmdInfo) {
			layoutText(dataStore.getText(217 + stage) + dataStore.getText(legacyKeys ? 275 : 274), false);
			changeScreen(SCREEN_TEXT);
		} else if (command == cmdHelp) {
			showCommands(helpCommands);
		} else if (command == cmdBackRoot) {
			showCommands(rootCommands);
		} else if (command == cmdDecline) {
			setSoundEnabled(false);
		} else if (command == cmdAccept) {
			setSoundEnabled(true);
		} else if (command == cmdVersion) {
			layoutText(versionText, false);
			changeScreen(SCREEN_TEXT);
		} else if (command == cmdReset) {
			dataStore.reset();
		} else if (command == cmdMenu) {
			showCommands(rootCommands);
		} else if (command == cmdResume) {
			// Sets the screen directly instead of calling changeScreen, which would call
			// startStage. The menu's frame loop keeps running and simply follows the race screen
			// again.
			screen = SCREEN_RACE;
		} else if (command == cmdSettings) {
			changeScreen(SCREEN_FORM);
		} else if (displayable == localeList) {
			selectedLocale = localeList.getSelectedIndex();
			skipItemChange = true;
			languageField.setString(localeNames[selectedLocale]);
			Display.getDisplay(resources).setCurrent(entryForm);
		} else if (command == cmdSubmit) {
			// The name must have at least 3 characters, and the email must be non-empty, contain
			// '@' and '.', and have no space. The age error is assumed until the age parses as a
			// number from 1 to 99.
			String error = null;
			if (nameField.getString().length() < 3) {
				error = resources.getText(244);
			} else if (emailField.getString().length() == 0 || emailField.getString().indexOf('@') == -1
			    || emailField.getString().indexOf('.') == -1 || emailField.getString().indexOf(' ') != -1) {
				error = resources.getText(245);
			}
			if (error == null) {
				error = resources.getText(273);
				try {
					int age = Integer.parseInt(ageField.getString());
					if (age > 0 && age < 100) {
						error = null;
					}
				} catch (Exception e) {}
			}
			if (error != null) {
				showMessage(error, SCREEN_FORM, -1);
			} else {
				changeScreen(SCREEN_NOTICE);
			}
		}
	}

	void setSoundEnabled(boolean enabled) {
		dataStore.soundEnabled = enabled;
		if (!enabled) {
			stopSounds();
		}
	}

	// UI

	String formatTime(int time) {
		// Takes milliseconds and keeps centiseconds, giving MM:SS:cc, where the tens of minutes
		// wrap at 6. 83450 ms gives "01:23:45". The result is always 8 characters, which the race
		// display loop relies on.
		int t = time / 10;
		StringBuffer result = new StringBuffer();
		result.append((char)('0' + t / 60000 % 6));
		result.append((char)('0' + t / 6000 % 10));
		result.append(':');
		result.append((char)('0' + t / 1000 % 6));
		result.append((char)('0' + t / 100 % 10));
		result.append(':');
		result.append((char)('0' + t / 10 % 10));
		result.append((char)('0' + t % 10));
		return result.toString();
	}

	public void drawScreen(Graphics graphics) {

		if (screen == SCREEN_SPLASH) {
			clearScreen(graphics);
			graphics.drawImage(splashImage,
			    (getWidth() - splashImage.getWidth()) / 2,
			    (getHeight() - splashImage.getHeight()) / 2,
			    Graphics.LEFT | Graphics.TOP);
		} else if (screen == SCREEN_LOADING) {

			graphics.drawImage(loadingImage, 0, 0, Graphics.LEFT | Graphics.TOP);

			// The red fill is 113 pixels wide at 100%, so 50% draws 56 pixels.
			if (loadProgress > 0) {
				graphics.drawImage(progressBarImage, 10, 199, Graphics.LEFT | Graphics.TOP);
				graphics.setColor(0xcccccc);
				graphics.fillRect(54, 199, 113, 5);
				graphics.setColor(0x9a9a9a);
				graphics.drawRect(53, 198, 114, 6);
				graphics.setColor(0xc72322);
				graphics.fillRect(54, 199, (113 * loadProgress) / 100, 5);
			}
		} else if (screen == SCREEN_MENU) {

			// Earlier drawing can leave a narrower clip, so the full screen is restored first.
			graphics.setClip(0, 0, getWidth(), getHeight());
			clearScreen(graphics);
			graphics.drawImage(screenBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(0);
			graphics.setFont(smallFont);

			for (int i = 0; i < activeCommands.length; i++) {
				graphics.drawString(activeCommands[i].getLabel(), 17, 109 + i * 16, Graphics.BOTTOM | Graphics.LEFT);
			}
			arrowButton.setFrameIndex(1);
			arrowButton.drawAt(graphics, 10, 102 + commandIndex * 16);
		} else if (screen == SCREEN_NOTICE) {

			drawTextPage(graphics);

		} else if (screen == SCREEN_TEXT_PAGED) {

			drawTextPage(graphics);
			graphics.setClip(0, 0, getWidth(), getHeight());
			if (fallbackScreen == -1) {
				drawSoftKeys(graphics, null, resources.getText(35));
			} else {
				drawSoftKeys(graphics, resources.getText(270), resources.getText(35));
			}

		} else if (screen == SCREEN_PICK_TEAM || screen == SCREEN_PICK_TRACK) {

			graphics.setClip(0, 0, getWidth(), getHeight());
			clearScreen(graphics);
			graphics.drawImage(chooseBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(carPortraits[carIndex], 0, 19, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(carBodies[carIndex], 0, 119, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.drawString(resources.getText(230 + carIndex), 16, 181, Graphics.BOTTOM | Graphics.LEFT);
			if (screen == SCREEN_PICK_TEAM) {
				drawSoftKeys(graphics, resources.getText(212), resources.getText(213));
				arrowButton.setFrameIndex(0);
				arrowButton.drawAt(graphics, 9, 174);
				arrowButton.setFrameIndex(1);
				arrowButton.drawAt(graphics, 164, 174);
			} else {
				drawSoftKeys(graphics, null, resources.getText(259));
			}
		} else if (screen == SCREEN_SETUP) {

			graphics.setClip(0, 0, getWidth(), getHeight());
			clearScreen(graphics);
			graphics.drawImage(resultBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(selectHeader, 0, 19, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(selectOptions[optionIndexes[menuRow]], 0, 119, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.drawString(resources.getText(221 + menuRow * 3 + optionIndexes[menuRow]), 16, 181, Graphics.BOTTOM | Graphics.LEFT);
			drawSoftKeys(graphics, resources.getText(212), resources.getText(213));
			arrowButton.setFrameIndex(0);
			arrowButton.drawAt(graphics, 9, 174);
			arrowButton.setFrameIndex(1);
			arrowButton.drawAt(graphics, 164, 174);

		} else if (screen == SCREEN_HELP) {

			drawTextPage(graphics);
			graphics.setClip(0, 0, getWidth(), getHeight());
			drawSoftKeys(graphics, resources.getText(212), resources.getText(214));

		} else if (screen == SCREEN_TEXT) {

			drawTextPage(graphics);

		} else if (screen == SCREEN_RACE) {

			graphics.setColor(0x589e66);

			// The fixed rectangle covers the lower screen; the scene and then the road image are
			// drawn over it.
			graphics.fillRect(0, 100, 176, 208);

			drawScene(graphics);

			graphics.setClip(0, 0, getWidth(), getHeight());

			// The road image is anchored at the bottom and pushed down by the size of the bounce,
			// so it shakes with the road.
			graphics.drawImage(roadImage, 0, getHeight() + Math.abs(getBounce()), Graphics.LEFT | Graphics.BOTTOM);

			steeringWheel.setFrameIndex(2 - cars[playerCar].steerRate / 1000);
			steeringWheel.drawAt(graphics, 40, 138 + Math.abs(getBounce()));

			// The race display appears 1 s after the lights go out.
			if (countdown < (startLine - 1000)) {
				if (finishDelay <= 0) {
					carsAhead = 0;
					for (int i = 0; i < carCount; i++) {
						if (i != playerCar) {
							// Cars are ordered by lap << 24 plus position. The count freezes once
							// the end-of-race pause starts, so the place shown stays fixed.
							if ((cars[i].posY + (cars[i].lap << 24)) > (cars[playerCar].posY + (cars[playerCar].lap << 24))) {
								carsAhead++;
							}
						}
					}
				}

				rankDigits.setFrameIndex(carsAhead);
				rankDigits.drawAt(graphics, 2, 2);

				int x = 4;

				// Shows the current lap, capped at the total, then separator frame 11, then the
				// total with one or two digits.
				timerDigits.setFrameIndex(Math.min(lapCount, cars[playerCar].lap));
				timerDigits.drawAt(graphics, x, 20);
				x += 8;
				timerDigits.setFrameIndex(11);
				timerDigits.drawAt(graphics, x, 20);
				x += 6;

				if (lapCount < 10) {
					timerDigits.setFrameIndex(lapCount);
				} else {
					timerDigits.setFrameIndex(lapCount / 10);
				}

				timerDigits.drawAt(graphics, x, 20);
				if (lapCount >= 10) {
					x += 8;
					timerDigits.setFrameIndex(lapCount % 10);
					timerDigits.drawAt(graphics, x, 20);
				}

				x = getWidth() - 58;
				String v = formatTime(raceTime);
				for (int i = 0; i < 8; i++) {
					char c = v.charAt(i);
					if (c == ':') {
						timerDigits.setFrameIndex(10);
					} else {
						timerDigits.setFrameIndex(c - '0');
					}
					timerDigits.drawAt(graphics, x, 2);
					// Colons use frame 10 and take 4 pixels instead of 8.
					x += (c == ':') ? 4 : 8;
				}
			} else {

				for (int i = 0; i < 5; i++) {
					// A light shows frame 0 when 4-i is below 5 - countdown/1000. At countdown
					// 3500 that is below 2, so lights 3 and 4 are on. All show frame 1 once the
					// countdown reaches startLine.
					countdownLights.setFrameIndex((countdown <= startLine) ? 1 : (((4 - i) < (5 - (countdown / 1000))) ? 0 : 1));
					countdownLights.drawAt(graphics, 13 + i * 30, 45);
					countdownLights.drawAt(graphics, 13 + i * 30, 75);
				}

			}

		} else if (screen == SCREEN_RESULT) {

			drawTextPage(graphics);
			graphics.setClip(0, 0, getWidth(), getHeight());

			int h = 130;
			int gap = 16;
			graphics.drawString(resources.getText(255), 10, h, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(cars[playerCar].place + "", getWidth() - 10, h, Graphics.TOP | Graphics.RIGHT);
			h += gap;
			graphics.drawString(resources.getText(256), 10, h, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(formatTime(raceTime), getWidth() - 10, h, Graphics.TOP | Graphics.RIGHT);
			h += gap;
			graphics.drawString(resources.getText(257), 10, h, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(formatTime(bestLapTime), getWidth() - 10, h, Graphics.TOP | Graphics.RIGHT);
			h += gap;
			drawSoftKeys(graphics, resources.getText(258), resources.getText(259));
		}
	}

	void clearScreen(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, getWidth(), getHeight());
	}

	void drawSoftKeys(Graphics graphics, String left, String right) {
		// Each label sits in a 60-pixel box one small line high at a bottom corner; a null label
		// draws no box.
		int height = smallFont.getHeight() + 2;
		int width = 60;
		graphics.setFont(smallFont);
		if (left != null) {
			graphics.setColor(0xd1d1d1);
			graphics.fillRect(0, getHeight() - height, width, height);
			graphics.setColor(0);
			graphics.drawString(left, width / 2, getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (right != null) {
			graphics.setColor(0xd1d1d1);
			graphics.fillRect(getWidth() - width, getHeight() - height, width, height);
			graphics.setColor(0);
			graphics.drawString(right, getWidth() - width / 2, getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Set when the canvas is created: the screen width less 10-pixel margins on both sides.
	 */
	int textWidth = getWidth() - 10 - 10;
	int textAreaHeight;
	int textMaxScroll;
	int scrollOffset;
	int scrollDirection;
	Vector textLines;
	boolean legacyKeys;

	void layoutText(String text, boolean softKeys) {
		// The text area starts at y 100 and leaves 2 pixels, plus 16 more when soft keys are
		// shown.
		textAreaHeight = getHeight() - 100 - 2 - (softKeys ? 16 : 0);
		textLines = new Vector();
		// A backslash in the text means a new line.
		String lines = text.replace('\\', '\n');
		int length;

		for (int i = 0; i < lines.length(); i += length) {
			String rest = lines.substring(i);
			int e, d;
			String line;
			// An explicit line break is used when the text before it fits. Otherwise the line
			// grows one word at a time, keeping the trailing space, while it stays narrower than
			// textWidth. A first word that is too wide is cut at the last character that fits.
			if ((e = rest.indexOf('\n')) != -1 && smallFont.stringWidth(rest.substring(0, e)) < textWidth) {
				length = e;
				line = rest.substring(0, length);
				length++;
			} else {
				if ((d = rest.indexOf(' ')) != -1 && smallFont.stringWidth(rest.substring(0, d)) < textWidth) {
					do {
						length = d;
						int next;
						if (d < rest.length() && (next = rest.substring(d).indexOf(' ')) != -1) {
							d += next + 1;
						} else {
							d = rest.length();
						}
					} while (length < rest.length() && smallFont.stringWidth(rest.substring(0, d)) < textWidth);
				} else {
					length = 0;
					do {
						length++;
					} while (length < rest.length() && smallFont.stringWidth(rest.substring(0, length)) < textWidth);
					if (smallFont.stringWidth(rest.substring(0, length)) >= textWidth) length--;
				}
				line = rest.substring(0, length);
			}

			textLines.addElement(line);
		}
		scrollOffset = 0;
		// Lines are 16 pixels high. The value goes negative when the text fits, and the scroll
		// clamp then keeps the offset at 0.
		textMaxScroll = textLines.size() * 16 - textAreaHeight;
	}

	void drawTextPage(Graphics graphics) {

		clearScreen(graphics);
		graphics.drawImage(screenBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(0);
		graphics.setFont(smallFont);
		int lineHeight = 16;
		// The first visible line is scrollOffset / 16, moved up by the remainder, so scrolling is
		// smooth pixel by pixel.
		int h = 100 - scrollOffset % lineHeight;
		int line = scrollOffset / lineHeight;
		graphics.setClip(0, 100, getWidth(), textAreaHeight);

		for (;h < 100 + textAreaHeight && line < textLines.size(); line++, h += lineHeight) {
			graphics.drawString((String)textLines.elementAt(line), 10, h, Graphics.LEFT | Graphics.TOP);
		}

		if (textMaxScroll > 0) {
			graphics.setColor(0xcbcbcb);
			graphics.fillRect(getWidth() - 6, 100, 4, textAreaHeight);
			graphics.setColor(0x666666);
			// The thumb's share of the bar is the number of whole lines that fit over the total
			// number of lines. A 160-pixel area shows 10 lines, so 20 lines give an 80-pixel
			// thumb.
			int thumbHeight = Math.min(textAreaHeight, textAreaHeight * (textAreaHeight / 16) / textLines.size());
			graphics.fillRect(getWidth() - 6, 100 + scrollOffset * (textAreaHeight - thumbHeight) / textMaxScroll, 4, thumbHeight);
		}
	}

	void showMessage(String text, int nextScreen, int backScreen) {
		layoutText(text, true);
		returnScreen = nextScreen;
		fallbackScreen = backScreen;
		changeScreen(SCREEN_TEXT_PAGED);
	}

	void updateCars(int elapsedMs) {
		int i;
		// Clears every car's passed flags before any car moves, so each frame starts with none
		// set.
		for (i = 0; i < carCount; i++) {
			for (int j = 0; j < carCount; j++) {
				cars[i].passed[j] = false;
			}
		}
		for (i = 0; i < carCount; i++) {
			if (i == playerCar) {
				// The player's car is driven by the key mask, and the others compute their own
				// controls.
				cars[i].setFlags(getKeyState());
			} else {
				cars[i].computeFlags();
			}
			cars[i].update(elapsedMs);
			// A car past the end of a lap, counted in the doubled car units, is moved back by one
			// lap. Its steering values are folded into signed 16-bit range. For the player, the
			// lap time may become the best lap time.
			if (cars[i].posY > (getTrackLength() << 1)) {
				cars[i].posY -= getTrackLength() << 1;
				cars[i].steerAccumulator = toSignedShort(cars[i].steerAccumulator);
				cars[i].lastHeading = toSignedShort(cars[i].lastHeading);
				if (i == playerCar) {
					if (lapTime < bestLapTime) {
						bestLapTime = lapTime;
					}
					lapTime = 0;
				}
				cars[i].lap++;
				// Finish places are given only while finishDelay is 0. The end pause starts when
				// the player finishes, or, after the intro, when all but one car have finished;
				// the player then takes last place.
				if (cars[i].lap == lapCount + 1) {
					if (finishDelay == 0) {
						cars[i].place = ++finishCounter;
						if (i == playerCar || (stage > STAGE_INTRO && finishCounter == carCount - 1)) {
							if (i != playerCar) {
								cars[playerCar].place = carCount;
							}
							finishDelay = 3000;
						}
					}
					cars[i].finished = true;
				}
			}
			// Car coordinates are halved into engine units, and the heading's high byte becomes
			// the object's 0 to 255 heading.
			setObjectPath(cars[i].objectIndex, cars[i].posX >> 1, cars[i].posY >> 1, 0);
			setObjectHeading(cars[i].objectIndex, cars[i].lastHeading >> 8);
		}
		// The player's heading turns the camera; setCameraOffset keeps it within range of the
		// track.
		setCameraOffset(cars[playerCar].lastHeading);
	}

	// server

	static final String SUBMIT_URL = "http://scores.example/submit/in?";

	public boolean muted = false;


	int errorCode;
	/**
	 * -1 until startSubmit chooses 10000000 plus a random value. The URLs send it as "0" followed
	 * by the number, in place of playerId.
	 */
	int serverPid = -1;

	/**
	 * The standard Base64 alphabet, indexed by 6-bit values.
	 */
	static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	boolean errorShown;
	public boolean skipItemChange;

	public synchronized void setMuted(boolean muted) {
		this.muted = muted;
	}

	/**
	 * With submit set, it takes the id only when no server id is pending and the id is positive,
	 * then updates the menu and saves. Without it, the menu is refreshed and saved only when no
	 * server id is pending, and a message shows the id in every case.
	 */
	public void sendRegistration(int playerId, boolean submit) {
		if (submit) {
			if (serverPid < 0 && playerId > 0) {
				this.playerId = playerId;
				setPlayerId(this.playerId);
				resources.saveState();
			}
		} else {

			if (serverPid < 0) {
				setPlayerId(this.playerId);
				resources.saveState();
			}

			showMessage(replaceFirst(resources.getText(247), "%p", "" + playerId), SCREEN_MENU, -1);
		}
	}

	/**
	 * Code -6 has its own text, positive codes are shown by number, and any other code gets a
	 * general text. Each message leads back to the menu.
	 */
	public void showError(int code) {
		errorCode = code;
		if (errorCode == -6) {
			showMessage(resources.getText(265), SCREEN_MENU, -1);
		} else if (errorCode > 0) {
			showMessage(replaceFirst(resources.getText(263), "%p", "" + errorCode), SCREEN_MENU, -1);
		} else {
			showMessage(resources.getText(264), SCREEN_MENU, -1);
		}
	}

	public String buildLoginUrl() {
		StringBuffer sb = new StringBuffer();

		sb.append(SUBMIT_URL);
		sb.append("pid=");
		// The player is named by the registered id, or by "0" followed by the pending server id.
		if (serverPid < 0) {
			sb.append(playerId);
		} else {
			sb.append("0");
			sb.append(serverPid);
		}
		sb.append("&e=");
		sb.append(base64Encode(emailField.getString().getBytes(), false));
		return sb.toString();
	}

	public String buildResultUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append(SUBMIT_URL);
		sb.append("pid=");
		if (serverPid < 0) {
			sb.append(playerId);
		} else {
			sb.append("0");
			sb.append(serverPid);
		}
		sb.append("&tid=");
		sb.append(carIndex);
		sb.append("&tt=");
		// Times are sent in centiseconds, packed into three bytes by encodeId, so each becomes
		// exactly four Base64 characters.
		sb.append(base64Encode(encodeId(raceTime / 10), false));
		sb.append("&rt=");
		sb.append(base64Encode(encodeId(bestLapTime / 10), false));
		return sb.toString();
	}

	public String buildRegisterUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append(SUBMIT_URL);
		sb.append("n=");
		sb.append(base64Encode(nameField.getString().getBytes(), false));
		// Only a pending server id is added here; an existing player id is not sent.
		if (serverPid > 0) {
			sb.append("&pid=0");
			sb.append(serverPid);
		}
		sb.append("&a=");
		sb.append(ageField.getString());
		sb.append("&c=");
		sb.append(localeCodes[selectedLocale]);
		return sb.toString();
	}

	void startSubmit(boolean submit) {
		// Picks a new server id on every call and sends the registration request once, with no
		// retry.
		serverPid = 10000000 + GameMidlet.random(90000000);
		HttpFetchThread fetch = new HttpFetchThread(this, submit);
		fetch.noRetry = true;
		fetch.fetchRegister = true;
		fetch.start();
	}

	/**
	 * Without a player id, it saves the form values in settings and sends a registration. It
	 * retries only when no server id is pending. With an id, it sends results only when submitting
	 * is set. Otherwise it sends nothing.
	 */
	int submitForm() {
		int playerId = -1;
		if (this.playerId == -1) {
			resources.setSetting("name", nameField.getString(), false);
			resources.setSetting("email", emailField.getString(), false);
			resources.setSetting("age", ageField.getString(), false);
			HttpFetchThread fetch = new HttpFetchThread(this, submitting);
			fetch.fetchRegister = true;
			if (serverPid > 0) {
				fetch.noRetry = true;
			}
			fetch.start();
		} else if (submitting) {
			HttpFetchThread fetch = new HttpFetchThread(this, submitting);
			fetch.fetchResult = true;
			fetch.start();
		}
		return playerId;
	}

	public static String base64Encode(byte[] values, boolean padding) {
		StringBuffer result = new StringBuffer();
		// Packs up to three bytes into 24 bits and writes one character per 6 bits, count being
		// the number of bytes plus one. "Man" becomes "TWFu", and "Ma" becomes "TWE", or "TWE="
		// with padding.
		for (int i = 0; i < values.length; i += 3) {
			int accumulated = (values[i] & 255) << 16;
			int count = 2;
			if (i < values.length - 1) {
				accumulated |= (values[i + 1] & 255) << 8; count++;
			}
			if (i < values.length - 2) {
				accumulated |= values[i + 2] & 255; count++;
			}
			for (int j = 0,shift = 18; j < 4; j++, shift -= 6) {
				if (j < count) {
					result.append(BASE64_ALPHABET.charAt(accumulated >> shift & 63));
				} else if (padding) {
					result.append('=');
				}
			}
		}
		return result.toString();
	}

	byte[] encodeId(int id) {
		// XORs the id with a fixed mask and keeps the low 24 bits as three bytes, high byte first.
		int encoded = id ^ 12648430;
		return new byte[]{(byte)(encoded >> 16 & 255), (byte)(encoded >> 8 & 255), (byte)(encoded & 255)};
	}

}
