package com.belraria.pim;

import java.util.TimeZone;

public class DateTime {
	/**
	 * Start of a 400-year cycle; every cycle begins with a leap year, so the month and leap
	 * arithmetic below can work on the day within the cycle.
	 */
	protected static final long year1600Utc = -11676096000000L;
	protected static final long perSecond = 1000L;
	protected static final long perMinute = 60000L;
	protected static final long perHour = 3600000L;
	protected static final long perDay = 86400000L;
	protected static final int normalFourYears = 1461;
	protected static final int daysPer400years = 146097;
    protected static final int[] commonYearMonthStarts = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
    protected static final int[] leapYearMonthStarts = { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };
	public static final TimeZone utc = TimeZone.getTimeZone("UTC");

	/*
	 * Figure out the number of leap years after numDaysSoFarThisCycle
	 * which counts the number of days since Jan 1 of the current 
	 * 400 year cycle
	 */
	protected static int findNumLeapYears(int numDaysSoFarThisCycle) {
		int numLeapYearsPassed = 0;

		if(numDaysSoFarThisCycle >= 365 + 1) {
			// after each of the years 100, 200 and 300, which are not leap years, the periods start a day earlier
			int numFourYearPeriods = (numDaysSoFarThisCycle - (365 + 1) + (numDaysSoFarThisCycle - (365 + 1)) / 36524) / normalFourYears;

			// Each band of 25 four-year periods follows one more skipped century leap year, so one
			// fewer is counted per band.
			if(numFourYearPeriods < 25) {
				numLeapYearsPassed = numFourYearPeriods + 1;
			} else if(numFourYearPeriods < 50) {
				numLeapYearsPassed = numFourYearPeriods;
			} else if(numFourYearPeriods < 75) {
				numLeapYearsPassed = numFourYearPeriods - 1;
			} else {
				numLeapYearsPassed = numFourYearPeriods - 2;
			}
		}

		return numLeapYearsPassed;
	}

	/*
	 * yearInCycle is the 0 through 399 year of a 400 year cycle,
	 * where "year 0" is a leap year
	 */
	protected static boolean isLeapYear(int yearInCycle) {
		boolean isLeap = false;

		if(yearInCycle == 0) {
			isLeap = true;
		} else {
			isLeap = ((yearInCycle % 4) == 0);

			if(yearInCycle % 100 == 0) {
				isLeap = false;
			}
		}

		return isLeap;
	}

	/*
	 * dayOfYear ranges from 1 to 365(366)
	 * inclusive of both ends
	 */
	protected static int findMonthIndex(int dayOfYear, int[] monthStarts) {
		int monthIndex = -1;

		// Starting at end makes it easier to avoid
		// unnecessary evaluations.
		for(int i=11; i >= 0 && monthIndex < 0; --i) {
			if(dayOfYear > monthStarts[i]) {
				monthIndex = i;
			}
		}

		return monthIndex;
	}

	protected final long utcTimeInMillis;
	protected final long year;
	protected final int month;
	protected final int dayOfMonth;
	protected final int hour;
	protected final int minute;
	protected final int second;
	protected final int dayOfYear;

	public DateTime(long utcMillisSinceEpoch) {
		this.utcTimeInMillis = utcMillisSinceEpoch;

		// Work out which 400 year cycle we are in.
		long numDaysBeforeThis400YearCycle;
		long baseYear, baseYearUtc;
		// For instants before the 1600 base, the cycle count rounds up so the base lies at or
		// before the instant. The "- 1" keeps an exact cycle boundary from counting an extra
		// cycle: 1 ms before 1600 gives 1 cycle and base year 1200.
		if(utcTimeInMillis >= year1600Utc) {
			baseYear = 1600;
			baseYearUtc = year1600Utc;
			numDaysBeforeThis400YearCycle = (utcTimeInMillis - year1600Utc) / perDay / daysPer400years;
		} else {
			long cyclesBefore1600 = 1 + (year1600Utc - utcTimeInMillis - 1) / (perDay * daysPer400years);
			numDaysBeforeThis400YearCycle = 0;
			baseYear = 1600 - cyclesBefore1600 * 400;
			baseYearUtc = year1600Utc - cyclesBefore1600 * perDay * daysPer400years;
		}

		// remainder days since the first of a 400 year cycle, a base year + 400 n,
		// which is a leap year
		int numDaysSoFarThisCycle = (int)
			((utcTimeInMillis - baseYearUtc) / perDay % daysPer400years);

		// int so ok
		int numLeapYearsSoFarThisCycle = findNumLeapYears(numDaysSoFarThisCycle);

		// int so ok; on the last day of a leap year its own leap day counts too
		int numYearsSoFarThisCycle =
			(numDaysSoFarThisCycle - findNumLeapYears(numDaysSoFarThisCycle + 1))/ 365;

		// Example: day 365 of the cycle (31 December of leap year 0) gives 0 years and 0 leap
		// years, so day 366.
		dayOfYear = (numDaysSoFarThisCycle - numYearsSoFarThisCycle * 365 - numLeapYearsSoFarThisCycle) + 1;
		year = baseYear + numDaysBeforeThis400YearCycle * 400 + numYearsSoFarThisCycle;

		// Work out the month and day.
		boolean isLeap = isLeapYear(numYearsSoFarThisCycle);
		int[] monthStarts = isLeap ? leapYearMonthStarts : commonYearMonthStarts;
		int monthIndex = findMonthIndex(dayOfYear, monthStarts);
		month = monthIndex + 1;
		dayOfMonth = dayOfYear - monthStarts[monthIndex];

		// Now the time of the day.
		hour = (int) ((utcTimeInMillis - baseYearUtc)/ perHour % 24);
		minute = (int) ((utcTimeInMillis - baseYearUtc) / perMinute % 60);
		second =(int) ((utcTimeInMillis - baseYearUtc) / perSecond % 60);
	}
	
	/* this time as the fields of the given time zone show it */
	private DateTime in(TimeZone timezone) {
		return new DateTime(utcTimeInMillis + timezone.getOffset(utcTimeInMillis));
	}

	public long getYear(TimeZone timezone) {
		return in(timezone).year;
	}

	public int getMonth(TimeZone timezone) {
		return in(timezone).month;
	}

	public int getDayOfMonth(TimeZone timezone) {
		return in(timezone).dayOfMonth;
	}

	public int getHour(TimeZone timezone) {
		return in(timezone).hour;
	}

	public int getMinute(TimeZone timezone) {
		return in(timezone).minute;
	}

	public int getSecond(TimeZone timezone) {
		return in(timezone).second;
	}
}
