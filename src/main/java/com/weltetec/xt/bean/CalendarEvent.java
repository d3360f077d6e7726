/*
 * Holds one calendar event row as a Serializable bean. The Cursor constructor reads each column by
 * name into the fields through the setters, and the getters and setters then expose the values
 * unchanged. Times and flags keep the raw long and int values of the row. toString prints one
 * field per line for logging.
 */
package com.weltetec.xt.bean;

import android.annotation.SuppressLint;
import android.database.Cursor;

import java.io.Serializable;

public class CalendarEvent implements Serializable {

    public static final String TAG = "CalendarEvent_TAG";

    /**
     * Filled from the _id column. Together with calID it is the only input to hashCode.
     */
    private long   eventId;
    private long   calID;
    private String title;
    private String description;
    private String eventLocation;
    /**
     * Stores the raw int from the displayColor column without any conversion.
     */
    private int    displayColor;
    /**
     * Filled from the eventStatus column, not from a column named status.
     */
    private int    status;
    /**
     * start and end come from dtstart and dtend as raw long values. No unit or time zone
     * conversion happens here; the zones are kept separately in eventTimeZone and
     * eventEndTimeZone.
     */
    private long   start;
    private long   end;
    /**
     * Stored as the raw string from the duration column, with no parsing.
     */
    private String duration;
    private String eventTimeZone;
    private String eventEndTimeZone;
    /**
     * allDay, accessLevel, availability and hasAlarm keep the integer codes of their columns, so a
     * maintainer must compare them as ints rather than booleans.
     */
    private int    allDay;
    private int    accessLevel;
    private int    availability;
    private int    hasAlarm;
    private String rRule; // Recurrence Rule（重复规则）
    private String rDate; // Recurrence Date（重复日期）
    private int hasAttendeeData;
    /**
     * Filled from the lastDate column as a raw long.
     */
    private long lastDate;

    private String organizer;
    /**
     * Kept as a String read with getString, not converted to a boolean.
     */
    private String isOrganizer;

    /**
     * The cursor constructor never reads this field and toString never prints it. It changes only
     * through setAdvanceTime, so an event built from a cursor has 0 here.
     */
    private int advanceTime;

