package com.belraria.pim;

import com.belraria.luna.message.RdxReport;
import com.belraria.oasis.util.Base64;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EAS time zone: a 172-byte little-endian record made of bias (4 bytes), standard name (64 bytes),
 * standard date (16 bytes), standard bias (4 bytes), then the same four fields for daylight time.
 */
public class EasTimezone {
    
    private static final transient HashMap<String, TimeZone> timezoneCache = new HashMap<String, TimeZone>();
    private static final transient HashMap<String, String> timezoneIDCache = new HashMap<String, String>();
    
    // number in minutes. negated offset from utc, i.e. -(timezone.getOffset/1000/60)
    public int bias;
    public String standardName;
    public int sYear;
    public int sMonth;
    public int sDayOfWeek;
    public int sDay;
    public int sHour;
    public int sMinute;
    public int sSecond;
    public int sMillis;
    public int standardBias;
    public String daylightName;
    public int dYear;
    public int dMonth;
    public int dDayOfWeek;
    public int dDay;
    public int dHour;
    public int dMinute;
    public int dSecond;
    public int dMillis;
    public int daylightBias;
    
    private String base64Encoded = null;
    private String id = null;
    
    public EasTimezone(String base64Encoded) {
        this.base64Encoded = base64Encoded;
        // long strings are an encoded EAS time zone, short ones a time zone id
        if (base64Encoded.length() > 200) {
            byte [] decoded = com.belraria.oasis.util.Base64.decode(base64Encoded);
            ByteBuffer buffer = ByteBuffer.wrap(decoded);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Field order must match getEncodedTimeZone exactly.
            bias = buffer.getInt();
            id = null;
            standardName = get32CharString(buffer);
            sYear = buffer.getShort();
            sMonth = buffer.getShort();
            sDayOfWeek = buffer.getShort();
            sDay = buffer.getShort();
            sHour = buffer.getShort();
            sMinute = buffer.getShort();
            sSecond = buffer.getShort();
            sMillis = buffer.getShort();
            standardBias = buffer.getInt();
            daylightName = get32CharString(buffer);
            dYear = buffer.getShort();
            dMonth = buffer.getShort();
            dDayOfWeek = buffer.getShort();
            dDay = buffer.getShort();
            dHour = buffer.getShort();
            dMinute = buffer.getShort();
            dSecond = buffer.getShort();
            dMillis = buffer.getShort();
            daylightBias = buffer.getInt();
            
        } else {
            org.joda.time.DateTime  now = new org.joda.time.DateTime();
            long nowMillis = now.getMillis();
            // An unknown id falls back to the device's default zone.
            DateTimeZone zone = DateTimeZone.forID(base64Encoded);
            if (zone == null)
                zone = DateTimeZone.getDefault();
            id = base64Encoded;
            this.base64Encoded = null;
            // Offset now, in minutes, negated: UTC-5 gives 300.
            bias = -(zone.getOffset(nowMillis) / 60000);
            org.joda.time.DateTime  standardDate;
            org.joda.time.DateTime  daylightDate;
            if (zone.isStandardOffset(nowMillis)) {
                standardDate = new org.joda.time.DateTime(zone.previousTransition( nowMillis));
                standardName = zone.getName(nowMillis); 
                standardBias = 0;
                daylightDate = new org.joda.time.DateTime(zone.nextTransition(nowMillis)); 
                daylightName = zone.getName(daylightDate.getMillis());
                // Example: a zone at UTC-5 that moves to UTC-4 gives bias 300 and a daylight bias
                // of 240 - 300 = -60.
                daylightBias = -(zone.getOffset(daylightDate.getMillis())/1000)/60 - bias;
            } else {
                daylightDate = new org.joda.time.DateTime(zone.previousTransition( nowMillis));
                daylightName = zone.getName(nowMillis); 
                daylightBias = bias - -(zone.getOffset(daylightDate.getMillis())/1000)/60;
                // Brings bias back to standard time, so bias always holds the standard value.
                bias -= daylightBias;
                standardDate = new org.joda.time.DateTime(zone.nextTransition(nowMillis));
                standardName = zone.getName(standardDate.getMillis());            
                standardBias = 0;
            }
            // standardBias is always 0 on this path.
            sYear = 0; // no year to support recurring events
            sMonth = standardDate.getMonthOfYear();
            sDayOfWeek = standardDate.getDayOfWeek();
            // Joda numbers Monday 1 through Sunday 7; here Sunday becomes 0, so days run 0 to 6.
            if (sDayOfWeek == 7)
                sDayOfWeek = 0;
            sDay = this.getWeekOfMonth(standardDate);
            sHour = standardDate.getHourOfDay();
            sMinute = standardDate.getMinuteOfHour();
            // subtract the saving time difference when we get the shift point in local time
            sHour = sHour - daylightBias/60;
            // With daylightBias -60 the hour moves one later and the minute stays put.
            sMinute = sMinute - daylightBias%60;
            // A shift point showing minute 59 is rounded up to the next full hour.
            if (sMinute == 59) {
                sHour++;
                sMinute = 0;
            }
            sSecond = 0;
            sMillis = 0;
            dYear = 0; // no year to support recurring events
            dMonth = daylightDate.getMonthOfYear();
            dDayOfWeek = daylightDate.getDayOfWeek();
            if (dDayOfWeek == 7)
                dDayOfWeek = 0;
            dDay = this.getWeekOfMonth(daylightDate);
            dHour = daylightDate.getHourOfDay();
            dMinute = daylightDate.getMinuteOfHour();
            if (dMinute == 59) {
                dHour++;
                dMinute = 0;
            }
            dSecond = 0;
            dMillis = 0;
        }
    }
    
