/*
 * Checks the rules the game's jobs rest on, one part at a time on the shared canvas: car speeds,
 * gears, road edges and collisions, tile drawing, held keys, finishing order and stage results,
 * track positions and bends, fixed-point angle and root helpers, time formatting, Base64 and id
 * encoding, the server URLs and response codes, and the entry form's checks. raceOf sets up a
 * fresh race on the first team's track with car 0 as the player's, so most tests move cars by hand
 * and call update or updateCars with a time of 0 to see a single rule. Tests that change shared
 * fields set them back or set what they need first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on: the cars, the track arithmetic, the texts and the server protocol. */
public class RulesTest extends PhoneTest {

	/** A race of the given cars on the first team's track, with the cars standing still. */
	static CarPhysics[] raceOf(int cars, int laps) throws Exception {
		canvas.playerCar = 0;
		canvas.startStage(144, cars, laps);
		return canvas.cars;
	}

	@Test
	public void carShiftsUpWhileAcceleratingAndDownWhileBraking() throws Exception {
		CarPhysics car = raceOf(1, 3)[0];
		// Matching patterns give a speed factor of 400 in 8-bit fixed point; the three mismatches
		// below bring it to 310.
		car.updateSpeedFactor(new int[]{1, 0, 1}, new int[]{1, 0, 1});
		assertEquals(400 << 8, car.speedFactor);
		int gear = car.gearIndex;
		// 3000 steps of 10 ms are 30 s of driving; the gear must never drop while accelerating and
		// ends at 6, at top speed with torque equal to the speed factor.
		for (int i = 0; i < 3000; i++) {
			car.computeFlags();
			car.update(10);
			assertTrue(car.gearIndex >= gear);
			gear = car.gearIndex;
		}
		assertEquals(6, car.gearIndex);
		assertEquals(car.maxSpeed, car.speed);
		assertEquals(car.speedFactor, car.torque);
		// Braking with 8 for 3 s stops the car, and one step without keys shifts it down to gear
		// 1.
		car.flags = RaceCanvas.KEY_8;
		for (int i = 0; i < 300; i++) {
			car.update(10);
		}
		assertEquals(0, car.speed);
		car.flags = 0;
		car.update(10);
		assertEquals(1, car.gearIndex);

		car.updateSpeedFactor(new int[]{0, 1, 0}, new int[]{1, 0, 1});
		assertEquals(3, car.mismatchCount);
		assertEquals(310 << 8, car.speedFactor);
	}

	@Test
	public void carOffTheRoadIsClampedAndSlowsDownToAFifth() throws Exception {
		CarPhysics car = raceOf(1, 3)[0];
		car.gearIndex = 6;
		car.speed = car.maxSpeed;
		car.torque = car.speedFactor;
		// 6000 is past the road's edge, so it is pulled back to 4608, the car loses 3% of its
		// speed and bounces in proportion to the speed left.
		car.posX = 6000;
		car.update(0);
		assertEquals(4608, car.posX);
		assertEquals(car.maxSpeed * 97 / 100, car.speed);
		assertEquals((car.speed << 8) / car.maxSpeed, canvas.bounceAmplitude);
		// At a fifth of top speed the road's edge slows it no further.
		car.speed = car.maxSpeed / 5;
		car.update(0);
		assertEquals(car.maxSpeed / 5, car.speed);
		// -4000 is still on the road: the position stays and the bounce stops.
		car.posX = -4000;
		car.update(0);
		assertEquals(-4000, car.posX);
		assertEquals(0, canvas.bounceAmplitude);
	}

