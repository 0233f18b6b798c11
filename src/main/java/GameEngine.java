/*
 * Runs a one-screen tile game in which the hero moves one cell per key press on a grid map, with a
 * pause menu listing the loaded texts. Level data comes from a resource archive that is read whole
 * into memory. Its entries are found by skipping length-prefixed blocks and are then parsed into
 * the map and the text list. tick turns the canvas key state into hero moves or gameState changes,
 * and paint draws either the menu or the map from the same static fields. At most one Player is
 * held at a time: playSound replaces it and stopSound closes it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameEngine
{
	static GameCanvas screen;
	/**
	 * 4 means play and 1 means the pause menu, as tick and paint branch on these values; starting
	 * at 4 makes a launch begin in play.
	 */
	static int gameState = 4;
	static int currentAnim;
	static int effectId;
	/**
	 * While true, tick returns at once, so it neither moves the hero nor copies the key state.
	 */
	static boolean frameDone;

	static byte[] archive;
	static Image tiles;
	static int tileSize;
	static int mapWidth;
	/**
	 * Cells are stored row by row at index y * mapWidth + x, and only the first size entries of
	 * data are valid.
	 */
	static ShortList map = new ShortList(0);
	static String[] texts;
	static int heroX;
	static int heroY;
	/**
	 * Entry i of DX and DY is the step for key bit 1 << i: left, right, up, down.
	 */
	static final int[] DX = {-1, 1, 0, 0};
	static final int[] DY = {0, 0, -1, 1};
	static Player player;
	static int playerId;

	static void create()
	{
		screen = new GameCanvas();
	}

	static void start()
	{
		if (!GameCanvas.running)
			screen.startThread();
	}

	static void pause()
	{
		stopSound();
		if (gameState == 4)
			gameState = 1;
	}

	static void destroy()
	{
		stopSound();
		screen.stopGame();
	}

	/* l.bin holds its entries one after another, each an unsigned short length, then its bytes.
	 * Entry 0: byte tile size, byte map width, then a byte a cell (0 floor, 1 wall, 2 the hero's start on floor).
	 * Entry 1: byte count, then the texts as writeUTF writes them. */
	static void openArchive(String name)
	{
		try
		{
			InputStream in = GameEngine.class.getResourceAsStream("/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The resource is buffered so that readArchiveEntry can reparse it from memory any
			// number of times; if reading fails, archive keeps its earlier value.
			for (int b; (b = in.read()) >= 0; )
				out.write(b);
			in.close();
			archive = out.toByteArray();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static byte[] readArchiveEntry(int i)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(archive));
			// Each earlier entry is skipped by its own length prefix, so reading entry 1 first
			// reads and skips entry 0.
			for (; i > 0; i--)
				in.skipBytes(in.readUnsignedShort());
			byte[] entry = new byte[in.readUnsignedShort()];
			in.readFully(entry);
			return entry;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	static void closeArchive()
	{
		archive = null;
	}

	static void loadTileData(String image, InputStream in)
	{
		try
		{
			tiles = Image.createImage("/" + image);
			DataInputStream data = new DataInputStream(in);
			tileSize = data.readByte();
			mapWidth = data.readByte();
			map.clear();
			// Cells are read until available() reports none left, so the map has one cell per
			// remaining byte.
			while (data.available() > 0)
			{
				int cell = data.readByte();
				// The start marker sets the hero position from the index, e.g. width 8 and index 9
				// give x 1, y 1, and the cell is then stored as floor.
				if (cell == 2)
				{
					heroX = map.size % mapWidth;
					heroY = map.size / mapWidth;
					cell = 0;
				}
				map.add(cell);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static void loadStringData(InputStream in)
	{
		try
		{
			DataInputStream data = new DataInputStream(in);
			texts = new String[data.readByte()];
			for (int i = 0; i < texts.length; i++)
				texts[i] = data.readUTF();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static boolean isKeyPressed(int keyMask)
	{
		// This is true only on the first tick a key is down, because lastKeyState copies keyState
		// at the end of each tick, so holding a key moves the hero once.
		return GameCanvas.isKeyDown(keyMask) && !GameCanvas.isKeyHeld(keyMask);
	}

	static void tick()
	{
		if (frameDone)
			return;
		if (gameState == 4)
		{
			currentAnim = 0;
			if (isKeyPressed(0x200))
				pause();
			for (int i = 0; i < 4; i++)
			{
				int x = heroX + DX[i];
				int y = heroY + DY[i];
				// Along with the column bounds, y * mapWidth < map.size keeps the row inside the
				// map before the cell is checked for a wall.
				if (isKeyPressed(1 << i) && x >= 0 && x < mapWidth && y >= 0 && y * mapWidth < map.size && map.data[y * mapWidth + x] != 1)
				{
					heroX = x;
					heroY = y;
					currentAnim = 1;
				}
			}
		}
		else if (gameState == 1)
		{
			if (isKeyPressed(0x10))
				gameState = 4;
			else if (isKeyPressed(0x400))
				RF2.instance.exitApp();
		}
		// This must come after every key check so the next tick sees these keys as held.
		GameCanvas.lastKeyState = GameCanvas.keyState;
	}

	static void paint(Graphics g)
	{
		if (gameState == 1)
		{
			int width = screen.getWidth();
			int lineHeight = g.getFont().getHeight();
			g.setColor(0x000080);
			// The box fits every text line plus 8 px above and below, e.g. three lines of 12 px
			// give a height of 52.
			g.fillRect(8, 60, width - 16, lineHeight * texts.length + 16);
			g.setColor(0xFFFFFF);
			for (int i = 0; i < texts.length; i++)
				g.drawString(texts[i], width / 2, 68 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		for (int i = 0; i < map.size; i++)
			drawTile(g, map.data[i], i % mapWidth, i / mapWidth);
		// The hero uses tile 2 when standing and tile 3 on a tick in which it moved.
		drawTile(g, 2 + currentAnim, heroX, heroY);
	}

	static void drawTile(Graphics g, int tile, int x, int y)
	{
		// The tile image is one row of tileSize squares, with tile n starting at x = n * tileSize.
		g.drawRegion(tiles, tile * tileSize, 0, tileSize, tileSize, Sprite.TRANS_NONE, x * tileSize, y * tileSize, Graphics.TOP | Graphics.LEFT);
	}

	static void playSound(int id, boolean loop)
	{
		// A track that is already playing is left running, so repeated calls do not restart it.
		if (player != null && playerId == id && player.getState() == Player.STARTED)
			return;
		stopSound();
		try
		{
			player = Manager.createPlayer(GameEngine.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
			playerId = id;
			// A loop count of -1 makes the player repeat without end.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static void stopSound()
	{
		if (player != null)
			player.close();
		player = null;
	}
}