    /**
     * Constructs an EasTimezone object from individual fields.
     * The "standard" time is the time of year when daylight savings is not in effect.
     * The "daylight" time is the time of year when daylight savings is in effect.
     * If there is no daylight savings then set the daylightBias to 0.
     *
     * @param rawOffset the negated offset from UTC in minutes that is standard for this time zone
     * @param standardName the name of the standard time in the given locale
     * @param standardOffset the bias of the standard time in minutes 
     * @param standardYear the year that standard time begins (0 if recurring event)
     * @param standardMonth the month that standard time begins
     * @param standardDay the week of the month (1-5, 5 meaning the last one) that standard time begins
     * @param standardDayOfWeek the day of the week that standard time begins
     * @param standardTime the time in milliseconds on the given day that standard time begins
     * @param daylightName the name of the daylight savings time in the given locale
     * @param daylightOffset the bias of the daylight savings time in minutes
     * @param daylightYear the year that daylight savings time begins (0 if recurring event)
     * @param daylightMonth the month that daylight savings time begins
     * @param daylightDay the week of the month (1-5, 5 meaning the last one) that daylight savings time begins
     * @param daylightDayOfWeek the day of the week that daylight savings time begins
     * @param daylightTime the time in milliseconds on the given day that daylight savings time begins
     */
    public EasTimezone(int rawOffset, String standardName, int standardOffset,
                       int standardYear, int standardMonth, int standardDay, int standardDayOfWeek, int standardTime, 
                       String daylightName, int daylightOffset, 
                       int daylightYear, int daylightMonth, int daylightDay, int daylightDayOfWeek, int daylightTime) {
        bias = rawOffset;
        this.standardName = standardName;
        standardBias = standardOffset;
        sYear = standardYear;
        sMonth = standardMonth;
        sDayOfWeek = standardDayOfWeek;
        sDay = standardDay;
        LocalTime timeOfDay = LocalTime.fromMillisOfDay(standardTime);
        sHour = timeOfDay.getHourOfDay();
        sMinute = timeOfDay.getMinuteOfHour();
        sSecond = timeOfDay.getSecondOfMinute();
        sMillis = timeOfDay.getMillisOfSecond();
        this.daylightName = daylightName;
        daylightBias = daylightOffset;
        dYear = daylightYear;
        dMonth = daylightMonth;
        dDayOfWeek = daylightDayOfWeek;
        dDay = daylightDay;
        timeOfDay = LocalTime.fromMillisOfDay(daylightTime);
        dHour = timeOfDay.getHourOfDay();
        dMinute = timeOfDay.getMinuteOfHour();
        dSecond = timeOfDay.getSecondOfMinute();
        dMillis = timeOfDay.getMillisOfSecond();
    }