	@Test
	public void carsThatTouchArePushedApartAndShareTheirSpeed() throws Exception {
		CarPhysics[] cars = raceOf(2, 3);
		// The still car is 800 ahead of the fast one; one update of car 0 marks the touch on both,
		// pushes them further apart and passes speed to car 1.
		cars[0].posX = 0;
		cars[0].posY = 0;
		cars[0].torque = 100000;
		cars[1].posX = 0;
		cars[1].posY = 800;
		cars[1].torque = 0;
		cars[0].update(0);
		assertTrue(cars[0].passed[1]);
		assertTrue(cars[1].passed[0]);
		assertTrue(cars[1].posY - cars[0].posY > 800);
		assertTrue(cars[1].torque > 0);
		int pushed = cars[0].posY;
		// Updating car 1 does not push car 0 again for the same touch.
		cars[1].update(0);
		assertEquals(pushed, cars[0].posY);

		// one beside and ahead of the other at the same speed: pushed apart sideways too, neither turns
		cars = raceOf(2, 3);
		cars[0].posX = 0;
		cars[0].posY = 0;
		cars[0].torque = 100000;
		cars[1].posX = 600;
		cars[1].posY = 600;
		cars[1].torque = 100000;
		cars[0].update(0);
		assertTrue(cars[1].posX - cars[0].posX > 600);
		assertEquals(0, cars[0].heading);
		assertEquals(0, cars[1].heading);
	}

	@Test
	public void tilesAreDrawnOnlyUpToTheMapBounds() {
		// An 8 by 8 red sheet and a 4 by 4 map of tile 1 are drawn on a 48 by 48 white image; red
		// at 12 and white at 20 along row 4 and column 4 show the drawing stops at the map's edge.
		Image sheet = Image.createImage(8, 8);
		Graphics paint = sheet.getGraphics();
		paint.setColor(0xff0000);
		paint.fillRect(0, 0, 8, 8);
		Image screen = Image.createImage(48, 48);
		new TileLayer(4, 4, sheet, 8, 8, new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, 16, 16).drawMap(screen.getGraphics(), 0, 0);
		int[] row = new int[48];
		int[] column = new int[48];
		screen.getRGB(row, 0, 48, 0, 4, 48, 1);
		screen.getRGB(column, 0, 1, 4, 0, 1, 48);
		assertEquals(0xffff0000, row[12]);
		assertEquals(0xffffffff, row[20]);
		assertEquals(0xffff0000, column[12]);
		assertEquals(0xffffffff, column[20]);
	}

	@Test
	public void aKeyStaysHeldUntilItIsReleasedOrTheScreenIsLeft() throws Exception {
		// the phone tells the canvas it is hidden and shown again after each screen change
		onEventThread(() -> {});
		onEventThread(() -> {
			canvas.keyPressed(Canvas.KEY_NUM4);
			canvas.keyPressed(Canvas.KEY_NUM8);
			canvas.keyReleased(Canvas.KEY_NUM8);
		});
		// After 8 is pressed and released, only 4 stays held.
		assertEquals(RaceCanvas.KEY_4, canvas.getKeyState());
		onEventThread(() -> canvas.changeScreen(RaceCanvas.SCREEN_FORM));
		waitForCurrent(canvas.entryForm);
		command(canvas.cmdBackRoot, canvas.entryForm);
		waitForCurrent(canvas);
		// Leaving the canvas for the form and coming back clears every held key.
		assertEquals(0, canvas.getKeyState());
	}

	@Test
	public void loadingTheTrackAgainKeepsTheRoadsDepth() throws Exception {
		int depth = canvas.trackLength;
		canvas.loadTrack(128);
		// as loadResources ends
		canvas.loadProgress = 100;
		assertEquals(depth, canvas.trackLength);
	}

