/*
 * Plays each job of the game from start to end through the PhoneTest helpers: the start-up, the
 * menu, the info and version pages, the intro, qualifying and final stages, pausing, registering
 * and sending a result to a local score server, reset, and the state kept across a restart. All
 * tests share one MIDlet and canvas, so each sets the stage it needs first and leaves the canvas
 * at a state the next one can start from. atMenu brings the root menu back before each test, and
 * races run in fixed 10 ms steps with the game's own loop stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game that a player can do. */
public class JobsTest extends PhoneTest {

	@Test
	public void startShowsTheSplashThenLoadsEverythingThenTheMenu() throws Exception {
		// Timed from before startApp, so the 4000 ms minimum covers the splash and the loading
		// together.
		long start = System.currentTimeMillis();
		GameMidlet started = new GameMidlet();
		started.startApp();
		// use stops the earlier canvas's loader, so only the new game runs.
		use(started);
		assertEquals(RaceCanvas.SCREEN_SPLASH, canvas.screen);
		assertNotNull(canvas.splashImage);
		waitFor(RaceCanvas.SCREEN_MENU);
		assertTrue(System.currentTimeMillis() - start >= 4000);
		assertEquals(100, canvas.loadProgress);
		assertNull(canvas.loadingImage);
		assertNotNull(canvas.steeringWheel);
		assertNotNull(canvas.chooseBackground);
		assertEquals(16, canvas.laneCount);
		assertEquals(1, canvas.loadedSpriteGroups);
	}