    /**
     * The encoding is computed once and kept; fields changed afterwards are not re-encoded. Both
     * names must be non-null. A name is cut to 32 characters and a shorter one is padded with zero
     * characters.
     */
    public String getEncodedTimeZone() {
        if (base64Encoded == null) {
            // 4 + 64 + 16 + 4 + 64 + 16 + 4 = 172 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(172);
            
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(bias);
            for (int i = 0; i < 32; i++)
                if (i < standardName.length())
                    buffer.putChar( standardName.charAt( i));
                else
                    buffer.putShort((short)0);
            buffer.putShort((short)sYear);
            buffer.putShort((short)sMonth);
            buffer.putShort((short)sDayOfWeek);
            buffer.putShort((short)sDay);
            buffer.putShort((short)sHour);
            buffer.putShort((short)sMinute);
            buffer.putShort((short)sSecond);
            buffer.putShort((short)sMillis);
            buffer.putInt(standardBias);
            for (int i = 0; i < 32; i++)
                if (i < daylightName.length())
                    buffer.putChar(daylightName.charAt(i));
                else
                    buffer.putShort((short)0);
            buffer.putShort((short)dYear);
            buffer.putShort((short)dMonth);
            buffer.putShort((short)dDayOfWeek);
            buffer.putShort((short)dDay);
            buffer.putShort((short)dHour);
            buffer.putShort((short)dMinute);
            buffer.putShort((short)dSecond);
            buffer.putShort((short)dMillis);
            buffer.putInt(daylightBias);
            
            base64Encoded =  com.belraria.oasis.util.Base64.encodeBytes(buffer.array(), 8);
        }
        return base64Encoded;
    }
    
    public TimeZone getTimeZone() {
        // Held while encoding too, since getEncodedTimeZone stores its result in base64Encoded.
        synchronized (timezoneCache) {
            // an object made from an id or from fields has no encoded string yet: key on the encoding of its fields
            String key = getEncodedTimeZone();
            TimeZone timezone = timezoneCache.get(key);
            if (timezone != null)
                return timezone;
            
            timezone = null;
            
            // Example: 2:00:00.000 gives 7,200,000 ms.
            int dmillisOfDay = (dHour * 60 * 60 * 1000) + (dMinute * 60 * 1000) + (dSecond * 1000) + dMillis;
            int smillisOfDay  = (sHour * 60 * 60 * 1000) + (sMinute * 60 * 1000) + (sSecond * 1000) + sMillis;
    
            if (this.daylightBias == 0) {
                // no day light savings time
                timezone = DateTimeZone.forOffsetMillis(-this.bias * 60 * 1000).toTimeZone();
            } else {
                // local copies, so that the fields keep their EAS values
                int dDayOfWeek = this.dDayOfWeek, sDayOfWeek = this.sDayOfWeek, dDay = this.dDay, sDay = this.sDay;
                // SimpleTimeZone counts Sunday as 1, so the EAS values 0 to 6 become 1 to 7.
                dDayOfWeek++;
                sDayOfWeek++;
                // Week 5 means the last such weekday: day -1 with a positive day of week selects
                // the last one in the month.
                if (dDay == 5) {
                    dDay = -1;
                } else {
                    // day is 1-4
                    org.joda.time.DateTime dt = new org.joda.time.DateTime(new org.joda.time.DateTime().getYear(), dMonth, 1, 0, 0, 0, 0);
                    // Example: week 2 gives day 8, and the first matching weekday on or after the
                    // 8th is its second occurrence.
                    dt = dt.plusWeeks(dDay-1);
                    dDay = dt.getDayOfMonth();
                    // A negative day of week tells SimpleTimeZone to use the first such
                    // weekday on or after dDay.
                    dDayOfWeek = -dDayOfWeek; 
                }
                
                if (sDay == 5) {
                    sDay = -1;
                } else {
                    // day is 1-4
                    org.joda.time.DateTime dt = new org.joda.time.DateTime(new org.joda.time.DateTime().getYear(), sMonth, 1, 0, 0, 0, 0);
                    dt = dt.plusWeeks(sDay-1);
                    sDay = dt.getDayOfMonth();
                    // A negative day of week tells SimpleTimeZone to use the first such
                    // weekday on or after sDay.
                    sDayOfWeek = -sDayOfWeek;
                }
                    
                try {
                    // SimpleTimeZone months are 0-based, while EAS months run from 1. The savings
                    // amount is the size of the daylight bias, in milliseconds.
                    timezone = new SimpleTimeZone(-this.bias*60*1000, "custom-EAS", dMonth-1, dDay, dDayOfWeek, dmillisOfDay,
                                                  sMonth-1, sDay, sDayOfWeek, smillisOfDay, Math.abs(this.daylightBias)*60*1000);
                } catch (Exception e) {
                    RdxReport.ReportAppFatal(e);
                    // Fields that SimpleTimeZone rejects give the default zone, and that result is
                    // cached under this key as well.
                    timezone = TimeZone.getDefault();
                }
            }        
            
            if (timezone != null)
                timezoneCache.put(key, timezone);
            return timezone;
        }
    }
    