	@Test
	public void finishOrderEndsTheRaceWhenThePlayerOrAllButOneHaveFinished() throws Exception {
		canvas.stage = RaceCanvas.STAGE_QUALIFY;
		CarPhysics[] cars = raceOf(3, 1);
		// Moving a car past this point counts as crossing the finish of this one-lap race.
		int line = canvas.getTrackLength() << 1;
		cars[0].posY = line / 2;
		cars[1].posY = line + 1;
		canvas.updateCars(0);
		assertEquals(1, cars[1].place);
		// In qualifying one car finishing does not end the race, so no finish delay starts yet.
		assertEquals(0, canvas.finishDelay);
		cars[2].posY = line + 1;
		canvas.updateCars(0);
		assertEquals(2, cars[2].place);
		// With all but one finished, the last car gets place 3 and the race ends after 3000 ms.
		assertEquals(3, cars[0].place);
		assertEquals(3000, canvas.finishDelay);

		canvas.stage = RaceCanvas.STAGE_INTRO;
		cars = raceOf(3, 1);
		cars[1].posY = line + 1;
		cars[2].posY = line + 1;
		// In the intro stage other cars finishing do not end the race; only the player's finish
		// does.
		canvas.updateCars(0);
		assertEquals(0, canvas.finishDelay);
		cars[0].posY = line + 1;
		canvas.updateCars(0);
		assertEquals(3, cars[0].place);
		assertEquals(3000, canvas.finishDelay);
		assertEquals(2, cars[0].lap);
		assertTrue(cars[0].finished);
	}

	@Test
	public void stageResultsThatMissTheTargetKeepTheStage() throws Exception {
		canvas.stage = RaceCanvas.STAGE_INTRO;
		// 10 ms over the target fails the intro stage: text 251, same stage, back to the menu.
		canvas.raceTime = canvas.targetTime + 10;
		onEventThread(() -> canvas.changeScreen(RaceCanvas.SCREEN_RESULT));
		assertEquals(text(251), text());
		assertEquals(RaceCanvas.STAGE_INTRO, canvas.stage);
		assertEquals(RaceCanvas.SCREEN_MENU, canvas.returnScreen);

		canvas.stage = RaceCanvas.STAGE_QUALIFY;
		// Place 4 misses qualifying's top 3, so the stage stays and the result leads back to the
		// setup.
		raceOf(6, 3)[0].place = 4;
		onEventThread(() -> canvas.changeScreen(RaceCanvas.SCREEN_RESULT));
		assertEquals(text(253, "4"), text());
		assertEquals(RaceCanvas.STAGE_QUALIFY, canvas.stage);
		assertEquals(RaceCanvas.SCREEN_SETUP, canvas.returnScreen);
		assertEquals(RaceCanvas.SCREEN_MENU, canvas.fallbackScreen);
	}

	@Test
	public void cameraWrapsAroundTheLapAndPositionsAreMeasuredAcrossIt() throws Exception {
		raceOf(1, 3);
		int length = canvas.getTrackLength();
		// The lap is 240 units of 256 each.
		assertEquals(240 << 8, length);
		// -256 wraps to one unit before the lap's end, 29 units into segment 6.
		canvas.setCamera(0, -256);
		assertEquals(length - 256, canvas.trackPosition);
		assertEquals(6, canvas.segmentIndex);
		assertEquals(29 << 8, canvas.segmentOffset);
		// 45 units into the next lap is 5 into segment 1, since segment 0 is 40 units long; 48 * 5
		// * 256 / 30 is 2048.
		canvas.setCamera(0, length + (45 << 8));
		assertEquals(1, canvas.segmentIndex);
		assertEquals(5 << 8, canvas.segmentOffset);
		assertEquals(48 * 5 * 256 / 30, canvas.distance);

		// Positions are measured the short way round: from one unit before the end to one unit
		// after the start is 512, not nearly a whole lap back.
		assertEquals(200, canvas.relativePosition(100, 300));
		assertEquals(-200, canvas.relativePosition(300, 100));
		assertEquals(512, canvas.relativePosition(length - 256, 256));
	}

