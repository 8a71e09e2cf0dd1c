/*
 * Builds display strings for a Location: a multi-line full address, a single-line view and a
 * city/state/zip line, plus a label name for work, home or a caller-supplied custom label. Each
 * public formatter returns null for a null location and uses a non-null freeform address as the
 * whole result. Otherwise it appends the street part to a builder, which the private
 * getCityStateZip finishes and trims.
 */
package com.belraria.pim;

public abstract class LocationFormatter
{
	public static String getLabel(int label, String customLabel)
	{
		if (label == Location.LABEL_WORK)
			return "Work";
		else if (label == Location.LABEL_HOME)
			return "Home";
		else
			return customLabel;
	}

	public static String getFullAddress(Location loc)
	{
		if (loc == null)
			return null;

		StringBuilder sb = new StringBuilder();
		String piece;

		// A freeform address that is set, even an empty one, is returned as is, and the street,
		// city, state and zip are ignored.
		if ((piece = loc.getFreeformAddress()) != null)
			return piece;

		if ((piece = loc.getStreetAddress()) != null && piece.length() > 0)
		{
			sb.append(piece);
			sb.append("\n");
		}

		return getCityStateZip(sb, loc);
	}

	public static String getOneLineView(Location loc)
	{
		if (loc == null)
			return null;

		StringBuilder sb = new StringBuilder();
		String piece;

		if ((piece = loc.getFreeformAddress()) != null)
		{
			// Newlines become spaces so a multi-line freeform address fits on one line.
			sb.append(piece.replace('\n', ' '));
			return sb.toString();
		}

		if ((piece = loc.getStreetAddress()) != null && piece.length() > 0)
		{
			sb.append(piece);
			sb.append(' ');
		}

		return getCityStateZip(sb, loc);
	}

	public static String getCityStateZip(Location loc)
	{
		if (loc == null)
			return null;

		return getCityStateZip(new StringBuilder(), loc);
	}

	private static String getCityStateZip(StringBuilder sb, Location loc)
	{
		String piece;
		if ((piece = loc.getCity()) != null && piece.length() > 0)
		{
			sb.append(piece);
			sb.append(", ");
		}

		if ((piece = loc.getState()) != null && piece.length() > 0)
		{
			sb.append(piece);
			sb.append(' ');
		}

		if ((piece = loc.getZipCode()) != null && piece.length() > 0)
		{
			sb.append(piece);
		}

		// trim only drops trailing whitespace. City "Springfield" alone gives "Springfield, ",
		// which becomes "Springfield,".
		return sb.toString().trim();
	}
}
