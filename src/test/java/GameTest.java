/*
 * Boots GameMIDlet in MicroEmulator's headless launcher, waits until the display shows a new
 * GameScreen, and then either lets its own thread run or stops that loop and drives it by hand
 * through keyPressed, keyReleased and update. The helpers build on each other: start returns the
 * screen, skipToMenu presses keys until the menu shows, startToMenu also halts the loop, and
 * newGame, toKeyCard and enterRoom set up play on top of that. Some tests start the game twice to
 * check what the first start left in the record store.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless launcher and drives its GameScreen. */
public class GameTest
{
	GameScreen screen;

	@Before
	public void clearSaves () throws Exception
	{
		// Deleting the whole home directory before each test means a test that starts the game
		// twice sees only what its own first start saved.
		Path home = new File(System.getProperty("user.home")).toPath();
		// Files.walk lists each directory before its contents, so the reverse order deletes
		// children first; File.delete does nothing on a directory that is not empty.
		if (Files.exists(home))
			Files.walk(home).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	@After
	public void stopGame ()
	{
		// screen stays null in a test that never starts the game, such as the room-layout check.
		if (screen != null)
			screen.running = false;
	}

	static void waitFor (BooleanSupplier done, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the deadline, so one that already holds returns at once;
		// otherwise it polls every 10 ms and fails once the time is up.
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Starts the game as the host does and returns its screen, still on the first logo. */
	GameScreen start () throws Exception
	{
		// An earlier test or start can leave its screen current, so waiting for a screen other
		// than previous makes a second start return its own new screen.
		GameScreen previous = screen;
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet"});
		waitFor(() -> {
			Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			return current instanceof GameScreen && current != previous;
		}, 10000);
		if (previous != null)
			previous.running = false;
		screen = (GameScreen)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		return screen;
	}

	/** Skips the logos and the title with a key, as a player does. */
	static GameScreen skipToMenu (GameScreen s) throws Exception
	{
		waitFor(() -> {
			// The key is pressed again on each poll while logos or the title show, so every page
			// is skipped; once the menu shows, no more keys are sent.
			if (s.state == GameScreen.STATE_LOGOS || s.state == GameScreen.STATE_TITLE)
				s.keyPressed(-4);
			return s.state == GameScreen.STATE_MENU;
		}, 8000);
		return s;
	}

	/** Starts the game, skips to the menu and stops its loop to step it by hand. */
	GameScreen startToMenu () throws Exception
	{
		GameScreen s = skipToMenu(start());
		// With running cleared the screen's thread stops stepping the game, and the pause lets its
		// last frame finish so the test's own update calls do not overlap it.
		s.running = false;
		Thread.sleep(200);
		return s;
	}

	/** Moves the open menu to the entry at index and selects it. */
	static void pick (GameScreen s, int index)
	{
		Menu menu = (s.state == GameScreen.STATE_MENU) ? s.mainMenu : s.pauseMenu;
		// Menu.handleKey wraps, so pressing down reaches any index below the sibling count; a
		// larger index would loop forever.
		while (menu.current.parent.children.indexOf(menu.current) != index)
			s.keyPressed(-2);
		s.keyPressed(-5);
	}

	static void step (GameScreen s, int frames)
	{
		for (int i = 0; i < frames; i++)
			s.update();
	}

	static void stepUntil (GameScreen s, BooleanSupplier done)
	{
		// Gives up after 200 frames and fails if the condition still does not hold.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			s.update();
		assertTrue(done.getAsBoolean());
	}

	static boolean started (GameScreen s, int player)
	{
		return ((Player)s.sound.players.elementAt(player)).getState() == Player.STARTED;
	}

	/** Play > New game, past the room title. */
	static GameWorld newGame (GameScreen s)
	{
		pick(s, 0);
		pick(s, 1);
		// The first frame shows the room title: updateWorld sleeps 1.5 s and clears showMessage.
		step(s, 1);
		return s.game;
	}

	/** A new game, then up and right over the trap and past the shut exit to the key card. */
	static GameWorld toKeyCard (GameScreen s)
	{
		GameWorld w = newGame(s);
		// Holding climb keeps the trap at 80 px in layout -1 from hurting. The shut exit at 160 is
		// crossed without the card, and he stops at the card at 240.
		s.keyPressed('1');
		s.keyPressed(-4);
		stepUntil(s, () -> w.hasKey);
		s.keyReleased(-4);
		return w;
	}

	/** Puts the world in room n as finishing the room before it does. */
	static GameWorld enterRoom (GameScreen s, int n)
	{
		GameWorld w = newGame(s);
		// Repeats the steps of GameWorld.finishRoom without saving the room.
		w.roomIndex = (byte)n;
		w.loadLevel(w.roomIndex);
		w.levelData = Tables.lookup(Tables.ROOMS, w.progress[n][2]);
		step(s, 1);
		return w;
	}

	static int pixel (GameScreen s, int x, int y)
	{
		Image image = Image.createImage(176, 220);
		s.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, leaving 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void bootShowsLogosLoadsAssetsAndSlidesToTheMenu () throws Exception
	{
		GameScreen s = start();
		assertEquals(GameScreen.STATE_LOGOS, s.state);
		waitFor(() -> s.state == GameScreen.STATE_TITLE, 15000);
		// the title is set just before its music starts
		waitFor(() -> started(s, 0), 200);
		assertNotNull(s.trapImages[5]);
		waitFor(() -> s.state == GameScreen.STATE_MENU, 5000);
		assertEquals(16, s.introX);
		// each frame lasts at least 50 ms, however fast the machine
		long time = s.gameTime;
		Thread.sleep(1000);
		assertTrue(s.gameTime - time <= 25 * 50);
	}

	@Test
	public void menuMovesWrapsEntersSubmenusAndGoesBack () throws Exception
	{
		GameScreen s = startToMenu();
		// Up from the first item steps by size - 1, so (0 + size - 1) % size wraps to the last
		// item; down then wraps back to index 0.
		s.keyPressed(-1);
		assertEquals(s.strings[20], s.mainMenu.current.text);
		s.keyPressed(-2);
		assertEquals(s.strings[14], s.mainMenu.current.text);
		s.keyPressed(-5);
		assertEquals(s.strings[16], s.mainMenu.current.text);
		pick(s, 2);
		assertEquals(s.strings[14], s.mainMenu.current.text);
		assertEquals(GameScreen.STATE_MENU, s.state);
	}

	@Test
	public void optionsAreSavedAtOnceAndReadBySecondStart () throws Exception
	{
		GameScreen s = startToMenu();
		pick(s, 1);
		pick(s, 0);
		assertEquals(s.strings[23], s.mainMenu.current.text);
		pick(s, 1);
		assertEquals(s.strings[2], s.mainMenu.current.text);

		GameScreen again = startToMenu();
		assertEquals(2, again.soundMode);
		assertEquals(2, again.difficulty);
		pick(again, 1);
		assertEquals(again.strings[23], again.mainMenu.current.text);
	}

	@Test
	public void creditsShowControlsScrollWhileHeldAndLeaveOnAnyKey () throws Exception
	{
		GameScreen s = startToMenu();
		pick(s, 2);
		assertEquals(GameScreen.STATE_CREDITS, s.state);
		assertEquals(-1, s.creditsText.indexOf('$'));
		assertTrue(s.creditsText.contains("1") && s.creditsText.contains("*") && s.creditsText.contains("#"));
		s.keyPressed(-2);
		step(s, 3);
		s.keyReleased(-2);
		step(s, 3);
		// Three held frames and three released ones give this value, so the text scrolls only
		// while the key is held.
		assertEquals(10 - 27, s.scrollY);
		s.keyPressed('0');
		assertEquals(GameScreen.STATE_MENU, s.state);
	}

	@Test
	public void aboutScrollsByItselfAndSelectLeaves () throws Exception
	{
		GameScreen s = skipToMenu(start());
		pick(s, 3);
		assertEquals(GameScreen.STATE_ABOUT, s.state);
		waitFor(() -> s.scrollY < 150, 3000);
		s.keyPressed(-5);
		assertEquals(GameScreen.STATE_MENU, s.state);
	}

	@Test
	public void quitNoGoesBackAndYesClosesTheGame () throws Exception
	{
		GameScreen s = skipToMenu(start());
		pick(s, 4);
		pick(s, 1);
		assertEquals(s.strings[20], s.mainMenu.current.text);
		pick(s, 4);
		pick(s, 0);
		assertFalse(s.running);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 3000);
	}

	@Test
	public void aFailedSoundKeepsItsPlaceSoAHitPlaysTheHitSound () throws Exception
	{
		GameScreen s = startToMenu();
		// Slot 4 holds null, yet SND_HIT below still starts player 5, so the failed sound kept
		// later indices in place.
		assertNull(s.sound.players.elementAt(4));
		s.playSound(GameScreen.SND_N_SHOT);
		for (int i = 0; i < s.sound.players.size(); i++)
			assertFalse(i != 4 && started(s, i));
		s.playSound(GameScreen.SND_HIT);
		assertTrue(started(s, 5));
	}

	@Test
	public void newGameShowsTheRoomTitleThenTheRoomWithTheHud () throws Exception
	{
		GameScreen s = startToMenu();
		pick(s, 0);
		pick(s, 1);
		GameWorld w = s.game;
		assertEquals(GameScreen.STATE_IN_GAME, s.state);
		assertTrue(w.showMessage);
		assertEquals(0, w.messageIndex);
		step(s, 1);
		assertFalse(w.showMessage);
		assertEquals(3, w.lives);
		assertEquals(5, w.ammo);
		// 30 << 16 | 30 << 8 | 40 is 0x1E1E28, the colour expected in the HUD's top row.
		assertEquals(30 << 16 | 30 << 8 | 40, pixel(s, 120, 1));
	}

	@Test
	public void movesWalkJumpCrouchSlideAndFire () throws Exception
	{
		GameWorld w = enterRoom(startToMenu(), 2);
		GameScreen s = screen;
		s.keyPressed('6');
		// Five frames at SPEED 4 give 20; ducking then blocks walking, and two sliding frames at 2
		// * 4 add 16, giving 36.
		step(s, 5);
		assertEquals(20, w.heroX);
		s.keyPressed('*');
		step(s, 5);
		assertEquals(20, w.heroX);
		s.keyReleased('*');
		s.keyReleased('6');
		s.keyPressed('#');
		step(s, 2);
		assertEquals(36, w.heroX);
		s.keyReleased('#');
		s.keyPressed('1');
		assertTrue(w.climbing);
		// Room 2 uses layout 16, so object 0 is a shooter at 30 * 4 = 120; from 36 it lies 84 px
		// ahead, under shoot's 121 limit.
		s.keyPressed('5');
		assertTrue(started(s, 1));
		assertEquals(14, w.ammo);
		// the shooter ahead died and fires no more
		assertTrue(w.done[0]);
		// The other shooter, at 336, is 300 px away, beyond RANGE 176, so no shot lands in these
		// 60 frames.
		step(s, 60);
		assertEquals(3, w.lives);
		assertEquals(GameScreen.STATE_IN_GAME, s.state);
		pixel(s, 0, 0);
	}

	@Test
	public void roomKeyCardOpensTheExitAndTheNextRoomIsSaved () throws Exception
	{
		GameScreen s = startToMenu();
		GameWorld w = toKeyCard(s);
		assertEquals(0, w.roomIndex);
		assertEquals(3, w.lives);
		assertTrue(started(s, 2));
		// Walking left with the card brings him within 16 px of the exit at 160, which finishes
		// room 0.
		s.keyPressed(-3);
		stepUntil(s, () -> w.roomIndex == 1);
		assertTrue(started(s, 3));
		assertEquals(1, s.savedRoom);
		assertEquals(GameScreen.M_LOAD_GAME, s.continueItem.id);
		assertTrue(w.showMessage);
		assertEquals(1, w.messageIndex);
		// assertSame holds because lookup returns the table's own row, and room 1 also uses layout
		// -1.
		assertSame(Tables.lookup(Tables.ROOMS, -1), w.levelData);
	}

	@Test
	public void continueBringsBackTheSavedRoomAfterAnotherStart () throws Exception
	{
		GameScreen s = startToMenu();
		GameWorld w = toKeyCard(s);
		s.keyPressed(-3);
		stepUntil(s, () -> w.roomIndex == 1);

		GameScreen again = startToMenu();
		// Play, then the entry that continueItem made a load of the saved room.
		pick(again, 0);
		pick(again, 0);
		assertEquals(GameScreen.STATE_IN_GAME, again.state);
		assertEquals(1, again.game.roomIndex);
		assertEquals(1, again.game.messageIndex);
		assertEquals(3, again.game.lives);
		assertEquals(10, again.game.ammo);
	}

	@Test
	public void dangersHurtUnlessDodgedAndAHitRestartsTheRoom () throws Exception
	{
		GameScreen s = startToMenu();
		GameWorld w = enterRoom(s, 2);
		// a crouch dodges the shooter's shots
		s.keyPressed('8');
		// The shooter at 120 is within range from 0, and its timer starts at 40, so at least one
		// shot falls in these 60 frames while he crouches.
		step(s, 60);
		assertEquals(3, w.lives);
		// standing, he is hit and the room starts again
		s.keyReleased('8');
		s.keyPressed('6');
		stepUntil(s, () -> w.lives == 2);
		assertTrue(w.showMessage);
		assertEquals(0, w.heroX);
		s.keyReleased('6');
		step(s, 1);

		// a slide disarms the trap at 220 and dodges the shots; a jump clears the melee enemy at 260
		s.keyPressed('#');
		stepUntil(s, () -> w.heroX >= 240);
		assertTrue(w.done[1]);
		s.keyPressed('2');
		stepUntil(s, () -> w.hasKey);
		assertEquals(2, w.lives);
	}

	@Test
	public void pauseResumeClearsHeldActionsAndBackLeavesToTheMenu () throws Exception
	{
		GameScreen s = startToMenu();
		GameWorld w = newGame(s);
		s.keyPressed('*');
		s.keyPressed(-6);
		assertEquals(GameScreen.STATE_GAME_SUSPENDED, s.state);
		pixel(s, 0, 0);
		pick(s, 0);
		assertEquals(GameScreen.STATE_IN_GAME, s.state);
		assertFalse(w.ducking);

		s.hideNotify();
		assertEquals(GameScreen.STATE_GAME_SUSPENDED, s.state);
		pick(s, 1);
		assertEquals(GameScreen.STATE_MENU, s.state);
		assertTrue(started(s, 0));
	}

	@Test
	public void theLastLifeEndsTheGameWithTheGameOverPages () throws Exception
	{
		GameScreen s = startToMenu();
		// These option picks leave a new game with a single life, as the assertion below checks.
		pick(s, 1);
		pick(s, 1);
		pick(s, 2);
		GameWorld w = newGame(s);
		assertEquals(1, w.lives);
		// Walking right without climbing hits the trap at 80; with lives at 0 the game turns to
		// the ending text, level 10.
		s.keyPressed(-4);
		stepUntil(s, () -> s.state == GameScreen.STATE_ENDING_TEXT);
		assertEquals(10, s.level);
		s.keyPressed(-5);
		assertEquals(42, s.level);
		s.keyPressed(-5);
		assertEquals(GameScreen.STATE_MENU, s.state);
	}

	@Test
	public void finishingTheFifthRoomShowsTheEnding () throws Exception
	{
		GameScreen s = startToMenu();
		GameWorld w = enterRoom(s, 4);
		// Layout 5: climbing clears the melee enemy at 140, sliding disarms the traps at 180 and
		// 248 and dodges the shooters at 220 and 280; then he returns to the exit at 80.
		s.keyPressed('#');
		s.keyPressed('1');
		s.keyPressed('6');
		stepUntil(s, () -> w.hasKey);
		s.keyReleased('6');
		s.keyPressed('4');
		stepUntil(s, () -> s.state == GameScreen.STATE_ENDING_PICTURE);
		assertEquals(11, s.level);
		pixel(s, 0, 0);
		s.keyPressed(-5);
		s.keyPressed(-5);
		assertEquals(42, s.level);
		s.keyPressed(-5);
		assertEquals(GameScreen.STATE_MENU, s.state);
	}

	@Test
	public void everyRoomLayoutHasAnExitAndOneKeyCard ()
	{
		// Layout keys in room order: rooms 0 and 1 share -1, rooms 3 and 4 share 5.
		byte[] keys = {-1, -1, 16, 5, 5};
		for (int i = 0; i < keys.length; i++)
		{
			byte[] row = Tables.lookup(Tables.ROOMS, keys[i]);
			assertEquals(keys[i], row[0]);
			int cards = 0;
			for (int j = 2; j < row.length; j += 2)
				cards += (row[j] == 6) ? 1 : 0;
			assertEquals(1, cards);
			// The exit, in 4-pixel steps, must fall inside the room's 352 px width.
			assertTrue(row[1] * 4 < GameWorld.ROOM_WIDTH);
		}
	}
}