	@Test
	public void segmentInfoGivesTheUnitsLeftAndTheHeading() throws Exception {
		raceOf(1, 3);
		// The high 16 bits hold the units left in the segment, the low 16 the heading; at 0 that
		// is 40 units, heading 0.
		assertEquals(40 << 16, canvas.segmentInfo(0));
		// 15 units into the 30-unit bend leaves 15 units and a heading of 48 * 256 * 15 / 30.
		int inBend = canvas.segmentInfo((40 + 15) << 8);
		assertEquals(15, inBend >> 16);
		assertEquals(48 * 256 * 15 / 30, inBend & 0xffff);
		// past the right bend the heading is 48 - 96 of 256, kept in 16 bits
		assertEquals(65536 - 48 * 256, canvas.segmentInfo(200 << 8) & 0xffff);
	}

	@Test
	public void anglesSquareRootsAndVectors() {
		// Angles are 16-bit: 0 to 65535 is one step back, half a turn counts as +32768, and one
		// step more becomes -32767.
		assertEquals(-1, canvas.angleDifference(0, 65535));
		assertEquals(1, canvas.angleDifference(65535, 0));
		assertEquals(32768, canvas.angleDifference(0, 32768));
		assertEquals(-32767, canvas.angleDifference(0, 32769));

		// The root is rounded down: 99 gives 9, and the largest 32-bit value gives 65535.
		assertEquals(0, RaceCanvas.sqrt(0));
		assertEquals(9, RaceCanvas.sqrt(99));
		assertEquals(10, RaceCanvas.sqrt(100));
		assertEquals(65535, RaceCanvas.sqrt(0xffffffffL));

		// The distance is in the high 32 bits, the angle in the low 16; straight ahead at 7 has
		// angle 0.
		long ahead = canvas.distanceAndAngle(0, 0, 0, 7);
		assertEquals(7, ahead >> 32);
		assertEquals(0, ahead & 0xffff);
		// Steps of 3 and 4 give a distance of 5.
		long right = canvas.distanceAndAngle(1, 1, 4, 5);
		assertEquals(5, right >> 32);
		// acos(4 / 5) is 26 of 256 steps
		assertEquals(26, (right & 0xffff) >> 8, 1);
		// The mirrored vector gives the negated angle, modulo 65536.
		long left = canvas.distanceAndAngle(4, 1, 1, 5);
		assertEquals(65536 - (right & 0xffff), left & 0xffff);
		assertEquals(0, canvas.distanceAndAngle(3, 3, 3, 3));
	}

	@Test
	public void timesShowMinutesSecondsAndHundredths() {
		// Times are milliseconds shown as minutes, seconds and hundredths: 83450 is 1 min 23.45 s,
		// and 60 minutes wraps to 00:00:00.
		assertEquals("00:00:00", canvas.formatTime(0));
		assertEquals("01:23:45", canvas.formatTime(83450));
		assertEquals("02:30:00", canvas.formatTime(150000));
		assertEquals("00:00:00", canvas.formatTime(3600000));
	}