    /**
     * Leaves every field at its Java default: longs and ints 0 and strings null.
     */
    public CalendarEvent() {
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public int getAdvanceTime() {
        return advanceTime;
    }

    public int getAllDay() {
        return allDay;
    }

    public int getAvailability() {
        return availability;
    }

    public long getCalID() {
        return calID;
    }

    public String getDescription() {
        return description;
    }

    public int getDisplayColor() {
        return displayColor;
    }

    public String getDuration() {
        return duration;
    }

    public long getEnd() {
        return end;
    }

    public String getEventEndTimeZone() {
        return eventEndTimeZone;
    }

    public long getEventId() {
        return eventId;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public String getEventTimeZone() {
        return eventTimeZone;
    }

    public int getHasAlarm() {
        return hasAlarm;
    }

    public int getHasAttendeeData() {
        return hasAttendeeData;
    }

    public String getIsOrganizer() {
        return isOrganizer;
    }

    public long getLastDate() {
        return lastDate;
    }

    public String getOrganizer() {
        return organizer;
    }

    public String getRDate() {
        return rDate;
    }

    public String getRRule() {
        return rRule;
    }

    public long getStart() {
        return start;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        // The long result is cast to int, which keeps only the low 32 bits. For example, eventId 5
        // and calID 3 give 5 * 37 + 3 = 188.
        return (int) (this.eventId * 37 + this.calID);
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setAdvanceTime(int advanceTime) {
        this.advanceTime = advanceTime;
    }

    public void setAllDay(int allDay) {
        this.allDay = allDay;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public void setCalID(long calID) {
        this.calID = calID;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayColor(int displayColor) {
        this.displayColor = displayColor;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setEventEndTimeZone(String eventEndTimeZone) {
        this.eventEndTimeZone = eventEndTimeZone;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

    public void setEventTimeZone(String eventTimeZone) {
        this.eventTimeZone = eventTimeZone;
    }

    public void setHasAlarm(int hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    public void setHasAttendeeData(int hasAttendeeData) {
        this.hasAttendeeData = hasAttendeeData;
    }

    public void setIsOrganizer(String isOrganizer) {
        this.isOrganizer = isOrganizer;
    }

    public void setLastDate(long lastDate) {
        this.lastDate = lastDate;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public void setRDate(String rDate) {
        this.rDate = rDate;
    }

    public void setRRule(String rRule) {
        this.rRule = rRule;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Prints every field except advanceTime, each on its own line after a newline.
        return "CalendarEvent{" +
                "\n id=" + eventId +
                "\n calID=" + calID +
                "\n title='" + title + '\'' +
                "\n description='" + description + '\'' +
                "\n eventLocation='" + eventLocation + '\'' +
                "\n displayColor=" + displayColor +
                "\n status=" + status +
                "\n start=" + start +
                "\n end=" + end +
                "\n duration='" + duration + '\'' +
                "\n eventTimeZone='" + eventTimeZone + '\'' +
                "\n eventEndTimeZone='" + eventEndTimeZone + '\'' +
                "\n allDay=" + allDay +
                "\n accessLevel=" + accessLevel +
                "\n availability=" + availability +
                "\n hasAlarm=" + hasAlarm +
                "\n rRule='" + rRule + '\'' +
                "\n rDate='" + rDate + '\'' +
                "\n hasAttendeeData=" + hasAttendeeData +
                "\n lastDate=" + lastDate +
                "\n organizer='" + organizer + '\'' +
                "\n isOrganizer='" + isOrganizer +
                '}';
    }

    /**
     * Reads only the row the cursor is positioned on and never moves it, so the caller must move
     * the cursor to a valid row first. The lint suppression covers getColumnIndex results being
     * passed straight to the getters without a range check.
     */
    @SuppressLint("Range")
    public CalendarEvent(Cursor cursor) {
        // All reads share one try block. The first exception skips the remaining reads: fields set
        // before it keep their values, and the rest stay at their defaults.
        try {
            // Columns are looked up by name on every call rather than by cached index. The name on
            // each line, not its position in the projection, decides which field is filled.
            setEventId(cursor.getLong(cursor.getColumnIndex("_id")));
            setCalID(cursor.getLong(cursor.getColumnIndex("calendar_id")));
            setTitle(cursor.getString(cursor.getColumnIndex("title")));
            setDescription(cursor.getString(cursor.getColumnIndex("description")));
            setEventLocation(cursor.getString(cursor.getColumnIndex("eventLocation")));
            setDisplayColor(cursor.getInt(cursor.getColumnIndex("displayColor")));
            setStatus(cursor.getInt(cursor.getColumnIndex("eventStatus")));
            setStart(cursor.getLong(cursor.getColumnIndex("dtstart")));
            setEnd(cursor.getLong(cursor.getColumnIndex("dtend")));
            setDuration(cursor.getString(cursor.getColumnIndex("duration")));
            setEventTimeZone(cursor.getString(cursor.getColumnIndex("eventTimezone")));
            setEventEndTimeZone(cursor.getString(cursor.getColumnIndex("eventEndTimezone")));
            setAllDay(cursor.getInt(cursor.getColumnIndex("allDay")));
            setAccessLevel(cursor.getInt(cursor.getColumnIndex("accessLevel")));
            setAvailability(cursor.getInt(cursor.getColumnIndex("availability")));
            setHasAlarm(cursor.getInt(cursor.getColumnIndex("hasAlarm")));
            setRRule(cursor.getString(cursor.getColumnIndex("rrule")));
            setRDate(cursor.getString(cursor.getColumnIndex("rdate")));
            setHasAttendeeData(cursor.getInt(cursor.getColumnIndex("hasAttendeeData")));
            setLastDate(cursor.getLong(cursor.getColumnIndex("lastDate")));
            setOrganizer(cursor.getString(cursor.getColumnIndex("organizer")));
            setIsOrganizer(cursor.getString(cursor.getColumnIndex("isOrganizer")));
        } catch (Exception e) {
            // The exception is only printed. The constructor still completes and returns a partly
            // filled event.
            e.printStackTrace();
        }
    }
}
