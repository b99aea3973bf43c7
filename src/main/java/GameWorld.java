import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The room being played: the hero, the room's objects from levelData, and the HUD. */
final class GameWorld
{
	// the floor line, the room's width, the walking speed and a shooter's range, in pixels
	final static int FLOOR = 180;
	final static int ROOM_WIDTH = 352;
	final static int SPEED = 4;
	final static int RANGE = 176;

	GameScreen screen;

	Image ridImage;
	Image ridGlowImage;
	Image rid2Image;
	Image rid2GlowImage;
	Image endImage;
	Image hudImage;
	Image hudIconsImage;
	Image ridHudImage;
	Image weaponHudImage;
	Image keyImage;
	Image weaponImage;
	Image trapsImage;

	byte lives;
	byte roomIndex;
	// per room: {unused, ammunition, layout key, ...}
	byte[][] progress = new byte[5][5];
	byte[] levelData;
	int menuFlag;
	int messageIndex;
	boolean showMessage;

	// held actions
	boolean attacking;
	boolean ducking;
	boolean climbing;
	boolean sliding;
	boolean walkLeft;
	boolean walkRight;

	// the hero: position, facing (1 right, -1 left), ammunition and the key card
	int heroX;
	int facing;
	int ammo;
	boolean hasKey;
	// per object of levelData: dead, disarmed or taken; and frames until a shooter fires
	boolean[] done = new boolean[8];
	int[] fireTimer = new int[8];

	GameWorld (GameScreen screen)
	{
		this.screen = screen;
	}

	/** Puts room n back to its start and sets its title as the pending message. */
	final void loadLevel (byte n)
	{
		heroX = 0;
		facing = 1;
		hasKey = false;
		ammo = progress[n][1];
		for (int i = 0; i < done.length; i++)
		{
			done[i] = false;
			fireTimer[i] = 40;
		}
		messageIndex = n;
		showMessage = true;
	}

	final void resetLevel ()
	{
		loadLevel(roomIndex);
	}

	final void updateWorld ()
	{
		if (showMessage)
		{
			// A mode that loads nothing paints the message alone; it stays for 1.5 s.
			screen.setMode(1);
			try
			{
				Thread.sleep(1500);
			}
			catch (InterruptedException e)
			{
			}
			showMessage = false;
			return;
		}

		if (walkLeft)
			facing = -1;
		if (walkRight)
			facing = 1;
		if (sliding)
			heroX += 2 * SPEED * facing;
		else if (!ducking && (walkLeft || walkRight))
			heroX += SPEED * facing;
		heroX = Math.max(0, Math.min(ROOM_WIDTH - 16, heroX));

		// The exit opens only for the key card.
		if (hasKey && Math.abs(levelData[1] * 4 - heroX) < 16)
		{
			screen.playSound(GameScreen.SND_DOOR);
			finishRoom();
			return;
		}

		for (int i = 0; 2 * i + 3 < levelData.length; i++)
		{
			if (done[i])
				continue;
			int kind = levelData[2 * i + 2];
			int x = levelData[2 * i + 3] * 4;
			boolean touch = Math.abs(x - heroX) < 16;

			if (kind == 6)
			{
				if (touch)
				{
					hasKey = done[i] = true;
					screen.playSound(GameScreen.SND_PICKUP);
				}
			}
			else if (kind >= 3 && touch && sliding)
				done[i] = true;
			else if (kind != 1 && kind != 2)
			{
				// armed traps and melee enemies hurt on touch unless he is up
				if (touch && !climbing)
				{
					hit();
					return;
				}
			}
			else if (Math.abs(x - heroX) < RANGE && --fireTimer[i] <= 0)
			{
				fireTimer[i] = 30 + screen.random.nextInt(20);
				screen.playSound(GameScreen.SND_N_SHOT);
				if (!ducking && !sliding)
				{
					hit();
					return;
				}
			}
		}
	}

	/** The next room, saved; after the fifth, the ending. */
	private void finishRoom ()
	{
		if (roomIndex < 4)
		{
			screen.savedRoom = ++roomIndex;
			screen.saveState();
			loadLevel(roomIndex);
			levelData = Tables.lookup(Tables.ROOMS, progress[roomIndex][2]);
		}
		else
		{
			screen.state = GameScreen.STATE_ENDING_PICTURE;
			screen.level = 11;
		}
	}