	@Test
	public void base64AndTheIdEncodingReadBack() {
		// Padding is added only when asked: "Ma" becomes "TWE" or "TWE=".
		assertEquals("TWFu", RaceCanvas.base64Encode("Man".getBytes(), false));
		assertEquals("TWE", RaceCanvas.base64Encode("Ma".getBytes(), false));
		assertEquals("TWE=", RaceCanvas.base64Encode("Ma".getBytes(), true));
		assertEquals("TQ==", RaceCanvas.base64Encode("M".getBytes(), true));
		assertEquals("wP/u", RaceCanvas.base64Encode(canvas.encodeId(0), false));
		byte[] bytes = Base64.getDecoder().decode(RaceCanvas.base64Encode(canvas.encodeId(12345), false));
		// encodeId gives 3 bytes which, read big-endian and XORed with the same number, return the
		// id.
		assertEquals(12345, ((bytes[0] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[2] & 255) ^ 12648430);
	}

	@Test
	public void urlsCarryThePlayerTheFormAndTheResult() {
		canvas.serverPid = -1;
		canvas.playerId = 5;
		canvas.nameField.setString("Dan");
		canvas.emailField.setString("dan@example.org");
		canvas.ageField.setString("33");
		canvas.selectedLocale = 2;
		canvas.carIndex = 3;
		canvas.raceTime = 123450;
		canvas.bestLapTime = 20000;
		String base = RaceCanvas.SUBMIT_URL;
		// The name goes as Base64, and locale 2 is sent as "fr".
		assertEquals(base + "n=RGFu&a=33&c=fr", canvas.buildRegisterUrl());
		assertEquals(base + "pid=5&e=" + RaceCanvas.base64Encode("dan@example.org".getBytes(), false), canvas.buildLoginUrl());
		// Times go in hundredths: 123450 ms as 12345 and the 20000 ms best lap as 2000.
		assertEquals(base + "pid=5&tid=3&tt=" + RaceCanvas.base64Encode(canvas.encodeId(12345), false)
		    + "&rt=" + RaceCanvas.base64Encode(canvas.encodeId(2000), false), canvas.buildResultUrl());
		canvas.serverPid = 12345678;
		// A server pid is written as 9 digits with leading zeros, placed after the name.
		assertEquals(base + "n=RGFu&pid=012345678&a=33&c=fr", canvas.buildRegisterUrl());
		assertTrue(canvas.buildLoginUrl().startsWith(base + "pid=012345678&e="));
		// The shared canvas gets back the unregistered state other tests expect.
		canvas.serverPid = -1;
		canvas.playerId = -1;
	}

	@Test
	public void responseCodesAreTheFirstNumberOrMinusOne() {
		HttpFetchThread fetch = new HttpFetchThread(canvas, false);
		// The code is the leading number; null, empty or non-numeric text gives -1.
		assertEquals(42, fetch.parseResponseCode("42"));
		assertEquals(200, fetch.parseResponseCode("200 OK"));
		assertEquals(-1, fetch.parseResponseCode(null));
		assertEquals(-1, fetch.parseResponseCode(""));
		assertEquals(-1, fetch.parseResponseCode("rank"));
	}

	@Test
	public void registrationWithoutTheServerLeavesThePlayerUnregistered() throws Exception {
		freshStart();
		startServer();
		// Starting and stopping the server leaves the proxy pointing at a port where nothing
		// listens, so the request fails.
		stopServer();
		canvas.nameField.setString("Eve");
		HttpFetchThread fetch = new HttpFetchThread(canvas, false);
		fetch.fetchRegister = true;
		fetch.start();
		waitForText(text(247, "-1"));
		assertEquals(-1, canvas.playerId);
		// The failed registration keeps id -1 and Settings in the menu.
		assertEquals("Play,Info,Version,Settings,Reset", labels());
	}

	@Test
	public void formRefusesShortNamesBadAddressesAndAges() throws Exception {
		onEventThread(() -> canvas.changeScreen(RaceCanvas.SCREEN_FORM));
		// Each case breaks one rule: a name too short, an address empty, without '@' or without a
		// dot after it, or an age that is zero, negative or empty.
		String[][] cases = {
			{"Al", "al@example.org", "30", text(244)},
			{"Alice", "", "30", text(245)},
			{"Alice", "alice.example.org", "30", text(245)},
			{"Alice", "alice@example", "30", text(245)},
			{"Alice", "alice@example.org", "0", text(273)},
			{"Alice", "alice@example.org", "-5", text(273)},
			{"Alice", "alice@example.org", "", text(273)},
		};
		for (String[] form : cases) {
			canvas.nameField.setString(form[0]);
			canvas.emailField.setString(form[1]);
			canvas.ageField.setString(form[2]);
			command(canvas.cmdSubmit, canvas.entryForm);
			assertEquals(form[3], text());
			// Each refusal returns to the form, so the player can correct the entry.
			assertEquals(RaceCanvas.SCREEN_FORM, canvas.returnScreen);
		}
	}
}
