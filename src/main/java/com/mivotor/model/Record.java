package com.mivotor.model;

/**
 * One glucose reading in the meter's byte form: LENGTH ASCII digits,
 * year(4) month(2) day(2) temperature(3) result(3) event(2) hour(2) minute(2).
 * toString() gives the same form back, so a stored record reads back equal.
 */
public class Record 
{
	/**
	 * This is the sum of WIDTHS: 4+2+2+3+3+2+2+2 = 20.
	 */
	public static final int LENGTH = 20;
	private static final int[] WIDTHS = {4, 2, 2, 3, 3, 2, 2, 2};

	// year, month, day, temperature, result, event, hour, minute
	private int[] fields = new int[WIDTHS.length];

	public Record(byte[] data, int offset)
	{
		for(int i = 0;i<WIDTHS.length;i++)
		{
			// Each field is trimmed and read as decimal, so space padding is accepted. Any other
			// non-digit throws NumberFormatException.
			fields[i] = Integer.parseInt(new String(data, offset, WIDTHS[i]).trim());
			offset += WIDTHS[i];
		}
	}

	public Record(int year, int month, int day, int temperature, int result, int event, int hour, int minute)
	{
		fields = new int[] {year, month, day, temperature, result, event, hour, minute};
	}

	public int getYear() { return fields[0]; }
	public int getMon() { return fields[1]; }
	public int getDay() { return fields[2]; }
	public int getTemp() { return fields[3]; }
	public int getResult() { return fields[4]; }
	public int getEvent() { return fields[5]; }
	public int getHour() { return fields[6]; }
	public int getMin() { return fields[7]; }

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0;i<WIDTHS.length;i++)
		{
			// Each field is zero-padded to its width: 7 gives "07", and 5 in a width of 3 gives
			// "005".
			sb.append(String.format("%0" + WIDTHS[i] + "d", fields[i]));
		}
		return sb.toString();
	}
}
