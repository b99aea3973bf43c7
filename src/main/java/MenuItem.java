import java.util.Vector;

final class MenuItem
{
	int id;
	String text;
	MenuItem parent;
	Vector children = new Vector();

	/** Appends a child item whose parent is this one. */
	final void add (int id, String text)
	{
		MenuItem item = new MenuItem();
		item.id = id;
		item.text = text;
		item.parent = this;
		children.addElement(item);
	}
}
