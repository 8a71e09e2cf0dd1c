package com.belraria.pim;

/**
 * A class representing a simple date without any time information or time zone.
 * <p>
 * When months are stored as primitives (e.g. `int`s), January's value is 1
 * and December's is 12.
 */
public class LocalDate
{
	/**
	 * A sentinel value: year == month == day == 0, indicating no date.
	 */
	public static final NullLocalDate nullDate = new NullLocalDate();

	/**
	 * [nullDate.toInt()]
	 */
	public static final int nullDateInt = nullDate.toInt();

	/**
	 * A subclass of LocalDate representing a null date.  The only instance is
	 * [LocalDate.nullDate]. 
	 * 
	 */
	public static final class NullLocalDate extends LocalDate
	{
		/**
		 * All fields are zero, so toInt() yields 0 and nullDateInt is 0.
		 */
		public NullLocalDate()
		{
			super(0, 0, 0);
		}

		/**
		 * Returns null rather than the "0" the base encoding would give.
		 */
		public String toString()
		{
			return null;
		}

		public String toPrettyString()
		{
			return "????-???-??";
		}

		public boolean isNull()
		{
			return true;
		}
	}

	protected final int year;
	protected final int month;
	protected final int day;

	protected final static String[] monthNames = {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	public LocalDate(int year, int monthWhereJanIs1, int day)
	{
		this.year = year;
		this.month = monthWhereJanIs1;
		this.day = day;
	}

	/**
	 * @param intFromDatabase encoded as year*10000+month*100+day
	 */
	public LocalDate(int intFromDatabase)
	{
		// Inverts toInt(). Month and day each occupy two decimal digits, so a month or day of 100
		// or more would not survive the round trip.
		this.year = intFromDatabase/10000;
		this.month = (intFromDatabase/100)%100; // returns 1-12
		this.day = intFromDatabase%100;
	}

	/**
	 * @param strFromDatabase encoded as year*10000+month*100+day
	 */
	public LocalDate(String strFromDatabase)
	{
		// Throws NumberFormatException for null or non-numeric text.
		this(Integer.parseInt(strFromDatabase));
	}

	public LocalDate(long utcTimeInMillis)
	{
		DateTime dateTime = new DateTime(utcTimeInMillis);

		// Fields are read in UTC, so the result is the UTC day of the instant.
		this.year = (int) dateTime.getYear(DateTime.utc);
		this.month = dateTime.getMonth(DateTime.utc);
		this.day = dateTime.getDayOfMonth(DateTime.utc);
	}

	/**
	 * Uses the argument, not this date, and returns midnight in the default time zone. Calendar
	 * months start at 0, hence the -1. A default Calendar is lenient, so out-of-range fields roll
	 * over instead of failing.
	 */
	public long getLocalDateAsLong(LocalDate ld) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.clear();
		c.set(ld.getYear(), ld.getMonth() - 1, ld.getDay());
		return c.getTimeInMillis();
	}

	public int getYear()
	{
		return this.year;
	}

	public int getMonth()
	{
		return this.month;
	}

	public int getDay()
	{
		return this.day;
	}

	public int toInt()
	{
		return 10000*this.year + 100*this.month + this.day;
	}

	/**
	 * Only fields are compared, so a plain LocalDate(0, 0, 0) equals nullDate, and isNull() is
	 * true for it as well.
	 */
	public boolean equals(Object o)
	{
		if (! (o instanceof LocalDate)) {return false;}
		LocalDate that = (LocalDate) o;

		return (this.year == that.year &&
				this.month == that.month &&
				this.day == that.day);
	}

	public int hashCode()
	{
		int result = 17;

		result = result * 37 + this.year;
		result = result * 37 + this.month;
		result = result * 37 + this.day;

		return result;
	}

	/**
	 * @return the int-based encoding, as a String
	 */
	public String toString()
	{
		return new Integer(this.toInt()).toString();
	}

	public String toPrettyString()
	{
		StringBuffer result = new StringBuffer();

		result.append(Integer.toString(this.year));
		result.append('-');
		result.append(LocalDate.getMonthName(this.month));
		result.append('-');
		result.append(LocalDate.twoDigits(this.day));

		return result.toString();
	}

	/**
	 * @param monthWhereJanIs1 the standard Java calendar convention where
	 *   January is 0 and December is 11 is *not* supported
	 */
	protected static final String getMonthName(int monthWhereJanIs1)
	{
		// Out-of-range months, including 0 from nullDate, yield "???".
		try
		{
			return monthNames[monthWhereJanIs1-1];
		}
		catch (IndexOutOfBoundsException e)
		{
			return "???";
		}
	}

	protected static final String twoDigits(int n)
	{
		StringBuffer result = new StringBuffer();

		// Only 0 to 9 are padded; negative numbers are left as they are.
		if (n < 10 && n >= 0)
		{
			result.append('0');
		}

		result.append(Integer.toString(n));

		return result.toString();
	}

	/**
	 * Whether this date is [nullDate].
	 */
	public boolean isNull()
	{
		return (this.year == 0 &&
				this.month == 0 &&
				this.day == 0);
	}
}