    /**
     * Always consumes exactly 64 bytes. Zero characters are dropped wherever they appear, not only
     * at the end.
     */
    private String get32CharString(ByteBuffer buffer) {
    
        // read 32 16-bit characters, skipping null characters
        StringBuffer str = new StringBuffer(32);
        for (int i = 0; i < 32; i++) {
           char c = buffer.getChar();
           if (c != 0)
              str.append(c);
        }
        return str.toString();
    }
    
    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bias", bias);
        jsonObject.put("standardName", standardName);
        jsonObject.put("standardYear", sYear);
        jsonObject.put("standardMonth", sMonth);              
        jsonObject.put("standardDayOfWeek", sDayOfWeek);      
        jsonObject.put("standardDay", sDay);
        jsonObject.put("standardHour", sHour);               
        jsonObject.put("standardMinute", sMinute);            
        jsonObject.put("standardSecond", sSecond);
        jsonObject.put("standardMillis", sMillis);
        jsonObject.put("standardBias", standardBias);                   
        jsonObject.put("daylightName", daylightName);
        jsonObject.put("daylightYear", dYear); 
        jsonObject.put("daylightMonth", dMonth);
        jsonObject.put("daylightDayOfWeek", dDayOfWeek);
        jsonObject.put("daylightDay", dDay);
        jsonObject.put("daylightHour", dHour); 
        jsonObject.put("daylightMinute", dMinute);
        jsonObject.put("daylightSecond", dSecond);    
        jsonObject.put("daylightMillis", dMillis);
        jsonObject.put("daylightBias", daylightBias);

        return jsonObject;
    }        
    
    /**
     * Returns the week of the month in EAS form, 1 to 5. Any result of 4 or more becomes 5,
     * meaning "last".
     */
    private int getWeekOfMonth(org.joda.time.DateTime dt) {
        int dayOfMonth = dt.getDayOfMonth();
        int month = dt.getMonthOfYear();   // january = 1
        
        // Get first of month dj for computation.
        org.joda.time.LocalDate dj = dt.toLocalDate();
        dj = dj.minusDays(dayOfMonth-1);
        // Days to the first Sunday (Joda day 7); 0 when the month starts on a Sunday.
        int dowFirstDayOfFirstWeek = 7 - dj.getDayOfWeek();
        
        // the days before the first full week are week 1 too
        int count = 1; 
     // Go to the first day of the first full week.
        dj = dj.plusDays( dowFirstDayOfFirstWeek);
     
        // If the day is on the first week, skip that check
        while ((dayOfMonth > dj.getDayOfMonth()) && (dj.getMonthOfYear() == month)) {
            count++;
            dj = dj.plusWeeks( 1);
        }
        if (count >= 4)
            count = 5;
        return count;
    }
    
    // Useful for fixing the offset to an id.
    public String getTimeZoneID()
    {
    	if (id != null)
    		return id;
    	synchronized (timezoneIDCache) {
    		// Cached results are keyed by the encoded string.
    		id = timezoneIDCache.get(base64Encoded);
    	}
    	if (id != null)
    		return id;
    	
    	try {
            // Read the list of extended time zones from its file.
            StringBuffer fileData = new StringBuffer(100000);
            BufferedReader reader = new BufferedReader(new FileReader("/usr/palm/ext-timezones.json"));
            char[] buf = new char[100000];
            int numRead=0;
            while((numRead=reader.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }
            reader.close();                    
            String stringData = fileData.toString();
            JSONObject timezones = new JSONObject(stringData);
            JSONArray TZList = timezones.getJSONArray("timeZone");
            for (int i=0;i<TZList.length();i++)
            {
            	JSONObject TZentry = TZList.getJSONObject(i);
            	int offset = TZentry.getInt("offsetFromUTC");
            	// offsetFromUTC is compared in minutes against the negated bias. The first entry
            	// marked preferred wins.
            	if (offset == -bias && TZentry.getBoolean("preferred"))
            	{
            		id = TZentry.getString("ZoneID");
            		synchronized (timezoneIDCache) {
            			timezoneIDCache.put(base64Encoded, id);
            		}
            		return id;
            	}
            }
        } catch (Exception e) { }
        
        // Any failure here, such as a missing file, bad JSON or no match, yields the default
        // zone's id, and that result is not cached.
        return DateTimeZone.getDefault().toString();
    }
}
