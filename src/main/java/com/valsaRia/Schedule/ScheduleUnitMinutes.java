package com.valsaRia.Schedule;

/**
 * One weekly firing of a schedule: the weekday (Calendar.DAY_OF_WEEK, 1 = Sunday) and the time.
 * Sorted in week order, Sunday 00:00 first.
 */
public class ScheduleUnitMinutes implements Comparable<ScheduleUnitMinutes> {
    private final int schedule_id;
    private final int dayOfWeek;
    private final int hour;
    private final int minute;

    public ScheduleUnitMinutes(int schedule_id, int dayOfWeek, int hour, int minute) {
        this.schedule_id = schedule_id;
        this.dayOfWeek = dayOfWeek;
        this.hour = hour;
        this.minute = minute;
    }

    public int getSchedule_id() {
        return schedule_id;
    }

    /** Minutes since Sunday 00:00. */
    public int getMinuteOfWeek() {
        // For example, Monday (2) at 08:30 gives (1 * 24 + 8) * 60 + 30 = 1950. The range is
        // 0..10079.
        return ((dayOfWeek - 1) * 24 + hour) * 60 + minute;
    }

    @Override
    public int compareTo(ScheduleUnitMinutes other) {
        // Firings at the same minute compare equal whatever their schedule_id.
        return Integer.compare(getMinuteOfWeek(), other.getMinuteOfWeek());
    }
}
