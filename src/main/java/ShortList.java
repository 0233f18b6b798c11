/**
 * Growable list of shorts whose data and size are public for direct reads. add truncates values to
 * short, doubles capacity below 256 and adds 128 from there (0 or 1 becomes 2, 256 becomes 384),
 * and returns the new index. clear only resets size.
 */
public class ShortList
{
	public short data[];
	public short size;
	private short capacity;

	public ShortList(int i)
	{
		capacity = (short)i;

		if (capacity > 0)
			data = new short[capacity];
		else
			data = null;
	}

	public final short add(int i)
	{
		if (size >= capacity)
		{
			short oldData[] = data;

			if (capacity == 0)
				capacity = 1;

			if (capacity >= 256)
				capacity += 128;
			else
				capacity *= 2;
			data = new short[capacity];

			if (oldData != null && size > 0)
				System.arraycopy(oldData, 0, data, 0, size);
		}
		data[size] = (short)i;
		size++;
		return (short)(size - 1);
	}

	public final void clear()
	{
		size = 0;
	}
}