	/** One life less: the room starts again, or with none left the game is over. */
	private void hit ()
	{
		screen.playSound(GameScreen.SND_HIT);
		if (--lives > 0)
			resetLevel();
		else
		{
			screen.state = GameScreen.STATE_ENDING_TEXT;
			screen.level = 10;
		}
	}

	/** Fires one shot: the nearest living enemy ahead within 120 px dies. */
	private void shoot ()
	{
		ammo--;
		screen.playSound(GameScreen.SND_SHOOT);
		int target = -1;
		int nearest = 121;
		for (int i = 0; 2 * i + 3 < levelData.length; i++)
		{
			int distance = (levelData[2 * i + 3] * 4 - heroX) * facing;
			if (levelData[2 * i + 2] < 3 && !done[i] && distance >= 0 && distance < nearest)
			{
				target = i;
				nearest = distance;
			}
		}
		if (target >= 0)
			done[target] = true;
	}

	final void handleKeyPress (int key)
	{
		if (key == -6 || key == -7)
			screen.hideNotify();
		else if (holdKey(key, true) && ammo > 0)
			shoot();
	}

	final void handleKeyRelease (int key)
	{
		holdKey(key, false);
	}

	/** Sets or clears what a held key does; true for the fire key. */
	private boolean holdKey (int key, boolean down)
	{
		switch (key)
		{
			case -3:
			case '4':
				walkLeft = down;
				break;
			case -4:
			case '6':
				walkRight = down;
				break;
			case -1:
			case '2':
			case '1':
				climbing = down;
				break;
			case -2:
			case '8':
			case '*':
				ducking = down;
				break;
			case '#':
				sliding = down;
				break;
			case -5:
			case '5':
				attacking = down;
				return true;
		}
		return false;
	}

	/** The floor, the exit, the room's objects and the hero, scrolled to keep him in view; then the HUD. */
	final void paintWorld (Graphics g)
	{
		final int bottomLeft = Graphics.BOTTOM | Graphics.LEFT;
		int scrollX = Math.max(0, Math.min(ROOM_WIDTH - 176, heroX - 80));
		int width = trapsImage.getWidth();
		for (int x = -(scrollX % width); x < 176; x += width)
			g.drawImage(trapsImage, x, FLOOR, Graphics.TOP | Graphics.LEFT);
		g.drawImage(endImage, levelData[1] * 4 - scrollX, FLOOR, bottomLeft);

		for (int i = 0; 2 * i + 3 < levelData.length; i++)
		{
			int kind = levelData[2 * i + 2];
			Image image;
			if (kind == 6)
				image = done[i] ? null : keyImage;
			else if (kind >= 3)
				image = screen.trapImages[done[i] ? kind : kind - 3];
			else
				image = screen.enemyImages[kind][done[i] ? 3 : (kind == 0) ? 1 : (fireTimer[i] <= 5) ? 2 : 0];
			if (image != null)
				g.drawImage(image, levelData[2 * i + 3] * 4 - scrollX, FLOOR, bottomLeft);
		}

		int x = heroX - scrollX;
		int y = climbing ? FLOOR - 24 : FLOOR;
		boolean low = ducking || sliding;
		g.drawImage(low ? rid2Image : ridImage, x, y, bottomLeft);
		g.drawImage(low ? rid2GlowImage : ridGlowImage, x, y, bottomLeft);
		if (attacking)
			g.drawImage(weaponImage, (facing > 0) ? x + 16 : x, y - 20, Graphics.TOP | ((facing > 0) ? Graphics.LEFT : Graphics.RIGHT));

		g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(ridHudImage, 4, 3, Graphics.TOP | Graphics.LEFT);
		g.drawImage(weaponHudImage, 44, 3, Graphics.TOP | Graphics.LEFT);
		g.drawImage(hudIconsImage, 172, 2, Graphics.TOP | Graphics.RIGHT);
		if (hasKey)
			g.drawImage(keyImage, 84, 6, Graphics.TOP | Graphics.LEFT);
		g.setColor(screen.textColor);
		g.drawString(String.valueOf(lives), 20, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(String.valueOf(ammo), 60, 2, Graphics.TOP | Graphics.LEFT);
	}
}
