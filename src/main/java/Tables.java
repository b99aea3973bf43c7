final class Tables
{
	final static int ROOMS = 27;

	/**
	 * Table 27, the room layouts. A row is {key, exit, kind, x, kind, x, ...}, the exit and each
	 * x in 4-pixel steps; kind 0..2 is an enemy, 3..5 a trap and 6 the key card.
	 */
	final static byte[][] rooms = {
		{-1, 40, 3, 20, 6, 60},
		{16, 44, 1, 30, 3, 55, 0, 65, 6, 75, 2, 84},
		{5, 20, 0, 35, 4, 45, 2, 55, 5, 62, 1, 70, 6, 80}};

	/** Returns the row of the table whose first byte is key, or null. */
	static byte[] lookup (int table, int key)
	{
		if (table == ROOMS)
			for (int i = 0; i < rooms.length; i++)
				if (rooms[i][0] == key)
					return rooms[i];
		return null;
	}
}