	@Test
	public void menuPointerMovesBothWaysAndSelects() throws Exception {
		assertEquals(0, canvas.commandIndex);
		// KEY_NUM8 and the game action DOWN both move down, 0 to 1 to 2. One step up gives 1, then
		// two presses of 2 give 0 and then wrap to the last command.
		press(Canvas.KEY_NUM8);
		press(canvas.getKeyCode(Canvas.DOWN));
		assertEquals(2, canvas.commandIndex);
		press(canvas.getKeyCode(Canvas.UP));
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM2);
		assertEquals(canvas.activeCommands.length - 1, canvas.commandIndex);
		// From the last command select moves down, wrapping round, until it reaches "Version".
		select("Version");
		assertEquals(RaceCanvas.SCREEN_TEXT, canvas.screen);
	}

	@Test
	public void infoShowsTheStageAndControlsScrollsAndGoesBack() throws Exception {
		canvas.stage = RaceCanvas.STAGE_INTRO;
		select("Info");
		assertEquals(RaceCanvas.SCREEN_TEXT, canvas.screen);
		// The screen drops the backslashes of the stored texts, and the page joins the stage's
		// text with the controls text.
		assertEquals((text(217) + text(274)).replace("\\", ""), text());
		assertTrue(canvas.textMaxScroll > 0);
		// Holding 8 scrolls on the canvas's own thread until the end; it is released before 2 is
		// held so the two directions never overlap.
		canvas.keyPressed(Canvas.KEY_NUM8);
		waitUntil(() -> canvas.scrollOffset == canvas.textMaxScroll);
		assertEquals(canvas.textMaxScroll, canvas.scrollOffset);
		canvas.keyReleased(Canvas.KEY_NUM8);
		canvas.keyPressed(Canvas.KEY_NUM2);
		waitUntil(() -> canvas.scrollOffset == 0);
		assertEquals(0, canvas.scrollOffset);
		canvas.keyReleased(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM5);
		assertEquals(RaceCanvas.SCREEN_MENU, canvas.screen);

		// With legacyKeys set the right soft key selects, reopening Info, now for the final stage;
		// it is cleared at once so later tests use the normal keys.
		canvas.legacyKeys = true;
		canvas.stage = RaceCanvas.STAGE_FINAL;
		press(SOFT_RIGHT);
		canvas.legacyKeys = false;
		assertEquals((text(219) + text(275)).replace("\\", ""), text());
	}

	@Test
	public void versionShowsTheJarsMidletVersion() throws Exception {
		select("Version");
		assertEquals(text(220) + " " + VERSION, text());
		press(Canvas.KEY_NUM5);
		assertEquals(RaceCanvas.SCREEN_MENU, canvas.screen);
	}

	@Test
	public void timeTrialWithinTheTargetOpensTheQualifying() throws Exception {
		canvas.stage = RaceCanvas.STAGE_INTRO;
		select("Play");
		assertEquals(RaceCanvas.SCREEN_HELP, canvas.screen);
		// The briefing shows the target time, 150000 ms formatted as 02:30:00.
		assertEquals(text(215, "02:30:00"), text());
		press(Canvas.KEY_NUM5);
		assertEquals(RaceCanvas.SCREEN_RACE, canvas.screen);
		// The intro stage is a 4-car race over 3 laps.
		assertEquals(4, canvas.carCount);
		assertEquals(3, canvas.lapCount);
		race();
		assertTrue(canvas.raceTime <= canvas.targetTime);
		assertEquals(RaceCanvas.STAGE_QUALIFY, canvas.stage);
		// savedStage reads the record store, so this proves the new stage was saved and not only
		// set.
		assertEquals(RaceCanvas.STAGE_QUALIFY, savedStage());
		assertEquals(text(250, canvas.formatTime(canvas.raceTime)), text());
		press(Canvas.KEY_NUM5);
		assertEquals(RaceCanvas.SCREEN_MENU, canvas.screen);
	}

	@Test
	public void qualifyingWithTheTeamsSetupReachesTheFinal() throws Exception {
		// A fixed seed makes the other cars, and so the player's place, the same on each run.
		GameMidlet.randomSource = new Random(4);
		canvas.stage = RaceCanvas.STAGE_QUALIFY;
		select("Play");
		assertEquals(RaceCanvas.SCREEN_PICK_TRACK, canvas.screen);
		press(Canvas.KEY_NUM5);
		assertEquals(RaceCanvas.SCREEN_SETUP, canvas.screen);
		// the team's pattern is 1, 0, 1
		canvas.optionIndexes = new int[]{1, 1, 1};
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		press(SOFT_LEFT);
		press(Canvas.KEY_NUM4);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM4);
		press(Canvas.KEY_NUM5);
		assertEquals(2, canvas.menuRow);
		press(Canvas.KEY_NUM5);
		assertEquals(RaceCanvas.SCREEN_HELP, canvas.screen);
		assertArrayEquals(new int[]{1, 0, 1}, canvas.optionIndexes);
		// The briefing names 3, the place the player must reach, matched by the place <= 3 check
		// after the race.
		assertEquals(text(216, "3"), text());
		press(Canvas.KEY_NUM5);
		assertEquals(6, canvas.carCount);
		race();
		int place = canvas.cars[canvas.playerCar].place;
		assertTrue(place <= 3);
		assertEquals(RaceCanvas.STAGE_FINAL, canvas.stage);
		assertEquals(RaceCanvas.STAGE_FINAL, savedStage());
		assertEquals(text(252, "" + place), text());
	}

	@Test
	public void finalWithAChosenTeamEndsOnTheResultScreen() throws Exception {
		canvas.stage = RaceCanvas.STAGE_FINAL;
		canvas.carIndex = 0;
		select("Play");
		assertEquals(RaceCanvas.SCREEN_PICK_TEAM, canvas.screen);
		// Going left from team 0 wraps to the last team, 6.
		press(Canvas.KEY_NUM4);
		assertEquals(6, canvas.carIndex);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		assertEquals(RaceCanvas.SCREEN_RACE, canvas.screen);
		assertEquals(6, canvas.carCount);
		// The final is a 6-car race over 8 laps.
		assertEquals(8, canvas.lapCount);
		race();
		assertEquals(RaceCanvas.SCREEN_RESULT, canvas.screen);
		assertEquals(text(254) + " - " + text(232), text());
		assertTrue(canvas.cars[canvas.playerCar].place > 0);
		// Over 8 laps the best lap is at most the average raceTime / 8, so it must be below
		// raceTime / 7.
		assertTrue(canvas.bestLapTime < canvas.raceTime / 7);
		// The left soft key on the result starts the race again from time 0.
		press(SOFT_LEFT);
		assertEquals(RaceCanvas.SCREEN_RACE, canvas.screen);
		assertEquals(0, canvas.raceTime);
	}

	@Test
	public void pauseResumesTheSameRaceOrGoesToTheMenu() throws Exception {
		canvas.stage = RaceCanvas.STAGE_INTRO;
		select("Play");
		press(Canvas.KEY_NUM5);
		// With the loop stopped, 1000 steps of 10 ms give exactly 10 s of race.
		stopLoop();
		for (int i = 0; i < 1000; i++) {
			canvas.updateScreen(10);
		}
		CarPhysics[] cars = canvas.cars;
		int raceTime = canvas.raceTime;
		assertTrue(raceTime > 0);
		press(SOFT_LEFT);
		assertEquals(RaceCanvas.SCREEN_MENU, canvas.screen);
		assertEquals("Resume,Menu", labels());
		select("Resume");
		stopLoop();
		assertEquals(RaceCanvas.SCREEN_RACE, canvas.screen);
		// The same cars array shows Resume went on with the paused race instead of starting a new
		// one.
		assertSame(cars, canvas.cars);
		canvas.updateScreen(10);
		assertTrue(canvas.raceTime >= raceTime + 10);
		press(SOFT_LEFT);
		select("Menu");
		// "Menu" leaves the pause menu for the root commands.
		assertSame(canvas.rootCommands, canvas.activeCommands);
	}

	@Test
	public void registrationChecksTheFormAndGetsAPlayerId() throws Exception {
		// With no saved game the player has no id, so the menu still offers Settings.
		freshStart();
		startServer();
		try {
			assertEquals("Play,Info,Version,Settings,Reset", labels());
			select("Settings");
			assertEquals(RaceCanvas.SCREEN_FORM, canvas.screen);
			// Changing the language field opens the locale list; entry 1 shows "Deutsch" and later
			// maps to the code "de".
			onEventThread(() -> canvas.itemStateChanged(canvas.languageField));
			waitForCurrent(canvas.localeList);
			canvas.localeList.setSelectedIndex(1, true);
			command(List.SELECT_COMMAND, canvas.localeList);
			assertEquals("Deutsch", canvas.languageField.getString());

			// A 2-letter name is refused with text 244 before anything is sent.
			canvas.nameField.setString("Al");
			canvas.emailField.setString("al@example.org");
			canvas.ageField.setString("30");
			command(canvas.cmdSubmit, canvas.entryForm);
			assertEquals(text(244), text());
			press(Canvas.KEY_NUM5);
			assertEquals(RaceCanvas.SCREEN_FORM, canvas.screen);

			canvas.nameField.setString("Alice");
			command(canvas.cmdSubmit, canvas.entryForm);
			// Registering runs on another thread, so the test waits for the page showing the id 1
			// from the server.
			waitForText(text(247, "1"));
			assertEquals(1, canvas.playerId);
			assertEquals("de", canvas.localeCodes[canvas.selectedLocale]);
			press(Canvas.KEY_NUM5);
			// Once registered, Settings leaves the menu.
			assertEquals("Play,Info,Version,Reset", labels());
		} finally {
			stopServer();
		}
	}

	@Test
	public void resultIsSentAfterRegisteringOrDirectlyAndFailsWithoutTheServer() throws Exception {
		freshStart();
		startServer();
		try {
			canvas.stage = RaceCanvas.STAGE_FINAL;
			onEventThread(() -> canvas.changeScreen(RaceCanvas.SCREEN_RACE));
			race();
			// An unregistered player on the final's result goes through text 261 to the form, and
			// registering also sends the result.
			press(Canvas.KEY_NUM5);
			assertEquals(text(261), text());
			press(Canvas.KEY_NUM5);
			assertEquals(RaceCanvas.SCREEN_FORM, canvas.screen);
			canvas.nameField.setString("Bob");
			canvas.emailField.setString("bob@example.org");
			canvas.ageField.setString("40");
			command(canvas.cmdSubmit, canvas.entryForm);
			waitForText(text(263, "1"));
			assertEquals(1, canvas.playerId);

			onEventThread(() -> canvas.changeScreen(RaceCanvas.SCREEN_RESULT));
			// With a player id, the right soft key asks with text 260, and pressing it again sends
			// the result.
			press(SOFT_RIGHT);
			assertEquals(text(260), text());
			press(SOFT_RIGHT);
			waitForText(text(263, "1"));
		} finally {
			stopServer();
		}
		// Outside the try the server is stopped, so sending ends on the failure text 264.
		onEventThread(() -> canvas.changeScreen(RaceCanvas.SCREEN_RESULT));
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		waitForText(text(264));
	}

	@Test
	public void resetTakesTheGameBackToStageOne() throws Exception {
		canvas.stage = RaceCanvas.STAGE_FINAL;
		select("Reset");
		// Both the live stage and the saved one go back to the intro.
		assertEquals(RaceCanvas.STAGE_INTRO, canvas.stage);
		assertEquals(RaceCanvas.STAGE_INTRO, savedStage());
	}

	@Test
	public void stagePlayerIdAndFormAreThereAfterARestart() throws Exception {
		canvas.stage = RaceCanvas.STAGE_QUALIFY;
		canvas.setPlayerId(5);
		// Saving is off for each setting; destroyApp then writes them with the stage and id in one
		// record, which the new MIDlet reads back.
		midlet.setSetting("name", "Carol", false);
		midlet.setSetting("email", "carol@example.org", false);
		midlet.setSetting("age", "25", false);
		midlet.destroyApp(true);

		GameMidlet started = new GameMidlet();
		started.startApp();
		use(started);
		assertEquals(RaceCanvas.STAGE_QUALIFY, canvas.stage);
		assertEquals(5, canvas.playerId);
		// The player id from the record hides Settings again.
		assertEquals("Play,Info,Version,Reset", labels());
		assertEquals("Carol", canvas.nameField.getString());
		assertEquals("carol@example.org", canvas.emailField.getString());
		assertEquals("25", canvas.ageField.getString());
	}

	@Test
	public void aFailingScreenShowsTheErrorAlertThenTheGameGoesOn() throws Exception {
		canvas.stage = RaceCanvas.STAGE_INTRO;
		select("Play");
		// one race first, so the game loop has a stage to go on with after the failed start
		press(Canvas.KEY_NUM5);
		press(SOFT_LEFT);
		select("Menu");
		select("Play");
		Thread loop = canvas.loaderThread;
		// 5 on the briefing starts a race on a track that isn't there; its release goes to the alert
		canvas.carIndex = RaceCanvas.CAR_COUNT;
		onEventThread(() -> canvas.keyPressed(Canvas.KEY_NUM5));
		canvas.carIndex = 1;
		Display display = Display.getDisplay(midlet);
		waitUntil(() -> display.getCurrent() instanceof Alert);
		Alert alert = (Alert)display.getCurrent();
		assertEquals(text(277), alert.getString());
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
		waitForCurrent(canvas);
		// Dismissing the alert starts a new loader thread, not the one from before the failure.
		assertTrue(canvas.loaderThread != loop && canvas.loaderThread.isAlive());
		press(SOFT_LEFT);
		assertEquals("Resume,Menu", labels());
		stopLoop();
	}
}
