import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Menu
{
	// Both menus sit on the right half of the screen, one item a line.
	final static int MENU_X = 130;
	final static int MENU_Y = 26;

	GameScreen screen;
	MenuItem root = new MenuItem();
	// the highlighted item
	MenuItem current;

	Menu (GameScreen screen)
	{
		this.screen = screen;
	}

	/**
	 * Down and up move to the next or previous sibling, wrapping round. Select opens an item's
	 * submenu, or goes back up from an M_BACK item, and returns the selected item's id.
	 */
	final int handleKey (int action)
	{
		int id = current.id;
		if (action == GameScreen.MENU_SELECT)
		{
			if (current.children.size() > 0)
				current = (MenuItem)current.children.elementAt(0);
			else if (id == GameScreen.M_BACK)
				current = current.parent;
			return id;
		}

		Vector items = current.parent.children;
		int step = (action == GameScreen.MENU_DOWN) ? 1 : items.size() - 1;
		current = (MenuItem)items.elementAt((items.indexOf(current) + step) % items.size());
		return id;
	}

	/** Draws the siblings of the current item under their parent's text, where it has one. */
	final void draw (Graphics g)
	{
		int y = MENU_Y;
		int lineHeight = g.getFont().getHeight();
		MenuItem parent = current.parent;
		if (parent.text.length() > 0)
		{
			g.setColor(0x89A5AA);
			g.drawString(parent.text, MENU_X, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}

		for (int i = 0; i < parent.children.size(); i++)
		{
			MenuItem item = (MenuItem)parent.children.elementAt(i);
			g.setColor(item == current ? 0xFF8C00 : screen.textColor);
			g.drawString(item.text, MENU_X, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
	}
}
