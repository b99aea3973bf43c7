/*
 * Runs the screen of a MIDP game: a Runnable loop calls update and then forces a repaint, at most
 * once per 50 ms, and both branch on the shared state byte (logos, title, menus, credits, about,
 * play, pause, endings) and on screenState, which is nonzero only while setMode loads images and
 * sounds. Key events change state or go to GameWorld during play, and a menu select returns an
 * item id that keyPressed acts on. Settings, lives and progress persist through SaveStore in one
 * byte order shared by loadState and saveState. drawText splits strings at ^ into cached lines and
 * reports whether any line fell inside the clip, which the scrolling screens use to restart.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Canvas implements Runnable
{
	// game states
	final static byte STATE_IN_GAME = 0;
	final static byte STATE_GAME_SUSPENDED = 1;
	final static byte STATE_MENU = 2;
	final static byte STATE_CREDITS = 4;
	final static byte STATE_ABOUT = 5;
	final static byte STATE_TITLE = 6;
	final static byte STATE_TITLE_SLIDE = 7;
	final static byte STATE_ENDING_TEXT = 8;
	final static byte STATE_ENDING_PICTURE = 9;
	final static byte STATE_LOGOS = 10;

	// screen modes
	final static byte SCR_READY = 0;
	final static byte SCR_LOADING = 5;

	// sound ids
	final static int SND_SHOOT = 0;
	final static int SND_PICKUP = 1;
	final static int SND_DOOR = 2;
	final static int SND_HIT = 3;
	final static int SND_N_SHOT = 4;
	final static int SND_MUSIC = 11;
	final static int SND_MUSIC_LOOP = 12;

	// menu item ids
	final static int M_CONTINUE = -2;
	final static int M_BACK = -1;
	final static int M_TEXT = 1;
	final static int M_CLOSE = 2;
	final static int M_CRED = 10;
	final static int M_ABOUT = 11;
	final static int M_RESUME = 20;
	final static int M_LEAVE_GAME = 21;
	final static int M_NEW = 50;
	final static int M_LOAD_GAME = 51;
	final static int M_SOUND = 100;
	final static int M_DIFFICULTY = 120;

	// menu key actions
	final static int MENU_DOWN = 0;
	final static int MENU_UP = 1;
	final static int MENU_SELECT = 2;

	/**
	 * frameTime holds the start of the current frame; run measures elapsed against it to pad each
	 * frame to 50 ms.
	 */
	long elapsed;
	long frameTime;

	// default progress values per level
	final byte[][] defaultTable = {{1,5,-1,-1,0},{0,10,-1,-1,0},{0,15,16,16,4},{0,20,5,5,6},{0,25,5,5,8}};
	/**
	 * Advances one frame; run calls it only while screenState is SCR_READY. Timers step by a fixed
	 * 50 per call, not by measured time, so a logo lasts 30 calls: 1500 reaches 0 after 30
	 * subtractions and the 31st call moves on.
	 */
	public final void update ()
	{
		if (state == STATE_IN_GAME)
			game.updateWorld();
		// introX starts at 73 and drops by 3 per frame (73, 70, … 19, 16); at 16 the test fails
		// and the menu opens, after 19 steps.
		if (state == STATE_TITLE_SLIDE)
		{
			if (introX > 16)
				introX -= 3;
			else
				state = STATE_MENU;
		}

		// logo and title screen timing
		if (state==STATE_LOGOS || state==STATE_TITLE)
		{
			if (timer > 0)
			{
				timer -= 50;
			}
			else
			{
				// Level 2 is the first logo, loaded by the constructor; when its time is up every
				// game image and sound loads before logo 3, while paint shows this logo with a
				// loading caption.
				if (level == 2)
					setMode(SCR_LOADING);

				timer = 1500;
				// Logos step through levels 2, 3 and 4 by loading /uv, /sc and /pb through
				// setMode; after level 4 the title image becomes the background and the music
				// starts.
				if (state == STATE_LOGOS)
					if (level == 4)
					{
						setMode(SCR_READY);
						state = STATE_TITLE;
						playSound(SND_MUSIC);
					}
					else
						setMode(++level);
				else
					if (state == STATE_TITLE)
						state = STATE_TITLE_SLIDE;
			}
		}

		// Holding down scrolls the credits up 9 px per frame and holding up scrolls them back; the
		// top is clamped at 10, and paint resets scrollY to 10 once no line is visible.
		if (state == STATE_CREDITS)
		{
			if (downHeld)
				scrollY -= 9;
			if (upHeld)
				scrollY += 9;

			if (scrollY > 10)
				scrollY = 10;
		}
		gameTime += 50;
	}

	/**
	 * Sets screenState before painting, so for any nonzero mode paint takes its loading branch
	 * while images load, and run and keyPressed skip their work until screenState is SCR_READY
	 * again at the end. Modes 2 to 4 pick a logo image, SCR_READY the title image and SCR_LOADING
	 * every asset; other values load nothing. Exceptions are swallowed, leaving the images already
	 * set.
	 */
	public final void setMode (int mode)
	{
		screenState = (byte)mode;

		// force repaint to display loading screen
		repaint();
		serviceRepaints();
		// load some image now
		try
		{
			System.gc();
			switch (mode)
			{
				case SCR_READY:
					backImage = titleImage;
					break;

				case 2:
					backImage = Image.createImage("/uv");
					break;

				case 3:
					backImage = Image.createImage("/sc");
					break;

				case 4:
					backImage = Image.createImage("/pb");
					break;

				case SCR_LOADING:
					// Image failures are caught on their own here, so a failed image leaves the
					// later images unset but the sound players below still load.
					try
					{
						titleImage = Image.createImage("/m1");
						bottomImage	= Image.createImage("/m2");

						game.ridImage = Image.createImage("/rid");
						game.ridGlowImage = Image.createImage("/rid_glow");
						game.rid2Image = Image.createImage("/rid2");
						game.rid2GlowImage = Image.createImage("/rid2_glow");
						game.endImage = Image.createImage("/end");
						game.hudImage = Image.createImage("/hud");
						game.hudIconsImage = Image.createImage("/h_icons");
						game.ridHudImage = Image.createImage("/h_rid");
						game.weaponHudImage = Image.createImage("/h_wp");
						game.keyImage = Image.createImage("/kc");

						game.weaponImage = Image.createImage("/wp");
						game.trapsImage = Image.createImage("/traps");
						finalImage = Image.createImage("/fin");

						// These slots are set to null, so any reader of enemyImages must handle
						// null at [0][0], [0][2], [1][1] and [2][1].
						enemyImages[0][0] = null;
						enemyImages[0][1] = Image.createImage("/es1_1");
						enemyImages[0][2] = null;
						enemyImages[0][3] = Image.createImage("/es1_3");

						enemyImages[1][0] = Image.createImage("/es2_0");
						enemyImages[1][1] = null;
						enemyImages[1][2] = Image.createImage("/es2_2");
						enemyImages[1][3] = Image.createImage("/es2_3");

						enemyImages[2][0] = Image.createImage("/es3_0");
						enemyImages[2][1] = null;
						enemyImages[2][2] = Image.createImage("/es3_2");
						enemyImages[2][3] = Image.createImage("/es3_3");

						trapImages[0] = Image.createImage("/ts1");
						trapImages[1] = Image.createImage("/ts2");
						trapImages[2] = Image.createImage("/ts3");
						trapImages[3] = Image.createImage("/ts1d");
						trapImages[4] = Image.createImage("/ts2d");
						trapImages[5] = Image.createImage("/ts3d");
					}
					catch (Exception ex)
					{
						// image loading error
					}

					// sound is created only here, so playSound and stopSound need this mode to
					// have run. The load order fixes the player ids (music 0, shoot 1, pickup 2,
					// door 3, n_shot 4, hit 5), which playSound's mapping relies on.
					sound = new SoundPlayer(true);
					sound.loadPlayer("music", "audio/midi");
					sound.loadPlayer("shoot", "audio/midi");
					sound.loadPlayer("pickup", "audio/midi");
					sound.loadPlayer("door", "audio/midi");
					sound.loadPlayer("n_shot", "audio/amr");
					sound.loadPlayer("hit", "audio/midi");
					break;

				default:
					break;
			}
		}
		catch (Exception e) { }

		System.gc();
		screenState = SCR_READY;
	}

	/**
	 * When the canvas is hidden during play, the game switches to the pause menu with the cursor
	 * on its first entry, resume.
	 */
	public final void hideNotify ()
	{
		if (state == STATE_IN_GAME)
		{
			state = STATE_GAME_SUSPENDED;
			game.menuFlag = 1;
			pauseMenu.current = (MenuItem)pauseMenu.root.children.elementAt(0);
		}
	}

	/**
	 * Reads in saveState's order: sound mode, difficulty, saved room, lives, room index, then
	 * every progress byte row by row; changing one method alone misaligns every later byte. An
	 * empty store gets defaults from defaultTable, which needs progress to have at least 5 rows of
	 * at least 5 bytes, and these are saved at once.
	 */
	public final void loadState ()
	{
		if (saveStore.size() > 0)
		{
			soundMode = saveStore.readByte();
			difficulty = saveStore.readByte();
			savedRoom = saveStore.readByte();
			game.lives = saveStore.readByte();
			game.roomIndex = saveStore.readByte();

			for (int yy=0; yy<game.progress.length; yy++)
				for (int xx=0; xx<game.progress[yy].length; xx++)
					game.progress[yy][xx] = saveStore.readByte();

			saveStore.close();
		}
		else
		{
			saveStore.close();

			// setup defaults
			soundMode = 1;
			difficulty = 1;
			savedRoom = 0;
			game.lives = 3;
			game.roomIndex = 0;

			for (byte b=0; b<defaultTable.length; b++)
				System.arraycopy(defaultTable[b], 0, game.progress[b], 0, defaultTable[b].length);

			// saveState also sets continueItem's id; during the constructor that is still the
			// field's initial MenuItem, not yet in any menu, so the constructor repeats the check
			// after building the play submenu.
			saveState();
		}
	}

	public final void saveState ()
	{
		saveStore.openWrite();
		saveStore.writeByte(soundMode);
		saveStore.writeByte(difficulty);
		saveStore.writeByte(savedRoom);
		saveStore.writeByte(game.lives);
		saveStore.writeByte(game.roomIndex);
		for (int yy=0; yy<game.progress.length; yy++)
			for (int xx=0; xx<game.progress[yy].length; xx++)
				saveStore.writeByte(game.progress[yy][xx]);
		saveStore.close();
		// With a nonzero savedRoom, the play submenu's first entry becomes the load-game choice.
		if (savedRoom != 0)
			continueItem.id = M_LOAD_GAME;
		else
			continueItem.id = M_CONTINUE;
	}

	/**
	 * Splits text at each ^, draws the lines one font height apart from a top anchor and returns
	 * true if any line lay inside the clip. The lines and the widest width are cached and keyed on
	 * lastText by reference, so the same String object reuses them while an equal but distinct one
	 * splits again.
	 */
	public final boolean drawText (Graphics g, String text, int x, int y, int alignment, boolean drawBox)
	{
		boolean draw = false;

		// check if we have to recalculate pagebreaks & text size
		if (lastText != text)
		{
			textWidth = 0;
			lines.removeAllElements();
			breakIndex = 0;
			int prevIndex = 0;
			breakIndex = text.indexOf("^", 0);
			while (breakIndex != -1)
			{
				// For "AB^CDE" the loop adds "AB", finds no further ^, and "CDE" is added after
				// the loop, giving two lines.
				lines.addElement(text.substring(prevIndex, breakIndex));
				textWidth = Math.max(textWidth, font.stringWidth(text.substring(prevIndex, breakIndex)));
				prevIndex = breakIndex+1;
				breakIndex = text.indexOf("^", prevIndex);
			}
			// add last line (from prevIndex to the end)
			lines.addElement(text.substring(prevIndex));
			textWidth = Math.max(textWidth, font.stringWidth(text.substring(prevIndex)));
			lastText = text;
			System.gc();
		}

		// alignment fixes...
		// BOTTOM fix to TOP
		if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM)
		{
			// BOTTOM moves the start up by the whole block height: 3 lines of height 16 anchored
			// at 200 start at 152.
			y -= lines.size() * font.getHeight();
			alignment &= ~Graphics.BOTTOM;
		}
		else
			// VCENTER
			if ((alignment & Graphics.VCENTER) == Graphics.VCENTER)
			{
				// drawString does not accept VCENTER, so it becomes a shift of half the block: 3
				// lines of height 16 at 110 start at 86.
				y -= (lines.size() * font.getHeight())>>1;
				alignment &= ~Graphics.VCENTER;
			}
		// each line is anchored at its top edge
		alignment |= Graphics.TOP;

		// draw text box
		if (drawBox)
		{
			// The box spans the widest line plus margin and is shifted left by half that width
			// only for HCENTER; the caller's colour is restored afterwards.
			int color = g.getColor();
			int boxX = x;
			if ((alignment & Graphics.HCENTER) == Graphics.HCENTER)
				boxX = x - (textWidth>>1);

			g.setColor(0x000000);
			g.fillRect(boxX - 3, y - 3, textWidth + 4, lines.size() * font.getHeight() + 4);
			g.setColor(0x89A5AA);
			g.drawRect(boxX - 3, y - 3, textWidth + 4, lines.size() * font.getHeight() + 4);
			g.setColor(color);
		}

		// finally draw text itself
		Enumeration e = lines.elements();
		while (e.hasMoreElements())
		{
			// A line is drawn when its top lies between one font height above the clip top and the
			// clip bottom, so partly visible lines count; skipped lines still call nextElement to
			// keep the enumeration in step with y.
			if ((y >= g.getClipY() - font.getHeight()) && (y <= g.getClipY() + g.getClipHeight()))
			{
				g.drawString((String)e.nextElement(), x, y, alignment);
				draw = true;
			}
			else
				e.nextElement();
			y += font.getHeight();
		}
		return draw;
	}

	/**
	 * Reads a count, the highest index, then count pairs of an int index and a UTF string, growing
	 * strings to the highest index plus one while keeping earlier entries. An index above that
	 * maximum or any read error ends loading silently, keeping the entries already read.
	 */
	public final void loadStrings (DataInputStream is)
	{
		try
		{
			int count = is.readInt();
			int maxIndex;

			// grow the string array if needed
			if ((maxIndex = is.readInt()) > strings.length - 1)
			{
				String[] oldStrings = strings;
				strings = new String[maxIndex + 1];
				System.arraycopy(oldStrings, 0, strings, 0, oldStrings.length);
			}

			for (int i = 0; i < count; i++)
			{
				int index = is.readInt();
				strings[index] = is.readUTF();
				System.gc();
			}
			is.close();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Ignored while setMode is loading. A key skips the current logo by zeroing timer, starts the
	 * title slide, or during play goes to GameWorld; other states use the switch, where -2 and '8'
	 * act as down, -1 and '2' as up, and -5, -6, -7 and '5' select.
	 */
	public final void keyPressed (int key)
	{
		if (screenState != SCR_READY)
			return;

		if (state == STATE_LOGOS)
			timer = 0;
		else if (state == STATE_TITLE)
			state = STATE_TITLE_SLIDE;
		else
		if (state == STATE_IN_GAME)
			game.handleKeyPress(key);
		else
		switch (key)
		{
			// fire and ok
			case -7:
			case -6:
			case -5:
			case '5':
				// Ending screens step level, which paint uses as the string index: from 11 a press
				// shows 12, from any other value except 42 it shows 42, and from 42 the menu
				// returns with music.
				if (state==STATE_ENDING_TEXT || state==STATE_ENDING_PICTURE)
				{
					if (level == 42)
					{
						state = STATE_MENU;
						playSound(SND_MUSIC);
					}
					else
						if (level == 11)
							level++;
						else
							level = 42;
					break;
				}

				if (state == STATE_CREDITS || state == STATE_ABOUT)
				{
					state = STATE_MENU;
					break;
				}

				// Stays 0 in states without a menu, such as the title slide, so the switch below
				// does nothing.
				menuChoice = 0;

				if (state == STATE_MENU)
					menuChoice = mainMenu.handleKey(MENU_SELECT);

				if (state == STATE_GAME_SUSPENDED)
					menuChoice = pauseMenu.handleKey(MENU_SELECT);

				switch (menuChoice)
				{
					case M_CLOSE :
						stopSound(SND_MUSIC);
						midlet.exit();
						break;

					case M_CRED :
						state = STATE_CREDITS;
						scrollY = 10;
						break;

					case M_ABOUT :
						state = STATE_ABOUT;
						scrollY = 155;
						break;

					// Movement flags are cleared because key releases during the pause went to the
					// menu branch of keyReleased and never reached GameWorld.
					case M_RESUME :
						{
							game.attacking = false;
							game.ducking = false;
							game.climbing = false;
							game.sliding = false;
							game.menuFlag = 0;
							state = STATE_IN_GAME;
							if (soundMode == 2)
								playSound(SND_MUSIC_LOOP);
						}
						break;

					case M_LEAVE_GAME :
						game.resetLevel();
						state = STATE_MENU;
						playSound(SND_MUSIC);

						break;

					case M_NEW:
					case M_LOAD_GAME:
						stopSound(SND_MUSIC);
						state = STATE_IN_GAME;

						// A new game takes its lives from difficulty (0 or 1 gives 3, 2 gives 1)
						// and resets progress. Loading reads the save and loads level savedRoom.
						if (menuChoice != M_LOAD_GAME)
						{
							game.loadLevel((byte)0);
							if (difficulty < 2)
								game.lives = 3;
							else
								game.lives = 1;

							game.roomIndex = 0;
							for (byte b=0; b<defaultTable.length; b++)
								System.arraycopy(defaultTable[b], 0, game.progress[b], 0, defaultTable[b].length);
						}
						else
						{
							// loadState also reloads sound mode and difficulty from the record,
							// replacing the current choices.
							loadState();
							game.loadLevel(savedRoom);
						}
						if (soundMode == 2)
							playSound(SND_MUSIC_LOOP);

						// load data from level/room progress
						game.levelData = Tables.lookup(Tables.ROOMS, game.progress[game.roomIndex][2]);
						// Moves the main menu cursor from the chosen play entry up to its parent
						// entry.
						mainMenu.current = mainMenu.current.parent;
						break;

					case M_SOUND :
						// Cycles 0, 1, 2, 0; the label is strings 21 to 23 and the choice is saved
						// at once.
						soundMode++;
						if (soundMode > 2)
							soundMode = 0;
						mainMenu.current.text = strings[21 + soundMode];
						saveState();

						if (soundMode > 0)
							playSound(SND_MUSIC);
						else
							stopSound(SND_MUSIC);
						break;

					case M_DIFFICULTY :
						// Cycles 0, 1, 2, 0 with labels strings 0 to 2, saved at once.
						difficulty++;
						if (difficulty > 2)
							difficulty = 0;
						mainMenu.current.text = strings[difficulty];
						saveState();
						break;

					default :
						break;
				}

				break;

			case -4:
			case '6':
				break;

			case -3:
			case '4':
				break;

			case -2 :
			case '8':
				if (state == STATE_GAME_SUSPENDED)
					pauseMenu.handleKey(MENU_DOWN);
				else if (state == STATE_MENU)
					mainMenu.handleKey(MENU_DOWN);
				else if (state == STATE_CREDITS)
					downHeld = true;

				break;

			case -1 :
			case '2':
				if (state == STATE_GAME_SUSPENDED)
					pauseMenu.handleKey(MENU_UP);
				else if (state == STATE_MENU)
					mainMenu.handleKey(MENU_UP);
				else if (state == STATE_CREDITS)
					upHeld = true;

				break;

			default :
				// Any other key leaves the credits for the menu.
				if (state == STATE_CREDITS)
					state = STATE_MENU;
				break;
		}
	}

	/**
	 * Outside play only up and down releases matter; they clear the hold flags that scroll the
	 * credits.
	 */
	public final void keyReleased (int key)
	{
		if (state == STATE_IN_GAME)
			game.handleKeyRelease(key);
		else
		switch (key)
		{
			case -2 :
			case '8':
				downHeld = false;
				break;

			case -1 :
			case '2':
				upHeld = false;
				break;
		}
	}

	/**
	 * Clears the fixed 176 by 220 area, then draws by state while SCR_READY, or the message and
	 * loading screen while setMode is busy. It always ends by setting paintDone, which run waits
	 * on.
	 */
	public final void paint (Graphics gr)
	{
		// setup & clear screen
		gr.setFont(font);
		gr.setColor(0x0);
		gr.fillRect(0, 0, 176, 220);

		// special screen state handling
		if (screenState == SCR_READY)
		{
			// States 2 to 9 (menus, credits, about, title and endings) share the bottom image.
			if (state>STATE_GAME_SUSPENDED && state<STATE_LOGOS)
				gr.drawImage(bottomImage, 88, 219, Graphics.BOTTOM | Graphics.HCENTER);

			switch (state)
			{
				case STATE_IN_GAME:
				try
				{
					game.paintWorld(gr);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

					break;
				case STATE_GAME_SUSPENDED:
					game.paintWorld(gr);

					// Resets the clip to the full screen so the pause box and menu are drawn whole
					// whatever clip the world painting left.
					gr.setClip(0, 0, 176, 220);
					gr.setColor(0x0);
					gr.fillRect(85, 22, 91, 67);
					gr.setColor(0x89A5AA);
					gr.drawRect(85, 22, 91, 67);

					pauseMenu.draw(gr);

					break;

				case STATE_MENU:
					gr.drawImage(backImage, introX, 0, Graphics.TOP | Graphics.HCENTER);
					// draw main menu
					mainMenu.draw(gr);

					break;

				case STATE_CREDITS:
					// scroll the text
					gr.setClip(0, 10, 176, 155);
					gr.setColor(textColor);
					if (!drawText(gr, creditsText, 88, scrollY, Graphics.TOP | Graphics.HCENTER, false))
						scrollY = 10;
					break;

				case STATE_ABOUT:
					gr.setColor(0x89A5AA);
					gr.drawString("v" + midlet.getAppProperty("MIDlet-Version"), 174, 2, Graphics.RIGHT | Graphics.TOP);
					gr.setColor(textColor);
					gr.setClip(0, 28, 176, 137);
					// About text moves up 1 px per frame while any line is visible, then restarts
					// at 165, the bottom of its clip (28 plus 137).
					if (drawText(gr, aboutText, 88, scrollY, Graphics.TOP | Graphics.HCENTER, false))
						scrollY--;
					else
						scrollY = 165;
					break;

				case STATE_TITLE:
				case STATE_TITLE_SLIDE:
					gr.drawImage(backImage, introX, 0, Graphics.TOP | Graphics.HCENTER);

					break;

				case STATE_ENDING_TEXT:
				{
					gr.setColor(textColor);
					drawText(gr, strings[level], 88, 110, Graphics.HCENTER | Graphics.VCENTER, false);
					break;
				}

				case STATE_ENDING_PICTURE:
				{
					gr.drawImage(finalImage, 88, 8, Graphics.HCENTER | Graphics.TOP);
					gr.setColor(textColor);
					drawText(gr, strings[level], 88, 110, Graphics.HCENTER | Graphics.TOP, false);
					break;
				}

				case STATE_LOGOS:
					if (backImage != null)
						gr.drawImage(backImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);

					break;

				default:
					break;
			}
		}
		else
		{
			gr.setColor(textColor);
			// The message string index is offset by 36 into strings.
			if (game.showMessage)
				drawText(gr, strings[game.messageIndex+36], 88, 110, Graphics.HCENTER | Graphics.VCENTER, false);

			if (screenState == SCR_LOADING)
			{
				if (backImage != null)
					gr.drawImage(backImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);

				gr.drawString("loading...", 2, 219, Graphics.LEFT | Graphics.BOTTOM);
			}
		}

		// raw notifier to main loop that screen is painted
		paintDone = 1;
	}

	byte paintDone = 1;

	/**
	 * Each pass marks paint pending, updates only when no load is running, forces a repaint and
	 * yields until paint sets paintDone, then sleeps so a frame takes at least 50 ms: a 20 ms
	 * frame sleeps 30 ms, and a negative elapsed skips the sleep. Clearing running ends the loop
	 * and exits the MIDlet.
	 */
	public final void run()
	{
		while (running)
		{
			elapsed = frameTime;
			frameTime = System.currentTimeMillis();
			paintDone = 0;

			if (screenState == SCR_READY)
				update();

			repaint();
			serviceRepaints();

			// suspend game-loop until screen is painted completely
			while (paintDone == 0)
				Thread.yield();

			try
			{
				// limit FPS (guarantee min. elapsed time for each frame)
				elapsed = System.currentTimeMillis() - frameTime;
				if (elapsed >= 0 && elapsed < 50)
					Thread.sleep(50 - elapsed);
			}
			catch (Exception e)
			{ }
		}

		midlet.exit();
	}

	/**
	 * Mode 0 is silent, mode 1 plays everything and mode 2 only ids 10 and up, the music.
	 * SoundPlayer.play stops every player first, so an effect cuts off the music.
	 */
	final void playSound (int soundId)
	{
		if (soundMode == 0)
			return;

		// sound mode 2 plays music only
		if (soundMode==2 && soundId < 10)
			return;

		switch (soundId)
		{
			case SND_SHOOT:
				sound.play(1, 1);
				break;
			case SND_PICKUP:
				sound.play(2, 1);
				break;
			case SND_DOOR :
				sound.play(3, 1);
				break;
			case SND_HIT	:
				sound.play(5, 1);
				break;
			case SND_N_SHOT:
				sound.play(4, 1);
				break;

			case SND_MUSIC:
				// play soundtrack only once
				sound.play(0, 1);
				break;
			case SND_MUSIC_LOOP:
				// indefinite soundtrack
				sound.play(0, -1);
				break;
			default:
				break;
		}
	}

	/**
	 * Only the music can be stopped; other ids do nothing.
	 */
	final void stopSound (int soundId)
	{
		switch (soundId)
		{
			case SND_MUSIC:
				sound.stop(0);
				break;
			default:
				break;
		}
	}

	public Font font;
	byte difficulty = 1;
	byte savedRoom = 0;
	/**
	 * Serves as the logo step (2 to 4) during startup and later as the strings index of the ending
	 * screens.
	 */
	byte level = 2;
	byte screenState = SCR_READY;
	byte soundMode = 1;
	byte state = STATE_LOGOS;
	GameWorld game;
	private GameMIDlet midlet;
	int breakIndex;
	int menuChoice = 0;
	int textWidth = 176;
	int textColor = 0xF7D9A5;
	/**
	 * Horizontal centre of the title image, which slides from 73 to 16.
	 */
	int introX = 73;
	int scrollY = 0;
	/**
	 * Milliseconds left for the current logo or the title, lowered by 50 per update.
	 */
	int timer = 1500;
	long gameTime = 0;
	Image titleImage;
	Image bottomImage;
	Image finalImage;
	Image[][] enemyImages = new Image[3][4];
	Image[] trapImages = new Image[6];
	Image backImage;

	MenuItem continueItem = new MenuItem();

	Menu mainMenu;
	Menu pauseMenu;
	public Random random;
	SaveStore saveStore;
	SoundPlayer sound;
	Vector lines = new Vector();

	String aboutText;
	String creditsText;
	String lastText;
	/**
	 * Empty until loadStrings grows it to fit the resource.
	 */
	String[] strings = new String[0];

	public boolean downHeld = false;
	public boolean upHeld = false;
	// flag for running game loop
	boolean running;
	/**
	 * Besides loading the save before the menus, strings must load before any text or label is
	 * built, and font must be set before setMode, whose repaint calls paint.
	 */
	GameScreen(GameMIDlet midlet)
	{
		super();
		setFullScreenMode(true);
		this.midlet = midlet;
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		game = new GameWorld(this);

		saveStore = new SaveStore("Riddick");
		// Must run before the menus are built: their labels depend on soundMode and difficulty, and
		// the continue entry depends on savedRoom.
		loadState();
		loadStrings(new DataInputStream(getClass().getResourceAsStream("/str")));
		// prepare text
		aboutText = strings[27] + strings[28] + strings[29] + strings[30];
		creditsText = strings[31] + strings[32] + strings[33] + strings[34];
		// replace $JMP$ to jump "1", $CRO$ to cross "*", $AC2$ to secondary action "#"
		int pos = creditsText.indexOf("$JMP$");
		// Each placeholder must be present, since a missing one gives pos -1 and substring throws;
		// only the first occurrence of each is replaced.
		creditsText = creditsText.substring(0, pos) + (char)49 + creditsText.substring(pos + 5);
		pos = creditsText.indexOf("$CRO$");
		creditsText = creditsText.substring(0, pos) + (char)42 + creditsText.substring(pos + 5);
		pos = creditsText.indexOf("$AC2$");
		creditsText = creditsText.substring(0, pos) + (char)35 + creditsText.substring(pos + 5);
		// do menu
		mainMenu = new Menu(this);

		// Root children are reached by index below (0 play, 1 options, 2 credits, 3 about, 4
		// quit), so adding or reordering entries shifts these lookups.
		MenuItem root = mainMenu.root;
		root.text = "";
		// play
		root.add(M_TEXT, strings[14]);
		// options
		root.add(M_TEXT, strings[17]);
		root.add(M_CRED, strings[18]);
		root.add(M_ABOUT, strings[19]);
		// quit
		root.add(M_TEXT, strings[20]);
		mainMenu.current = (MenuItem)root.children.elementAt(0);

		// options submenu: sound is #21 + soundMode
		MenuItem options = (MenuItem)root.children.elementAt(1);
		options.add(M_SOUND, strings[21 + soundMode]);
		options.add(M_DIFFICULTY, strings[difficulty]);
		options.add(M_BACK, strings[13]);

		// play submenu
		MenuItem play = (MenuItem)root.children.elementAt(0);
		play.add(M_CONTINUE, strings[16]);
		continueItem = (MenuItem)play.children.elementAt(0);
		if (savedRoom != 0)
			continueItem.id = M_LOAD_GAME;

		play.add(M_NEW, strings[15]);
		play.add(M_BACK, strings[13]);

		// quit submenu
		MenuItem quit = (MenuItem)root.children.elementAt(4);
		quit.add(M_CLOSE, strings[24]);
		quit.add(M_BACK, strings[25]);

		// in-game pause menu
		pauseMenu = new Menu(this);
		root = pauseMenu.root;
		root.text = strings[26];

		// Resume must stay first, because hideNotify puts the cursor on child 0.
		root.add(M_RESUME, strings[43]);
		root.add(M_LEAVE_GAME, strings[13]);
		pauseMenu.current = (MenuItem)root.children.elementAt(0);

		// setup default font
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		// start...
		setMode(level);
		running = true;
	}
}
