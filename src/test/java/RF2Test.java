/*
 * Launches the MIDlet headless in MicroEmulator and checks loading, movement, the pause menu,
 * music, phone lifecycle calls and exit through the static fields of GameEngine and GameCanvas.
 * The tests run in name order because each one starts from the state the previous one left: the
 * hero position, the open menu, the exited app. Progress is observed as changes in
 * GameCanvas.frameTime, and each key tap spans several frames so the game thread sees both the
 * press and the release.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/* Drives the real MIDlet in MicroEmulator: one game for tests 1 to 5, which ends by exiting; test 6 launches another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RF2Test
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "RF2"});
		// Waits up to about one second for the canvas to become current.
		for (int i = 0; i < 50 && Display.getDisplay(RF2.instance).getCurrent() == null; i++)
			Thread.sleep(20);
	}

	static void waitForFrame() throws Exception
	{
		long frame = GameCanvas.frameTime;
		// Fails if frameTime has not changed after about one second (50 polls of 20 ms).
		for (int i = 0; i < 50 && GameCanvas.frameTime == frame; i++)
			Thread.sleep(20);
		assertNotEquals(frame, GameCanvas.frameTime);
	}

	static void tap(int key) throws Exception
	{
		GameEngine.screen.keyPressed(key);
		// The key is held for three frames, yet isKeyPressed fires only on the first, so one tap
		// gives one move; the two frames after release let tick record the key as up.
		for (int i = 0; i < 3; i++)
			waitForFrame();
		GameEngine.screen.keyReleased(key);
		waitForFrame();
		waitForFrame();
	}

	@Test
	public void test1StartsWithDataLoaded() throws Exception
	{
		assertSame(GameEngine.screen, Display.getDisplay(RF2.instance).getCurrent());
		assertArrayEquals(new String[] {"PAUSED", "5: continue", "Right soft key: exit"}, GameEngine.texts);
		StringBuffer cells = new StringBuffer();
		for (int i = 0; i < GameEngine.map.size; i++)
			cells.append(GameEngine.map.data[i]);
		// 8 columns by 10 rows; index 9 is the start cell, which is stored as 0.
		assertEquals("11111111100000011001100110000001100010011010000110100001100001111000000111111111", cells.toString());
		assertEquals(1, GameEngine.heroX);
		assertEquals(1, GameEngine.heroY);
		GameEngine.openArchive("l.bin");
		assertEquals(3, GameEngine.readArchiveEntry(1)[0]);
		// Entry 0 is the tile-size and width bytes plus one byte per cell.
		assertEquals(2 + GameEngine.map.size, GameEngine.readArchiveEntry(0).length);
		GameEngine.closeArchive();
		waitForFrame();

		Image image = Image.createImage(176, 220);
		GameEngine.paint(image.getGraphics());
		int[] pixel = new int[1];
		int[] tile = new int[1];
		for (int i = 0; i < GameEngine.map.size; i++)
		{
			int x = i % 8, y = i / 8;
			image.getRGB(pixel, 0, 1, x * 22 + 11, y * 22 + 11, 1, 1);
			// Samples the centre of each 22 px cell; cell 9 holds the hero, which is expected to
			// be standing tile 2.
			GameEngine.tiles.getRGB(tile, 0, 1, (i == 9 ? 2 : GameEngine.map.data[i]) * 22 + 11, 11, 1, 1);
			assertEquals("cell " + i, tile[0], pixel[0]);
		}
	}

	@Test
	public void test2MovesOneCellAPressAndStopsAtWalls() throws Exception
	{
		// From (1,1) the hero is expected to move right to x 2, be blocked by wall row 0 when
		// going up, then move back left.
		tap(-4);
		assertEquals(2, GameEngine.heroX);
		tap(-1);
		assertEquals(1, GameEngine.heroY);
		tap('4');
		assertEquals(1, GameEngine.heroX);
		// With frameDone set, tick skips the press, so heroY stays 1.
		GameEngine.frameDone = true;
		tap(-2);
		GameEngine.frameDone = false;
		assertEquals(1, GameEngine.heroY);
	}

	@Test
	public void test3PausesByLeftSoftKeyAndStopsMusic() throws Exception
	{
		Player music = GameEngine.player;
		assertEquals(Player.STARTED, music.getState());
		// Checks that the running music is not recreated on later frames.
		Thread.sleep(200);
		assertSame(music, GameEngine.player);
		tap(-6);
		assertEquals(1, GameEngine.gameState);
		assertNotEquals(Player.STARTED, music.getState());
		// Movement keys are ignored while the menu is open.
		tap(-2);
		assertEquals(1, GameEngine.heroY);
		tap(-5);
		assertEquals(4, GameEngine.gameState);
		assertEquals(Player.STARTED, GameEngine.player.getState());
	}

	@Test
	public void test4PhonePauseAndResumeKeepsMenuAndTicking() throws Exception
	{
		Thread game = GameEngine.screen.gameThread;
		// After a phone pause and resume, the menu stays open and the same thread keeps producing
		// frames.
		MIDletBridge.getMIDletAccess(RF2.instance).pauseApp();
		MIDletBridge.getMIDletAccess(RF2.instance).startApp();
		Thread.sleep(200);
		assertEquals(1, GameEngine.gameState);
		waitForFrame();
		assertSame(game, GameEngine.screen.gameThread);
	}

	@Test
	public void test5ExitsByRightSoftKeyFromMenu() throws Exception
	{
		GameEngine.screen.keyPressed(-7);
		for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(RF2.instance) != null; i++)
			Thread.sleep(20);
		assertFalse(GameCanvas.running);
		assertNull(MIDletBridge.getMIDletContext(RF2.instance));
		long frame = GameCanvas.frameTime;
		// No frames should follow the exit.
		Thread.sleep(200);
		assertEquals(frame, GameCanvas.frameTime);
	}

	@Test
	public void test6PhoneCloseWhilePlayingEndsGameThread() throws Exception
	{
		// Static state from the exit in test 5 remains in this VM.
		GameEngine.gameState = 4; // a new launch starts in play, as in a new VM
		startGame();
		waitForFrame();
		Thread game = GameEngine.screen.gameThread;
		MIDletBridge.getMIDletAccess(RF2.instance).destroyApp(true);
		game.join(1000);
		assertFalse(game.isAlive());
	}
}
