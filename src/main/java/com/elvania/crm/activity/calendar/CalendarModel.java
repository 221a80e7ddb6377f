/*
 * Works out which cells of a 6-by-7 grid of DPInfo days fall inside a repeating schedule, for
 * weekly, monthly and yearly repeats. Each public getXUntilEnd method takes the series' first
 * occurrence (startTime to endTime), the cutoff endPollingTime and the currently selected date,
 * then scans the grid and returns the matching days. Most branches return raw cell times, some
 * return cell midnights, and the list may hold one day more than once. When temp_calendarList is
 * non-null, a private helper dedupes that list and appends the passed Schedlues for the selected
 * day, with timeType 0 on an occurrence's first day, 1 on its last and 2 between; it clones the
 * Schedlues where one day needs a second entry. Date math relies on the default-time-zone Calendar
 * helpers at the bottom, which take zero-based months except getMaxDayByYearMonth, which takes
 * one-based months.
 */
package com.elvania.crm.activity.calendar;

import com.calendar.entities.DPInfo;
import com.elvania.crm.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarModel {
	private static final boolean debug = false;
	private final Logger logger = LoggerFactory.getLogger(CalendarModel.class);

	public CalendarModel() {
	}

	/**
	 * 周循环
	 */
	public List<Long> getWeekUntilEnd(int year, int month, Date currentSelectDate, Long startTime, Long endTime,
			Long endPollingTime, DPInfo[][] dpInfos, List<Schedlues> temp_calendarList, Schedlues ms) {
		// Collects the grid cells covered by a weekly series: the first occurrence runs from
		// startTime's weekday to endTime's weekday and repeats each week up to a last day derived
		// from endPollingTime. Weekdays are Calendar.DAY_OF_WEEK values, 1 for Sunday through 7
		// for Saturday.
		List<Long> list = new ArrayList<Long>();
		// 获取开始时间 结束时间 及最后截止时间的 月份
		int start_month = getMonthOfYear(startTime);// 开始是几月

		int start_dayOfWeek = getDayOfWeek(startTime);// 开始时间 星期几
		int end_dayOfWeek = getDayOfWeek(endTime);// 结束时间 星期几
		int end_polling_dayOfWeek = getDayOfWeek(endPollingTime);// 截止时间 星期几

		int start_week_of_year = this.getWeekOfYear(startTime);// 开始时间 第几周
		int end_week_of_year = this.getWeekOfYear(endTime);// 结束 周
		// Zero when start and end fall in the same calendar week as Calendar numbers weeks. Any
		// other value, including a negative one across New Year such as 1 - 52, takes the wrapping
		// branch below.
		int diffWeek = end_week_of_year - start_week_of_year;
		int end_pollingWeek = getWeekOfYear(endPollingTime);// 最后截止 周
		int endPolling_year = getYear(endPollingTime);

		long select_start_time_long = this.formatDateOnlyYMD(startTime);
		long select_end_time_long = this.formatDateOnlyYMD(endTime);
		long select_long = formatDateOnlyYMD(currentSelectDate.getTime());
		// Nothing is shown while the selected date lies before the series' first day, and the list
		// comes back empty.
		if (select_long >= select_start_time_long) {

			// Same-week case: a cell matches when its weekday lies between the start and end
			// weekdays. For example, start Tuesday (3) and end Thursday (5) match weekdays 3, 4
			// and 5 of every week.
			if (diffWeek == 0) {// 属于同一周
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 7; j++) {
						DPInfo dpInfo = dpInfos[i][j];
						Long date = dpInfo.getTimeInMillis();

						int select_dayOfWeek = this.getDayOfWeek(date);
						int select_week_of_year = this.getWeekOfYear(date);
						int select_year = getYear(date);
						// Cells before the series' first day never match, whatever their weekday.
						if (formatDateOnlyYMD(date) >= formatDateOnlyYMD(startTime)) {
							// Cells in a year before the cutoff's year match on weekday alone;
							// cells in a later year than the cutoff's never match.
							if (select_year < endPolling_year) {// 显示开始时间到截止日期之间的
								if (select_dayOfWeek >= start_dayOfWeek && select_dayOfWeek <= end_dayOfWeek) {
									list.add(date);
								}
							} else if (select_year == endPolling_year) {// 同一年
								// In the cutoff's own week, the occurrence shows only when the
								// cutoff weekday is after the start weekday and not before the end
								// weekday. A Wednesday (4) cutoff keeps a Monday-to-Wednesday
								// occurrence (2 to 4) but drops a Monday-to-Friday one.
								if (select_week_of_year == end_pollingWeek) {// 同一周
									if (end_polling_dayOfWeek > start_dayOfWeek
											&& end_polling_dayOfWeek >= end_dayOfWeek) {
										if (select_dayOfWeek >= start_dayOfWeek && select_dayOfWeek <= end_dayOfWeek) {
											// 日程周期在一周之内年，有最后截止时间，需要判断最后截止时间是星期几
											list.add(date);
										}
									}
								} else {
									// Weeks of the cutoff's year that come after the cutoff week
									// match nothing.
									if (select_week_of_year < end_pollingWeek) {
										if (select_dayOfWeek >= start_dayOfWeek && select_dayOfWeek <= end_dayOfWeek) {
											// 最后截止周内
											list.add(date);
										}
									}
								}
							}
						}
					}
				}
				// From here only the selected day matters: the helper turns its presence in list
				// into entries of temp_calendarList.
				if (temp_calendarList != null) {
					addWeekEntity(startTime, endTime, temp_calendarList, list, currentSelectDate, ms);
				}
			} else {// 跨周不同年不同月

				long tempDate = dpInfos[0][0].getTimeInMillis();
				int start_week_of_year_month = this.getWeekOfYear(tempDate);// 判断不同月份用
				int start_dayOfWeek_of_month = this.getDayOfWeek(tempDate);
				// Midnight of the last day any occurrence may cover, worked out below from the
				// cutoff's weekday. Cells after it are dropped.
				long finaldate = 0;// 中间日期
				// Length of one occurrence in whole days, for example 3 for Friday to the next
				// Monday.
				int diffDays = this.getTotalDay(select_end_time_long) - this.getTotalDay(select_start_time_long);

				// Start and end share a weekday, so each occurrence spans whole weeks.
				if (start_dayOfWeek == end_dayOfWeek) {
					// Cutoff on or before the start weekday: move forward to the start weekday of
					// the cutoff's week. With a Thursday (5) start and a Tuesday (3) cutoff, that
					// is the cutoff plus 2 days.
					if (end_polling_dayOfWeek <= start_dayOfWeek) {// 超过本周
						int temp_diffDays = start_dayOfWeek - end_polling_dayOfWeek;
						finaldate = endPollingTime + temp_diffDays * 24 * 60 * 60 * 1000;
					} else {
						// Cutoff after the start weekday: step back to that week's start day, then
						// forward by the occurrence length, so the occurrence already under way
						// shows to its end. A Monday (2) start, a Wednesday (4) cutoff and length
						// 7 give the following Monday.
						int diff1 = end_polling_dayOfWeek - start_dayOfWeek;
						finaldate = endPollingTime - diff1 * 24 * 60 * 60 * 1000 + diffDays * 24 * 60 * 60 * 1000;
					}
				} else {
					// Cutoff on or before the end weekday: move forward to the end weekday. With a
					// Monday (2) end and a Sunday (1) cutoff, that is the cutoff plus 1 day.
					if (end_polling_dayOfWeek <= end_dayOfWeek) {// 最后截止时间 在结束时间 前
						int diff1 = end_dayOfWeek - end_polling_dayOfWeek;
						finaldate = endPollingTime + diff1 * 24 * 60 * 60 * 1000;
					} else if (end_polling_dayOfWeek > end_dayOfWeek && end_polling_dayOfWeek <= start_dayOfWeek) {
						int diff1 = end_polling_dayOfWeek - end_dayOfWeek;
						finaldate = endPollingTime - diff1 * 24 * 60 * 60 * 1000;
					} else if (end_polling_dayOfWeek > start_dayOfWeek) {
						int diff1 = end_polling_dayOfWeek - start_dayOfWeek;
						finaldate = endPollingTime - diff1 * 24 * 60 * 60 * 1000 + diffDays * 24 * 60 * 60 * 1000;
					}
				}
				// Clears the time of day so the range test below compares whole days.
				finaldate = this.formatDateOnlyYMD(finaldate);
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 7; j++) {
						DPInfo dpInfo = dpInfos[i][j];
						Long date = dpInfo.getTimeInMillis();
						int select_dayOfWeek = this.getDayOfWeek(date);
						int select_week_of_year = this.getWeekOfYear(date);
						int selectyear = getYear(date);
						// 与起始周识别
						long select_long_date = this.formatDateOnlyYMD(date);
						// Both ends inclusive: the series' first day and finaldate themselves
						// match.
						if (select_long_date >= formatDateOnlyYMD(startTime) && select_long_date <= finaldate) {
							// OR instead of AND lets the weekday range wrap past Saturday, so
							// Friday (6) to Monday (2) matches 6, 7, 1 and 2.
							if (select_dayOfWeek >= start_dayOfWeek || select_dayOfWeek <= end_dayOfWeek) {
								list.add(date);
							}
						}
					}
				}
				if (temp_calendarList != null) {
					addWeekEntity(startTime, endTime, temp_calendarList, list, currentSelectDate, ms);
				}
			}
		}
		return list;
	}

	/**
	 * 月循环 每月指定号
	 */
	public List<Long> getMonthUntilEnd(int year, int month, Date currentSelectDate, Long startTime, Long endTime,
			Long endPollingTime, DPInfo[][] dpInfos, List<Schedlues> temp_calendarList, Schedlues ms) {
		// Collects the grid cells covered by a monthly series whose first occurrence runs from
		// startTime's day of month to endTime's day of month, repeating each month up to the
		// cutoff. Months from getMonthOfYear are zero-based and go straight to getYMOneDay.
		// getMaxDayByYearMonth takes one-based months, so adding 1 to a Calendar month gives that
		// month's length.
		List<Long> list = new ArrayList<Long>();
		// 获取开始时间 结束时间 及最后截止时间的 天
		int startDay_month = this.getDayOfMonth(startTime);
		int endDay_month = this.getDayOfMonth(endTime);
		int endPollingDay_month = this.getDayOfMonth(endPollingTime);

		int startMonth = this.getMonthOfYear(startTime);// 开始时间是在哪一个月
		int endMonth = this.getMonthOfYear(endTime);// 结束时间是在哪一个月
		int endPollingMonth = this.getMonthOfYear(endPollingTime);// 截止时间是在哪一个月

		long select_start_time_long = this.formatDateOnlyYMD(startTime);// 开始时间
		long select_end_time_long = formatDateOnlyYMD(endTime);// 结束时间
		long endPollingYMD = formatDateOnlyYMD(endPollingTime);// 最后截止
		// Months are compared as first-of-month midnights from formatDateOnlyYM, so any two days
		// of one month compare equal.
		long currentMonth = this.formatDateOnlyYM(currentSelectDate.getTime());// 当前月
		long endPollingMonth_yyyyMM = this.formatDateOnlyYM(endPollingTime);// 最后截止月
		long start_month_yyyyMM = this.formatDateOnlyYM(startTime);// 开始月
		// Returns an empty list while the selected month is before the series' first month.
		if (currentMonth >= start_month_yyyyMM) {
			long day = getYMOneDay(year, month, startDay_month);
			// Same-month case, chosen by comparing the Calendar month numbers of startTime and
			// endTime alone.
			if (endMonth - startMonth == 0) {// 同一月里结束
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 7; j++) {
						DPInfo dpInfo = dpInfos[i][j];
						Long date = dpInfo.getTimeInMillis();
						int select_month = getMonthOfYear(date);
						long select_date = this.formatDateOnlyYMD(date);
						long select_yearMonth = this.formatDateOnlyYM(date);

						int select_year = this.getYear(date);
						// Length of the cell's own month, because select_month + 1 is the
						// one-based form of that month.
						int select_final_end_day = this.getMaxDayByYearMonth(select_year, select_month + 1);

						if (select_date >= formatDateOnlyYMD(startTime)) {

							// The cell month's occurrence starts on the start day. An end day past
							// the month's length is pulled back to the last day, so days 28 to 31
							// become 28 to 30 in April.
							long temp_start_time = getYMOneDay(select_year, select_month, startDay_month);
							long next_temp_end_time = 0;
							if (select_final_end_day < endDay_month) {
								next_temp_end_time = getYMOneDay(select_year, select_month, select_final_end_day);
							} else {
								next_temp_end_time = getYMOneDay(select_year, select_month, endDay_month);
							}

							// Months before the cutoff month show their whole occurrence.
							if (select_yearMonth < endPollingMonth_yyyyMM) {
								if (select_date >= temp_start_time && select_date <= next_temp_end_time) {
									list.add(date);
								}
							} else if (select_yearMonth == endPollingMonth_yyyyMM) {
								// In the cutoff month the occurrence shows only if the cutoff day
								// is strictly after its start day; a cutoff on the start day
								// itself hides it.
								if (endPollingYMD > temp_start_time) {
									if (select_date >= temp_start_time && select_date <= next_temp_end_time) {
										list.add(date);
									}
								}
							} else {// 超过结束月
								// Cells past the cutoff month are tested against the occurrence of
								// the month before the cell. Passing the zero-based select_month
								// as a one-based month yields that previous month's length.
								int lastSelect_final_end_day_last = this.getMaxDayByYearMonth(select_year, select_month);
								long lastSelect_start_time = getYMOneDay(select_year, select_month - 1, startDay_month);
								long lastSelect_final_end_time_last = getYMOneDay(select_year, select_month - 1,
										endDay_month);
								if (lastSelect_final_end_day_last < endDay_month) {
									lastSelect_final_end_time_last = getYMOneDay(select_year, select_month - 1,
											lastSelect_final_end_day_last);
								} else {
									lastSelect_final_end_time_last = getYMOneDay(select_year, select_month - 1,
											endDay_month);
								}
								// That previous occurrence must begin on or after the series'
								// first day. The cell test that follows excludes its start day,
								// unlike the inclusive tests above.
								if (lastSelect_start_time >= formatDateOnlyYMD(startTime)) {
									if (select_date > formatDateOnlyYMD(lastSelect_start_time)
											&& select_date <= formatDateOnlyYMD(lastSelect_final_end_time_last)) {
										list.add(date);
									}
								}
							}
						}

					}
				}
				// addSameMonthEntity sets the selected day's timeType from the same per-month
				// occurrence.
				if (temp_calendarList != null) {
					addSameMonthEntity(startTime, endTime, temp_calendarList, list, currentSelectDate, ms);
				}
			} else {// 跨月结束
				// Selected month before the cutoff month: every window is shown in full.
				if (currentMonth < endPollingMonth_yyyyMM) {
					int select_year = this.getYear(currentSelectDate.getTime());
					int select_month = this.getMonthOfYear(currentSelectDate.getTime());
					// Each window's start day is clamped to its start month's length and its end
					// day to its end month's length. The four blocks below differ only in the
					// months they use.
					int before_select_final_end_day_start = this.getMaxDayByYearMonth(year, month - 1);
					int before_select_final_end_day_end = this.getMaxDayByYearMonth(year, month);
					// Window starting in month-2 and ending in month-1.
					long before_select_final_end_time_start = 0;
					if (before_select_final_end_day_start < startDay_month) {
						before_select_final_end_time_start = getYMOneDay(year, month - 2,
								before_select_final_end_day_start);
					} else {
						before_select_final_end_time_start = getYMOneDay(year, month - 2, startDay_month);
					}
					long before_select_final_end_time_end = 0;
					if (before_select_final_end_day_end < endDay_month) {
						before_select_final_end_time_end = getYMOneDay(year, month - 1,
								before_select_final_end_day_end);
					} else {
						before_select_final_end_time_end = getYMOneDay(year, month - 1, endDay_month);
					}
					int select_final_end_day_start = this.getMaxDayByYearMonth(year, month);
					int select_final_end_day_end = this.getMaxDayByYearMonth(year, month + 1);
					// Window starting in month-1 and ending in month.
					long next_select_final_end_time_start = 0;
					if (select_final_end_day_start < startDay_month) {
						next_select_final_end_time_start = getYMOneDay(year, month - 1,
								select_final_end_day_start);
					} else {
						next_select_final_end_time_start = getYMOneDay(year, month - 1, startDay_month);
					}
					long next_select_final_end_time_end = 0;
					if (select_final_end_day_end < endDay_month) {
						next_select_final_end_time_end = getYMOneDay(year, month, select_final_end_day_end);
					} else {
						next_select_final_end_time_end = getYMOneDay(year, month, endDay_month);
					}

					int temp_select_final_end_day_start = this.getMaxDayByYearMonth(year, month + 1);
					int temp_select_final_end_day_end = this.getMaxDayByYearMonth(year, month + 2);
					// Window starting in month and ending in month+1.
					long temp_select_final_end_time_start = 0;
					if (temp_select_final_end_day_start < startDay_month) {
						temp_select_final_end_time_start = getYMOneDay(year, month, temp_select_final_end_day_start);
					} else {
						temp_select_final_end_time_start = getYMOneDay(year, month, startDay_month);
					}
					long temp_select_final_end_time_end = 0;
					if (temp_select_final_end_day_end < endDay_month) {
						temp_select_final_end_time_end = getYMOneDay(year, month + 1, temp_select_final_end_day_end);
					} else {
						temp_select_final_end_time_end = getYMOneDay(year, month + 1, endDay_month);
					}

					int temp_select_final_start_day_start = this.getMaxDayByYearMonth(year, month + 2);
					int temp_select_final_start_day_end = this.getMaxDayByYearMonth(year, month + 3);
					// Window starting in month+1 and ending in month+2.
					long temp_select_final_start_time_start = 0;
					if (temp_select_final_start_day_start < startDay_month) {
						temp_select_final_start_time_start = getYMOneDay(year, month + 1,
								temp_select_final_start_day_start);
					} else {
						temp_select_final_start_time_start = getYMOneDay(year, month + 1, startDay_month);
					}
					long temp_select_final_start_time_end = 0;
					if (temp_select_final_start_day_end < endDay_month) {
						temp_select_final_start_time_end = getYMOneDay(year, month + 2,
								temp_select_final_start_day_end);
					} else {
						temp_select_final_start_time_end = getYMOneDay(year, month + 2, endDay_month);
					}

					// A cell on or after the series' first day is added once for each window
					// containing it, so one day can appear twice.
					for (int i = 0; i < 6; i++) {
						for (int j = 0; j < 7; j++) {
							DPInfo dpInfo = dpInfos[i][j];
							Long date = dpInfo.getTimeInMillis();
							int select_day_of_month = this.getDayOfMonth(date);
							int select_month_of_year = this.getMonthOfYear(date);
							long select_long_date = this.formatDateOnlyYMD(date);
							int current_select_year = this.getYear(date);
							// 最近的日期判断
							if (formatDateOnlyYMD(date) >= formatDateOnlyYMD(startTime)) {
								if (select_long_date >= next_select_final_end_time_start
										&& select_long_date <= next_select_final_end_time_end) {
									list.add(date);
								}

								if (select_long_date >= temp_select_final_end_time_start
										&& select_long_date <= temp_select_final_end_time_end) {
									list.add(date);
								}

								if (select_long_date >= temp_select_final_start_time_start
										&& select_long_date <= temp_select_final_start_time_end) {
									list.add(date);
								}

								if (select_long_date >= before_select_final_end_time_start
										&& select_long_date <= before_select_final_end_time_end) {
									list.add(date);
								}
							}
						}
					}
					// addDiffMonthEntity1 rebuilds the same four windows to choose the selected
					// day's timeType.
					if (temp_calendarList != null) {
						addDiffMonthEntity1(year, month, startTime, endTime, endPollingTime, temp_calendarList, list,
								currentSelectDate, ms);
					}
				} else if (currentMonth == endPollingMonth_yyyyMM) {
					// Selected month equals the cutoff month: three windows are built, starting in
					// month-2, month-1 and month. The cutoff decides which of them show and how
					// far.
					long lastSelect_final_end_time = getYMOneDay(year, month, endDay_month);// 本月结束
					int select_final_end_day_start = this.getMaxDayByYearMonth(year, month - 1);
					int select_final_end_day_end = this.getMaxDayByYearMonth(year, month);
					long select_final_end_time_start = 0;
					if (select_final_end_day_start < startDay_month) {
						select_final_end_time_start = getYMOneDay(year, month - 2, select_final_end_day_start);
					} else {
						select_final_end_time_start = getYMOneDay(year, month - 2, startDay_month);
					}
					long select_final_end_time_end = 0;
					if (select_final_end_day_end < endDay_month) {
						select_final_end_time_end = getYMOneDay(year, month - 1, select_final_end_day_start);
					} else {
						select_final_end_time_end = getYMOneDay(year, month - 1, endDay_month);
					}

					long lastSelect_final_time = getYMOneDay(year, month, endDay_month);
					int select_final_end_day_start2 = this.getMaxDayByYearMonth(year, month);
					int select_final_end_day_end2 = this.getMaxDayByYearMonth(year, month + 1);
					long select_final_end_time_start2 = 0;
					if (select_final_end_day_start2 < startDay_month) {
						select_final_end_time_start2 = getYMOneDay(year, month - 1, select_final_end_day_start2);
					} else {
						select_final_end_time_start2 = getYMOneDay(year, month - 1, startDay_month);
					}
					// 本月的结束时间
					long select_final_end_time_end2 = 0;
					if (select_final_end_day_end2 < endDay_month) {
						select_final_end_time_end2 = getYMOneDay(year, month, select_final_end_day_end2);
					} else {
						select_final_end_time_end2 = getYMOneDay(year, month, endDay_month);
					}

					long lastSelect_final_time3 = getYMOneDay(year, month + 1, endDay_month);
					int select_final_end_day_start3 = this.getMaxDayByYearMonth(year, month + 1);
					int select_final_end_day_end3 = this.getMaxDayByYearMonth(year, month + 2);
					long select_final_end_time_start3 = 0;
					if (select_final_end_day_start3 < startDay_month) {
						select_final_end_time_start3 = getYMOneDay(year, month, select_final_end_day_start3);
					} else {
						select_final_end_time_start3 = getYMOneDay(year, month, startDay_month);
					}
					long select_final_end_time_end3 = 0;
					if (select_final_end_day_end3 < endDay_month) {
						select_final_end_time_end3 = getYMOneDay(year, month + 1, select_final_end_day_end3);
					} else {
						select_final_end_time_end3 = getYMOneDay(year, month + 1, endDay_month);
					}
					// 判断本月的周期
					if (endPollingTime >= select_final_end_time_start2) {
						// Nothing is added, and temp_calendarList is untouched, when the cutoff
						// comes before the second window starts. If the cutoff lies between the
						// second window's end and just before the third window's start, the second
						// window shows, cut at the cutoff day.
						if (select_final_end_time_end2 <= endPollingTime
								&& endPollingTime < select_final_end_time_start3) {// 到结束日期/时间
							for (int i = 0; i < 6; i++) {
								for (int j = 0; j < 7; j++) {
									DPInfo dpInfo = dpInfos[i][j];
									Long date = dpInfo.getTimeInMillis();
									long select_long_date = this.formatDateOnlyYMD(date);
									if(formatDateOnlyYMD(date)<=formatDateOnlyYMD(endPollingTime)){
										if (select_long_date >= select_final_end_time_start2
												&& select_long_date <= select_final_end_time_end2) {
											// These branches add the cell's midnight instead of
											// its raw time. The helpers compare through
											// formatDateOnlyYMD, so both forms match the selected
											// day.
											list.add(select_long_date);
										}
									}
									
								}
							}
						} else if (endPollingTime >= select_final_end_time_start2
								&& endPollingTime <= select_final_end_time_end2) {
							// Cutoff inside the second window: that window shows in full,
							// including days after the cutoff.
							for (int i = 0; i < 6; i++) {
								for (int j = 0; j < 7; j++) {
									DPInfo dpInfo = dpInfos[i][j];
									Long date = dpInfo.getTimeInMillis();
									int day_of_month = getDayOfMonth(date);
									long select_long_date = this.formatDateOnlyYMD(date);
									int month_of_year = this.getMonthOfYear(date);
									if (select_long_date >= formatDateOnlyYMD(select_final_end_time_start2)) {
										if (select_long_date <= formatDateOnlyYMD(select_final_end_time_end2)) {
											list.add(select_long_date);
										}
									}
								}
							}
						}
						// 判断后一个月
						if (endPollingTime > select_final_end_time_start3) {
							// Cutoff after the third window's start: both the third and second
							// windows show. endPollingTime is compared with its time of day, so
							// only a cutoff at exactly midnight of that start day reaches the
							// equality branch below, which shows the first and second windows.
							for (int i = 0; i < 6; i++) {
								for (int j = 0; j < 7; j++) {
									DPInfo dpInfo = dpInfos[i][j];
									Long date = dpInfo.getTimeInMillis();
									long select_long_date = this.formatDateOnlyYMD(date);
									// 开始时间xxxx截止时间
									if (select_long_date >= select_final_end_time_start3
											&& select_long_date <= select_final_end_time_end3) {
										list.add(select_long_date);
									}
									if (select_long_date >= select_final_end_time_start2
											&& select_long_date <= select_final_end_time_end2) {
										list.add(select_long_date);
									}
								}
							}
						} else if (endPollingTime == select_final_end_time_start3) {
							for (int i = 0; i < 6; i++) {
								for (int j = 0; j < 7; j++) {

									DPInfo dpInfo = dpInfos[i][j];
									Long date = dpInfo.getTimeInMillis();
									long select_long_date = this.formatDateOnlyYMD(date);
									// 开始时间xxxx截止时间
									if (select_long_date >= select_final_end_time_start
											&& select_long_date <= select_final_end_time_end) {
										list.add(select_long_date);
									}
									if (select_long_date >= select_final_end_time_start2
											&& select_long_date <= select_final_end_time_end2) {
										list.add(select_long_date);
									}
								}
							}
						}
						// Runs only when the cutoff is on or after the second window's start.
						if (temp_calendarList != null) {
							addDiffMonthEntity(year, month, startTime, endTime, endPollingTime, temp_calendarList, list,
									currentSelectDate, ms);
						}
					}
				} else {
					// Selected month after the cutoff month: only the window starting in month-1
					// and ending in month can still show, and only when the cutoff comes after its
					// start.
					long select_final_end_time_start = getYMOneDay(year, month - 1, startDay_month);
					long select_final_end_time_end = getYMOneDay(year, month, endDay_month);

					int select_final_endDay_start2 = this.getMaxDayByYearMonth(year, month);
					int select_final_endDay_end2 = this.getMaxDayByYearMonth(year, month + 1);
					long select_final_end_time_start2 = 0;
					if (select_final_endDay_start2 < startDay_month) {
						select_final_end_time_start2 = getYMOneDay(year, month - 1, select_final_endDay_start2);
					} else {
						select_final_end_time_start2 = getYMOneDay(year, month - 1, startDay_month);
					}
					long select_final_end_time_end2 = 0;
					if (select_final_endDay_end2 < endDay_month) {
						select_final_end_time_end2 = getYMOneDay(year, month, select_final_endDay_end2);
					} else {
						select_final_end_time_end2 = getYMOneDay(year, month, endDay_month);
					}
					int temp_end_month = this.getMonthOfYear(select_final_end_time_start2);
					int temp_select_final_end_day_start = this.getMaxDayByYearMonth(
							this.getMonthOfYear(select_final_end_time_start2), temp_end_month);
					int temp = temp_select_final_end_day_start - startDay_month;
					int temp_end_month_final = temp + endDay_month;

					List<Long> temp_datas = new ArrayList<Long>();
					// Strictly after, so a cutoff at exactly the window's start midnight shows
					// nothing.
					if (endPollingTime > select_final_end_time_start2) {
						for (int i = 0; i < 6; i++) {
							for (int j = 0; j < 7; j++) {
								DPInfo dpInfo = dpInfos[i][j];
								Long date = dpInfo.getTimeInMillis();

								long select_long_date = this.formatDateOnlyYMD(date);
								if (select_long_date >= select_final_end_time_start2
										&& select_long_date <= select_final_end_time_end2) {
									list.add(date);
								}
							}
						}
					}

					// Unlike the cutoff-month case, the helper runs here even when no cell was
					// added.
					if (temp_calendarList != null) {
						addDiffMonthEntity(year, month, startTime, endTime, endPollingTime, temp_calendarList, list,
								currentSelectDate, ms);
					}
				}
			}
		}

		return list;
	}

	/**
	 * 年循环 方法
	 */
	public List<Long> getYearUntilEnd(Date currentSelectDate, Long startTime, Long endTime, Long endPollingTime,
			DPInfo[][] dpInfos, List<Schedlues> temp_calendarList, Schedlues ms) {
		// Collects the grid cells covered by a yearly series whose first occurrence runs from
		// startTime to endTime and repeats every year up to the cutoff. isAllDate stays true in
		// this method and is passed through to addYearEntity.
		boolean isAllDate = true;// 是否从开始时间到结束时间
		List<Long> list = new ArrayList<Long>();

		String select_dateString = DateUtils.getDateString(currentSelectDate, "yyyy-MM-dd");
		int select_year = this.getYear(currentSelectDate.getTime());
		int select_month = this.getMonthOfYear(currentSelectDate.getTime());

		int startYear = getYear(startTime);
		int endYear = getYear(endTime);
		int endPollYear = getYear(endPollingTime);
		int startMonth = getMonthOfYear(startTime);
		int endMonth = getMonthOfYear(endTime);
		int endPollMonth = getMonthOfYear(endPollingTime);
		int startDay = getDayOfMonth(startTime);
		int endDay = getDayOfMonth(endTime);
		int endPollDay = getDayOfMonth(endPollingTime);

		long startMd = this.formatDateOnlyMD(startTime);// 开始 月-日
		long endMd = this.formatDateOnlyMD(endTime);// 结束
		long endPollMd = this.formatDateOnlyMD(endPollingTime);// 最后截止
		long startYMD = this.formatDateOnlyYMD(startTime);
		long endYMD = this.formatDateOnlyYMD(endTime);
		long endPollingYMD = this.formatDateOnlyYMD(endPollingTime);
		long endPollingYM = this.formatDateOnlyYM(endPollingTime);
		// Empty list while the selected month is before the series' first month.
		if (select_year >= startYear) {
			if (select_year == startYear) {
				if (select_month < startMonth) {
					return list;
				}
			}
			// Occurrence inside one calendar year: each cell is checked against that year's copy
			// of the occurrence.
			if (endYear - startYear == 0) {// 同一年
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 7; j++) {
						DPInfo dpInfo = dpInfos[i][j];
						Long date = dpInfo.getTimeInMillis();
						long dpInfo_date = this.formatDateOnlyMD(date);
						long selectYMD = this.formatDateOnlyYMD(date);
						int dpInfo_year = this.getYear(date);
						int dpInfo_month = this.getMonthOfYear(date);
						long selectYM = this.formatDateOnlyYM(date);
						int temp_currentMonth1 = startMonth + 1;
						int temp_currentMonth2 = endMonth + 1;
						// startMonth + 1 turns the zero-based month into the one-based form that
						// getMaxDayByYearMonth takes. A start day past the month's length is
						// pulled back, so a 29 February start becomes 28 February in a non-leap
						// year.
						int currentMaxDayOfMonth_start = this.getMaxDayByYearMonth(dpInfo_year, temp_currentMonth1);
						int currentMaxDayOfMonth_end = this.getMaxDayByYearMonth(dpInfo_year, temp_currentMonth2);
						long currentStartTime = 0;
						long currentEndTime = 0;
						if (currentMaxDayOfMonth_start < startDay) {
							currentStartTime = getYMOneDay(dpInfo_year, startMonth, currentMaxDayOfMonth_start);
						} else {
							currentStartTime = getYMOneDay(dpInfo_year, startMonth, startDay);
						}
						if (currentMaxDayOfMonth_end < endDay) {
							currentEndTime = getYMOneDay(dpInfo_year, endMonth, currentMaxDayOfMonth_end);
						} else {
							currentEndTime = getYMOneDay(dpInfo_year, endMonth, endDay);
						}

						if (formatDateOnlyYMD(date) >= formatDateOnlyYMD(startTime)) {
							// Years before the cutoff's year show their copy in full.
							if (dpInfo_year < endPollYear) {
								if (selectYMD >= currentStartTime && selectYMD <= currentEndTime) {
									list.add(date);
								}
							} else if (dpInfo_year == endPollYear) {
								// In the cutoff year, cells in months before the cutoff month
								// match on the range alone. From the cutoff month on, the cutoff
								// day must also be after this year's start day.
								if (dpInfo_month < endPollMonth) {
									if (selectYMD >= currentStartTime && selectYMD <= currentEndTime) {
										list.add(date);
									}
								} else if (dpInfo_month >= endPollMonth) {
									if (endPollingYMD > this.formatDateOnlyYMD(currentStartTime)) {
										if (selectYMD >= currentStartTime && selectYMD <= currentEndTime) {
											list.add(date);
										}
									}
								}
							}
						}
					}
				}
				// true tells addYearEntity that the occurrence ends in the year it starts.
				if (temp_calendarList != null) {
					addYearEntity(true, isAllDate, startTime, endTime, temp_calendarList, list, currentSelectDate, ms);
				}
			} else {// 跨年
				// Occurrence crossing New Year: each cell is checked against three copies,
				// starting in the cell's year minus one, in the cell's year and in the cell's year
				// plus one. Days past a month's end are pulled back.
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 7; j++) {
						DPInfo dpInfo = dpInfos[i][j];
						Long date = dpInfo.getTimeInMillis();
						int dpInfo_year = this.getYear(date);
						int dpInfo_month = this.getMonthOfYear(date);
						long selectYMD = this.formatDateOnlyYMD(date);
						if (formatDateOnlyYMD(date) >= formatDateOnlyYMD(startTime)) {
							// 上一年/*本年-1*/
							int tempCurrentM_start_mo = startMonth + 1;
							int tempCurrentM_end_mo = endMonth + 1;

							int lastMaxDayOfMonth_start = this.getMaxDayByYearMonth(dpInfo_year - 1, tempCurrentM_start_mo);// 天
							int lastMaxDayOf_end = this.getMaxDayByYearMonth(dpInfo_year, tempCurrentM_end_mo);

							long lastStartTtime = 0, lastEndTime = 0;
							if (lastMaxDayOfMonth_start < startDay) {
								lastStartTtime = this.getYMOneDay(dpInfo_year - 1, startMonth, lastMaxDayOfMonth_start);
							} else {
								lastStartTtime = this.getYMOneDay(dpInfo_year - 1, startMonth, startDay);
							}
							if (lastMaxDayOf_end < endDay) {
								lastEndTime = this.getYMOneDay(dpInfo_year, endMonth, lastMaxDayOf_end);
							} else {
								lastEndTime = this.getYMOneDay(dpInfo_year, endMonth, endDay);
							}

							// 本年+1
							int MaxDayOfMonth_start = this.getMaxDayByYearMonth(dpInfo_year, tempCurrentM_start_mo);// 天
							int MaxDayOf_end = this.getMaxDayByYearMonth(dpInfo_year + 1, tempCurrentM_end_mo);
							long CurrentStartTtime = 0, CurrentEndTime = 0;
							if (MaxDayOfMonth_start < startDay) {
								CurrentStartTtime = this.getYMOneDay(dpInfo_year, startMonth, MaxDayOfMonth_start);
							} else {
								CurrentStartTtime = this.getYMOneDay(dpInfo_year, startMonth, startDay);
							}
							if (MaxDayOf_end < endDay) {
								CurrentEndTime = this.getYMOneDay(dpInfo_year + 1, endMonth, MaxDayOf_end);
							} else {
								CurrentEndTime = this.getYMOneDay(dpInfo_year + 1, endMonth, endDay);
							}
							// 本年+2
							int nextMaxDayOfMonth_start = this.getMaxDayByYearMonth(dpInfo_year + 1,
									tempCurrentM_start_mo);// 天
							int nextMaxDayOf_end = this.getMaxDayByYearMonth(dpInfo_year + 2, tempCurrentM_end_mo);
							long nextStartTtime = 0, nextEndTime = 0;

							if (nextMaxDayOfMonth_start < startDay) {
								nextStartTtime = this.getYMOneDay(dpInfo_year + 1, startMonth, nextMaxDayOfMonth_start);
							} else {
								nextStartTtime = this.getYMOneDay(dpInfo_year + 1, startMonth, startDay);
							}
							if (nextMaxDayOf_end < endDay) {
								nextEndTime = this.getYMOneDay(dpInfo_year + 2, startMonth, nextMaxDayOf_end);
							} else {
								nextEndTime = this.getYMOneDay(dpInfo_year + 2, startMonth, endDay);
							}

							// Cell years before the cutoff's year: all three copies may match. The
							// copy from the year before counts only if it starts on or after the
							// series' first day.
							if (dpInfo_year < endPollYear) {
								if (lastStartTtime >= formatDateOnlyYMD(startTime)) {
									if (selectYMD >= lastStartTtime && selectYMD <= lastEndTime) {
										list.add(date);
									}
								}
								if (selectYMD >= CurrentStartTtime && selectYMD <= CurrentEndTime) {
									list.add(date);
								}
								if (selectYMD >= nextStartTtime && selectYMD <= nextEndTime) {
									list.add(date);
								}
							} else if (dpInfo_year == endPollYear) {
								// 上一年/*本年-1*/
								if (lastStartTtime >= formatDateOnlyYMD(startTime)) {
									if (selectYMD >= lastStartTtime && selectYMD <= lastEndTime) {
										list.add(date);
									}
								}
								// In the cutoff's year, a cutoff no later than the previous copy's
								// end keeps that copy. Otherwise this year's copy shows only if
								// the cutoff falls after its start and by its end.
								if (endPollingYMD <= lastEndTime) {
									if (selectYMD >= lastStartTtime && selectYMD <= lastEndTime) {
										list.add(date);
									}
								} else if (endPollingYMD > CurrentStartTtime) {
									if (endPollingYMD <= CurrentEndTime) {
										if (selectYMD >= CurrentStartTtime && selectYMD <= CurrentEndTime) {
											list.add(date);
										}
									}
								}
							} else {
								// Cell years after the cutoff's year: only the copy that began the
								// year before can still show, and only when the cutoff is after
								// its start.
								if (selectYMD >= lastStartTtime && selectYMD <= lastEndTime) {
									if (endPollingYMD > lastStartTtime) {
										list.add(date);
									}
								}
							}
						}
					}
				}
				// false makes addYearEntity put the copy's end in the following year.
				if (temp_calendarList != null) {
					addYearEntity(false, isAllDate, startTime, endTime, temp_calendarList, list, currentSelectDate, ms);
				}
			}
		}
		return list;
	}

	/**
	 * 年循环 方法
	 */
	public List<Long> getYearUntilEnd1(Date currentSelectDate, Long startTime, Long endTime, Long endPollingTime,
			DPInfo[][] dpInfos, List<Schedlues> temp_calendarList, Schedlues ms) {
		// Yearly variant that behaves like getYearUntilEnd for occurrences inside one year. For
		// occurrences crossing New Year, it branches on the selected date's year instead of each
		// cell's year, and it can clear isAllDate.
		boolean isAllDate = true;// 是否从开始时间到结束时间
		List<Long> list = new ArrayList<Long>();

		String select_dateString = DateUtils.getDateString(currentSelectDate, "yyyy-MM-dd");
		int select_year = this.getYear(currentSelectDate.getTime());
		int select_month = this.getMonthOfYear(currentSelectDate.getTime());

		int startYear = getYear(startTime);
		int endYear = getYear(endTime);
		int endPollYear = getYear(endPollingTime);
		int startMonth = getMonthOfYear(startTime);
		int endMonth = getMonthOfYear(endTime);
		int endPollMonth = getMonthOfYear(endPollingTime);
		int startDay = getDayOfMonth(startTime);
		int endDay = getDayOfMonth(endTime);
		int endPollDay = getDayOfMonth(endPollingTime);

		long startMd = this.formatDateOnlyMD(startTime);// 开始 月-日
		long endMd = this.formatDateOnlyMD(endTime);// 结束
		long endPollMd = this.formatDateOnlyMD(endPollingTime);// 最后截止
		long startYMD = this.formatDateOnlyYMD(startTime);
		long endYMD = this.formatDateOnlyYMD(endTime);
		long endPollingYMD = this.formatDateOnlyYMD(endPollingTime);
		long endPollingYM = this.formatDateOnlyYM(endPollingTime);
		if (select_year >= startYear) {
			if (select_year == startYear) {
				if (select_month < startMonth) {
					return list;
				}
			}
			if (endYear - startYear == 0) {// 同一年
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 7; j++) {
						DPInfo dpInfo = dpInfos[i][j];
						Long date = dpInfo.getTimeInMillis();
						long dpInfo_date = this.formatDateOnlyMD(date);
						long selectYMD = this.formatDateOnlyYMD(date);
						int dpInfo_year = this.getYear(date);
						int dpInfo_month = this.getMonthOfYear(date);
						long selectYM = this.formatDateOnlyYM(date);

						int temp_currentMonth1 = startMonth + 1;
						int temp_currentMonth2 = endMonth + 1;
						int currentMaxDayOfMonth_start = this.getMaxDayByYearMonth(dpInfo_year, temp_currentMonth1);
						int currentMaxDayOfMonth_end = this.getMaxDayByYearMonth(dpInfo_year, temp_currentMonth2);
						long currentStartTime = 0;
						long currentEndTime = 0;
						if (currentMaxDayOfMonth_start < startDay) {
							currentStartTime = getYMOneDay(dpInfo_year, startMonth, currentMaxDayOfMonth_start);
						} else {
							currentStartTime = getYMOneDay(dpInfo_year, startMonth, startDay);
						}
						if (currentMaxDayOfMonth_end < endDay) {
							currentEndTime = getYMOneDay(dpInfo_year, endMonth, currentMaxDayOfMonth_end);
						} else {
							currentEndTime = getYMOneDay(dpInfo_year, endMonth, endDay);
						}

						if (formatDateOnlyYMD(date) >= formatDateOnlyYMD(startTime)) {
							if (dpInfo_year < endPollYear) {
								if (selectYMD >= currentStartTime && selectYMD <= currentEndTime) {
									list.add(date);
								}
							} else if (dpInfo_year == endPollYear) {
								if (dpInfo_month < endPollMonth) {
									if (selectYMD >= currentStartTime && selectYMD <= currentEndTime) {
										list.add(date);
									}
								} else if (dpInfo_month >= endPollMonth) {
									if (endPollingYMD > this.formatDateOnlyYMD(currentStartTime)) {
										if (selectYMD >= currentStartTime && selectYMD <= currentEndTime) {
											list.add(date);
										}
									}
								}
							}
						}
					}
				}
				if (temp_calendarList != null) {
					addYearEntity(true, isAllDate, startTime, endTime, temp_calendarList, list, currentSelectDate, ms);
				}
			} else {// 跨年
				// Selected year before the cutoff's year: each cell is checked against the copy
				// starting in its own year and the copy starting the year before. The earlier copy
				// counts only if it starts on or after the series' first day.
				if (select_year < endPollYear) {
					for (int i = 0; i < 6; i++) {
						for (int j = 0; j < 7; j++) {
							DPInfo dpInfo = dpInfos[i][j];
							Long date = dpInfo.getTimeInMillis();
							long dpInfo_date = this.formatDateOnlyMD(date);
							long selectYMD = this.formatDateOnlyYMD(date);
							int dpInfo_year = this.getYear(date);
							// 本年
							int currentMaxDayOfMonth_start = this.getMaxDayByYearMonth(dpInfo_year, startMonth + 1);// 天
							int currentMaxDayOfMonth_end = this.getMaxDayByYearMonth(dpInfo_year + 1, endMonth + 1);
							long currentStartTime = 0, currentEndTime = 0;

							if (currentMaxDayOfMonth_start < startDay) {
								currentStartTime = this.getYMOneDay(dpInfo_year, startMonth,
										currentMaxDayOfMonth_start);
							} else {
								currentStartTime = this.getYMOneDay(dpInfo_year, startMonth, startDay);
							}
							if (currentMaxDayOfMonth_end < endDay) {
								currentEndTime = this.getYMOneDay(dpInfo_year + 1, endMonth, currentMaxDayOfMonth_end);
							} else {
								currentEndTime = this.getYMOneDay(dpInfo_year + 1, endMonth, endDay);
							}
							// 本年-1
							int lastMaxDayOfMonth_start = this.getMaxDayByYearMonth(dpInfo_year - 1, startMonth + 1);// 天
							int lastMaxDayOfMonth_end = this.getMaxDayByYearMonth(dpInfo_year, endMonth + 1);

							long lastStartTime = 0, lastEndTime = 0;
							if (lastMaxDayOfMonth_start < startDay) {
								lastStartTime = this.getYMOneDay(dpInfo_year - 1, startMonth, lastMaxDayOfMonth_start);
							} else {
								lastStartTime = this.getYMOneDay(dpInfo_year - 1, startMonth, startDay);
							}

							if (lastMaxDayOfMonth_end < endDay) {
								lastEndTime = this.getYMOneDay(dpInfo_year, endMonth, lastMaxDayOfMonth_end);
							} else {
								lastEndTime = this.getYMOneDay(dpInfo_year, endMonth, endDay);
							}

							if (formatDateOnlyYMD(date) >= formatDateOnlyYMD(startTime)) {
								if (lastStartTime >= startYMD) {
									if (selectYMD >= lastStartTime && selectYMD <= lastEndTime) {
										list.add(date);
									}
								}
								if (selectYMD >= currentStartTime && selectYMD <= currentEndTime) {
									list.add(date);
								}
							}
						}
					}

				} else if (select_year == endPollYear) {
					// 本年-1
					long lastStartTime = this.getYMOneDay(select_year - 1, startMonth, startDay);
					// Selected year equals the cutoff's year. These copy bounds are not clamped to
					// month length, so the lenient Calendar in getYMOneDay rolls an overlong day
					// into the next month.
					long lastEndTime = this.getYMOneDay(select_year, endMonth, endDay);

					// When the series also began this year, only the first occurrence itself can
					// show.
					if (select_year == startYear) {
						for (int i = 0; i < 6; i++) {
							for (int j = 0; j < 7; j++) {
								DPInfo dpInfo = dpInfos[i][j];
								Long date = dpInfo.getTimeInMillis();
								if (formatDateOnlyYMD(date) >= formatDateOnlyYMD(startTime)
										&& formatDateOnlyYMD(date) <= formatDateOnlyYMD(endTime)) {
									list.add(date);
								}
							}
						}
					} else if (select_year > startYear) {
						// 本年
						long currentStartTime = this.getYMOneDay(select_year, startMonth, startDay);
						// This year's copy, ending in the next year.
						long currentEndTime = this.getYMOneDay(select_year + 1, endMonth, endDay);

						// The cutoff precedes this year's copy, so only last year's copy shows.
						if (endPollingYMD < currentStartTime) {// 截止时间小于开始时间
							for (int i = 0; i < 6; i++) {
								for (int j = 0; j < 7; j++) {
									DPInfo dpInfo = dpInfos[i][j];
									Long date = dpInfo.getTimeInMillis();
									if (formatDateOnlyYMD(date) >= lastStartTime
											&& formatDateOnlyYMD(date) <= lastEndTime) {
										list.add(date);
									}
								}
							}
						} else if (endPollingYMD >= currentStartTime) {// 截止时间大于等于开始时间
							// Cutoff on or after this year's start: both copies show, and
							// isAllDate drops to false once any cell belongs to last year's copy.
							for (int i = 0; i < 6; i++) {
								for (int j = 0; j < 7; j++) {
									DPInfo dpInfo = dpInfos[i][j];
									Long date = dpInfo.getTimeInMillis();
									if (formatDateOnlyYMD(date) >= currentStartTime
											&& formatDateOnlyYMD(date) <= currentEndTime) {
										list.add(date);
									}
									// 小于本年的开始时间的日历上不点间“所有日期”的标识(*)
									if (formatDateOnlyYMD(date) >= lastStartTime
											&& formatDateOnlyYMD(date) <= lastEndTime) {
										list.add(date);
										isAllDate = false;
									}
								}
							}
						}
					}
				} else {
					long lastStartTime = this.getYMOneDay(select_year - 1, startMonth, startDay);
					long lastEndTime = this.getYMOneDay(select_year, endMonth, endDay);
					for (int i = 0; i < 6; i++) {
						for (int j = 0; j < 7; j++) {
							DPInfo dpInfo = dpInfos[i][j];
							Long date = dpInfo.getTimeInMillis();
							// Only the occurrence carried over from last year can show, and only if
							// it started by the cutoff.
							if (formatDateOnlyYMD(date) >= lastStartTime && formatDateOnlyYMD(date) <= lastEndTime
									&& endPollingYMD >= lastStartTime) {
								list.add(date);
							}
						}
					}
				}
				// Passes isAllDate as it stands after the scan above.
				if (temp_calendarList != null) {
					addYearEntity(false, isAllDate, startTime, endTime, temp_calendarList, list, currentSelectDate, ms);
				}
			}
		}
		return list;
	}

	/**
	 * Adds the passed Schedlues to temp_calendarList for each listed day equal to the selected
	 * day: timeType 0 on a start weekday, 1 on an end weekday and 2 otherwise. mlist is
	 * deduplicated and sorted first, so k == size - 1 marks the latest listed day.
	 */
	private void addWeekEntity(Long startTime, Long endTime, List<Schedlues> temp_calendarList, List<Long> mlist,
			Date currentSelectDate, Schedlues ms) {

		List<Long> newList = new ArrayList<Long>(new HashSet<Long>(mlist));
		Collections.sort(newList);
		int start_dayOfWeek = this.getDayOfWeek(startTime);
		int end_dayOfWeek = this.getDayOfWeek(endTime);

		long select = this.formatDateOnlyYMD(currentSelectDate.getTime());
		long startYMD = formatDateOnlyYMD(startTime);
		long endYMD = formatDateOnlyYMD(endTime);
		if (temp_calendarList != null) {
			if (newList.size() > 0) {
				for (int k = 0; k < newList.size(); k++) {
					if (select == formatDateOnlyYMD(newList.get(k))) {
						// Weekday differences lie between -6 and 6, so modulo 7 is zero only for
						// the same weekday. The start test runs first, so a day that is both start
						// and end weekday gets 0.
						if ((getDayOfWeek(newList.get(k)) - start_dayOfWeek) % 7 == 0) {
							ms.setTimeType(0);
							// One week before the selected day, 604,800,000 ms, which still fits
							// in an int.
							long temp = select - 7 * 24 * 60 * 60 * 1000;
							long startTime1 = formatDateOnlyYMD(startTime);
							if (temp >= startTime1) {
								// With start and end on the same weekday but different dates, each
								// occurrence ends on the day the next one starts. If an earlier
								// occurrence exists, the selected day also closes it.
								if (start_dayOfWeek == end_dayOfWeek) {
									if (startYMD != endYMD) {
										// A clone with timeType 1 marks that close while the
										// original keeps 0; the list holds references, so two
										// entries with different timeTypes need two objects. On
										// the latest listed day the original switches to 1 instead
										// and no clone is made; a failed clone only prints its
										// stack trace.
										if (k != newList.size() - 1) {
											try {
												Schedlues temp_your = (Schedlues) ms.clone();
												temp_your.setTimeType(1);
												temp_calendarList.add(temp_your);
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											ms.setTimeType(1);
										}
									}
								}
							}
						} else {
							if ((getDayOfWeek(newList.get(k)) - end_dayOfWeek) % 7 == 0) {
								ms.setTimeType(1);
							} else {
								ms.setTimeType(2);
							}
						}
						temp_calendarList.add(ms);
					}
				}
			}
		}
	}

	/***
	 * 跨月属于同月
	 */
	private void addDiffMonthEntity1(int select_year, int month, long start, long end, long endpolling,
			List<Schedlues> temp_calendarList, List<Long> mlist, Date currentSelectDate, Schedlues ms) {

		// Chooses which monthly window holds the selected day and hands it to diffMonthAddEntity.
		// It rebuilds the four clamped windows of getMonthUntilEnd's before-cutoff case, starting
		// in month-2, month-1, month and month+1. It acts only on listed days equal to the
		// selected day, after a HashSet drops repeats left by a cell that sat in two windows.
		List<Long> newList = new ArrayList<Long>(new HashSet<Long>(mlist));
		int startDayOfMonth = this.getDayOfMonth(start);
		int endDayOfMonth = this.getDayOfMonth(end);
		int temp_select_year = getYear(currentSelectDate.getTime());
		int temp_select_month = getMonthOfYear(currentSelectDate.getTime());
		int before_select_final_end_day_start = this.getMaxDayByYearMonth(select_year, month - 1);
		int before_select_final_end_day_end = this.getMaxDayByYearMonth(select_year, month);
		long before_select_final_end_time_start = 0;
		if (before_select_final_end_day_start < startDayOfMonth) {
			before_select_final_end_time_start = getYMOneDay(select_year, month - 2, before_select_final_end_day_start);
		} else {
			before_select_final_end_time_start = getYMOneDay(select_year, month - 2, startDayOfMonth);
		}
		long before_select_final_end_time_end = 0;
		if (before_select_final_end_day_end < endDayOfMonth) {
			before_select_final_end_time_end = getYMOneDay(select_year, month - 1, before_select_final_end_day_end);
		} else {
			before_select_final_end_time_end = getYMOneDay(select_year, month - 1, endDayOfMonth);
		}
		long lastSelect_final_time = getYMOneDay(select_year, month, endDayOfMonth);
		int select_final_end_day_start = this.getMaxDayByYearMonth(select_year, month);
		int select_final_end_day_end = this.getMaxDayByYearMonth(select_year, month + 1);
		long select_final_end_time_start = 0;
		if (select_final_end_day_start < startDayOfMonth) {
			select_final_end_time_start = getYMOneDay(select_year, month - 1, select_final_end_day_start);
		} else {
			select_final_end_time_start = getYMOneDay(select_year, month - 1, startDayOfMonth);
		}
		long select_final_end_time_end = 0;
		if (select_final_end_day_end < endDayOfMonth) {
			select_final_end_time_end = getYMOneDay(select_year, month, select_final_end_day_end);
		} else {
			select_final_end_time_end = getYMOneDay(select_year, month, endDayOfMonth);
		}

		long _lastSelect_final_time = getYMOneDay(select_year, month + 1, endDayOfMonth);
		int select_final_end_day_start2 = this.getMaxDayByYearMonth(select_year, month + 1);
		int select_final_end_day_end2 = this.getMaxDayByYearMonth(select_year, month + 2);
		long select_final_end_time_start2 = 0;
		if (select_final_end_day_start2 < startDayOfMonth) {
			select_final_end_time_start2 = getYMOneDay(select_year, month, select_final_end_day_start2);
		} else {
			select_final_end_time_start2 = getYMOneDay(select_year, month, startDayOfMonth);
		}
		long select_final_end_time_end2 = 0;
		if (select_final_end_day_end2 < endDayOfMonth) {
			select_final_end_time_end2 = getYMOneDay(select_year, month + 1, select_final_end_day_end2);
		} else {
			select_final_end_time_end2 = getYMOneDay(select_year, month + 1, endDayOfMonth);
		}

		long _lastSelect_final_time3 = getYMOneDay(select_year, month + 2, endDayOfMonth);
		int select_final_end_day_start3 = this.getMaxDayByYearMonth(select_year, month + 2);
		int select_final_end_day_end3 = this.getMaxDayByYearMonth(select_year, month + 3);
		long select_final_end_time_start3 = 0;
		if (select_final_end_day_start3 < startDayOfMonth) {
			select_final_end_time_start3 = getYMOneDay(select_year, month + 1, select_final_end_day_start3);
		} else {
			select_final_end_time_start3 = getYMOneDay(select_year, month + 1, startDayOfMonth);
		}
		long select_final_end_time_end3 = 0;
		if (select_final_end_day_end3 < endDayOfMonth) {
			select_final_end_time_end3 = getYMOneDay(select_year, month + 2, select_final_end_day_end3);
		} else {
			select_final_end_time_end3 = getYMOneDay(select_year, month + 2, endDayOfMonth);
		}
		long selectTime = this.formatDateOnlyYMD(currentSelectDate.getTime());
		if (temp_calendarList != null) {
			if (newList.size() > 0) {
				for (int k = 0; k < newList.size(); k++) {
					if (formatDateOnlyYMD(currentSelectDate.getTime()) == formatDateOnlyYMD(newList.get(k))) {
						formatDateOnlyYMD(start);
						// If the window starting in month-1 begins on or after the series' first
						// day, windows are tried from the latest back: month+1, month, month-1,
						// then month-2 if that one also begins on or after the first day. The
						// first window containing the selected day is used.
						if (select_final_end_time_start >= this.formatDateOnlyYMD(start)) {
							if (selectTime >= select_final_end_time_start3
									&& selectTime <= select_final_end_time_end3) {
								this.diffMonthAddEntity(start, end, select_final_end_time_start3,
										select_final_end_time_end3, selectTime, endpolling, ms, temp_calendarList);
							} else if (selectTime >= select_final_end_time_start2
									&& selectTime <= select_final_end_time_end2) {
								this.diffMonthAddEntity(start, end, select_final_end_time_start2,
										select_final_end_time_end2, selectTime, endpolling, ms, temp_calendarList);
							} else if (selectTime >= select_final_end_time_start
									&& selectTime <= select_final_end_time_end) {
								this.diffMonthAddEntity(start, end, select_final_end_time_start,
										select_final_end_time_end, selectTime, endpolling, ms, temp_calendarList);
							} else if (selectTime >= before_select_final_end_time_start
									&& selectTime <= before_select_final_end_time_end) {
								if (before_select_final_end_time_start >= this.formatDateOnlyYMD(start)) {
									this.diffMonthAddEntity(start, end, before_select_final_end_time_start,
											before_select_final_end_time_end, selectTime, endpolling, ms,
											temp_calendarList);
								}
							}
						} else if (select_final_end_time_start2 >= this.formatDateOnlyYMD(start)) {
							// Otherwise the series starts later, so only the windows starting in
							// month and month+1 are tried, and only when the one starting in month
							// begins on or after the first day.
							if (selectTime >= select_final_end_time_start3
									&& selectTime <= select_final_end_time_end3) {
								this.diffMonthAddEntity(start, end, select_final_end_time_start3,
										select_final_end_time_end3, selectTime, endpolling, ms, temp_calendarList);
							} else if (selectTime >= select_final_end_time_start2
									&& selectTime <= select_final_end_time_end2) {
								this.diffMonthAddEntity(start, end, select_final_end_time_start2,
										select_final_end_time_end2, selectTime, endpolling, ms, temp_calendarList);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same choice as addDiffMonthEntity1, used for the cutoff month and later, over three windows
	 * starting in month-1, month and month+1. Start days are clamped, but end days use endTime's
	 * day as is, so getYMOneDay rolls day 31 of a 30-day month into the next month's first day.
	 */
	private void addDiffMonthEntity(int select_year, int month, long start, long end, long endpolling,
			List<Schedlues> temp_calendarList, List<Long> mlist, Date currentSelectDate, Schedlues ms) {

		List<Long> newList = new ArrayList<Long>(new HashSet<Long>(mlist));
		int startDayOfMonth = this.getDayOfMonth(start);
		int endDayOfMonth = this.getDayOfMonth(end);
		int temp_select_year = getYear(currentSelectDate.getTime());
		int temp_select_month = getMonthOfYear(currentSelectDate.getTime());

		long lastSelect_final_time = getYMOneDay(select_year, month, endDayOfMonth);
		int select_final_end_day_start = this.getMaxDayByYearMonth(select_year, month);
		long select_final_end_time_start = 0;
		if (select_final_end_day_start < startDayOfMonth) {
			select_final_end_time_start = getYMOneDay(select_year, month - 1, select_final_end_day_start);
		} else {
			select_final_end_time_start = getYMOneDay(select_year, month - 1, startDayOfMonth);
		}

		long lastSelect_final_time2 = getYMOneDay(select_year, month + 1, endDayOfMonth);
		int select_final_end_day_start2 = this.getMaxDayByYearMonth(select_year, month + 1);
		long select_final_end_time_start2 = 0;
		if (select_final_end_day_start2 < startDayOfMonth) {
			select_final_end_time_start2 = getYMOneDay(select_year, month, select_final_end_day_start2);
		} else {
			select_final_end_time_start2 = getYMOneDay(select_year, month, startDayOfMonth);
		}

		long lastSelect_final_time3 = getYMOneDay(select_year, month + 2, endDayOfMonth);
		int select_final_end_day_start3 = this.getMaxDayByYearMonth(select_year, month + 2);
		long select_final_end_time_start3 = 0;
		if (select_final_end_day_start3 < startDayOfMonth) {
			select_final_end_time_start3 = getYMOneDay(select_year, month + 1, select_final_end_day_start3);
		} else {
			select_final_end_time_start3 = getYMOneDay(select_year, month + 1, startDayOfMonth);
		}

		long selectTime = this.formatDateOnlyYMD(currentSelectDate.getTime());
		if (temp_calendarList != null) {
			if (newList.size() > 0) {
				for (int k = 0; k < newList.size(); k++) {
					if (formatDateOnlyYMD(currentSelectDate.getTime()) == formatDateOnlyYMD(newList.get(k))) {
						formatDateOnlyYMD(start);
						// Latest window first; the window starting in month-1 is tried only when
						// it begins on or after the series' first day.
						if (select_final_end_time_start >= this.formatDateOnlyYMD(start)) {
							if (selectTime >= select_final_end_time_start3 && selectTime <= lastSelect_final_time3) {
								this.diffMonthAddEntity(start, end, select_final_end_time_start3, lastSelect_final_time3,
										selectTime, endpolling, ms, temp_calendarList);
							} else if (selectTime >= select_final_end_time_start2
									&& selectTime <= lastSelect_final_time2) {
								this.diffMonthAddEntity(start, end, select_final_end_time_start2, lastSelect_final_time2,
										selectTime, endpolling, ms, temp_calendarList);
							} else if (selectTime >= select_final_end_time_start && selectTime <= lastSelect_final_time) {
								this.diffMonthAddEntity(start, end, select_final_end_time_start, lastSelect_final_time,
										selectTime, endpolling, ms, temp_calendarList);
							}
						} else if (select_final_end_time_start2 >= this.formatDateOnlyYMD(start)) {
							if (selectTime >= select_final_end_time_start3 && selectTime <= lastSelect_final_time3) {
								this.diffMonthAddEntity(start, end, select_final_end_time_start3, lastSelect_final_time3,
										selectTime, endpolling, ms, temp_calendarList);
							} else if (selectTime >= select_final_end_time_start2
									&& selectTime <= lastSelect_final_time2) {
								this.diffMonthAddEntity(start, end, select_final_end_time_start2, lastSelect_final_time2,
										selectTime, endpolling, ms, temp_calendarList);
							}
						}
					}
				}
			}
		}
	}

	/*** 最后截止时间重合到开始和截止时间 */
	private void diffMonthAddEntity(long oldfirstTime, long oldLastTime, long startTime, long endTime, long selectTime,
			long endPollingTime, Schedlues ms, List<Schedlues> temp_calendarList) {
		// startTime and endTime bound the chosen window, and the days of month of oldfirstTime and
		// oldLastTime set the shape of every occurrence. Two occurrences are checked: the one
		// starting the month before the window's start month, and the window itself. A window of
		// 25 April to 5 May gives a previous occurrence of 25 March to 5 April.
		int temp_select_year = getYear(startTime);
		int temp_select_month = getMonthOfYear(startTime);
		int startDayOfMonth = this.getDayOfMonth(oldfirstTime);
		int endDayOfMonth = this.getDayOfMonth(oldLastTime);
		long lastSelect_final_time_start = getYMOneDay(temp_select_year, temp_select_month - 1, startDayOfMonth); // 上个月开始
		long lastSelect_final_time = getYMOneDay(temp_select_year, temp_select_month, endDayOfMonth);
		int lastSelect_final_end_day_start = this.getMaxDayByYearMonth(temp_select_year, temp_select_month);
		int lastSelect_final_end_day_end = this.getMaxDayByYearMonth(temp_select_year, temp_select_month + 1);
		long lastSelect_final_end_time_start = 0;
		if (lastSelect_final_end_day_start < startDayOfMonth) {
			lastSelect_final_end_time_start = getYMOneDay(temp_select_year, temp_select_month - 1,
					lastSelect_final_end_day_start);
		} else {
			lastSelect_final_end_time_start = getYMOneDay(temp_select_year, temp_select_month - 1, startDayOfMonth);
		}

		long lastSelect_final_end_time_end = 0;
		if (lastSelect_final_end_day_end < endDayOfMonth) {
			lastSelect_final_end_time_end = getYMOneDay(temp_select_year, temp_select_month,
					lastSelect_final_end_day_end);
		} else {
			lastSelect_final_end_time_end = getYMOneDay(temp_select_year, temp_select_month, endDayOfMonth);
		}

		// 本月的结束时间及结束日
		long lastSelect_final_time_now_start = getYMOneDay(temp_select_year, temp_select_month, startDayOfMonth);
		long lastSelect_final_time_now_end = getYMOneDay(temp_select_year, temp_select_month + 1, endDayOfMonth);

		int lastSelect_final_now_end_day_start = this.getMaxDayByYearMonth(temp_select_year, temp_select_month + 1);
		int lastSelect_final_now_end_day_end = this.getMaxDayByYearMonth(temp_select_year, temp_select_month + 2);
		long lastSelect_final_now_end_time_start = 0;
		long lastSelect_final_now_end_time_end = 0;
		if (lastSelect_final_now_end_day_start < startDayOfMonth) {
			lastSelect_final_now_end_time_start = getYMOneDay(temp_select_year, temp_select_month,
					lastSelect_final_now_end_day_start);
		} else {
			lastSelect_final_now_end_time_start = getYMOneDay(temp_select_year, temp_select_month, startDayOfMonth);
		}

		if (lastSelect_final_now_end_day_end < endDayOfMonth) {
			lastSelect_final_now_end_time_end = getYMOneDay(temp_select_year, temp_select_month + 1,
					lastSelect_final_now_end_day_end);
		} else {
			lastSelect_final_now_end_time_end = getYMOneDay(temp_select_year, temp_select_month + 1, endDayOfMonth);
		}

		long endPoll_time = this.formatDateOnlyYMD(endPollingTime);
		long t_startTime = formatDateOnlyYMD(oldfirstTime);
		// 上个月的周期
		if (lastSelect_final_end_time_start >= t_startTime) {
			if (selectTime > lastSelect_final_end_time_start && selectTime <= lastSelect_final_end_time_end) {
				if (selectTime < lastSelect_final_end_time_end) {// 未超过
					try {
						// A clone, because the passed Schedlues may be added again below with its
						// own timeType, and the list holds references.
						Schedlues temp_your = (Schedlues) ms.clone();
						temp_your.setTimeType(2);
						temp_calendarList.add(temp_your);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (selectTime == lastSelect_final_end_time_end) {
					try {
						Schedlues temp_your = (Schedlues) ms.clone();
						temp_your.setTimeType(1);
						temp_calendarList.add(temp_your);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// 当月
		if (selectTime >= startTime && selectTime <= endTime) {
			if (endPoll_time > startTime) {// 最后截止时间大于开始时间
				if (selectTime == startTime) {// 开始时间
					ms.setTimeType(0);
					temp_calendarList.add(ms);
				} else if (selectTime == endTime) {
					ms.setTimeType(1);
					temp_calendarList.add(ms);
				} else if (selectTime > startTime && selectTime < endTime) {
					ms.setTimeType(2);
					temp_calendarList.add(ms);
				}
			}
		}
	}

	/**
	 * Checks three unclamped monthly windows around the selected day's month: starting the month
	 * before, that month and the month after, each ending a month later. For each window
	 * containing selectTime, it adds a clone with timeType 0 at the start, 1 at the end and 2
	 * between. Every entry is a clone, so the passed Schedlues keeps its timeType.
	 */
	private void testEqualEndMonthEntity(long startTime1, long endTime1, long selectTime, Schedlues ms,
			List<Schedlues> temp_calendarList) {
		int temp_select_year = getYear(selectTime);
		int temp_select_month = getMonthOfYear(selectTime);
		int startDayOfMonth = this.getDayOfMonth(startTime1);
		int endDayOfMonth = this.getDayOfMonth(endTime1);
		long lastSelect_final_time_start = getYMOneDay(temp_select_year, temp_select_month - 1, startDayOfMonth); // 上个月开始
		long lastSelect_final_time = getYMOneDay(temp_select_year, temp_select_month, endDayOfMonth);
		long lastSelect_final_time_now_start = getYMOneDay(temp_select_year, temp_select_month, startDayOfMonth);
		long lastSelect_final_time_now_end = getYMOneDay(temp_select_year, temp_select_month + 1, endDayOfMonth);
		long current_select_final_end_time_start = getYMOneDay(temp_select_year, temp_select_month + 1, startDayOfMonth);
		long current_select_final_end_time_end = getYMOneDay(temp_select_year, temp_select_month + 2, endDayOfMonth);

		// 上月
		if (selectTime >= lastSelect_final_time_start && selectTime <= lastSelect_final_time) {
			if (selectTime == lastSelect_final_time_start) {
				try {
					Schedlues temp_your = (Schedlues) ms.clone();
					temp_your.setTimeType(0);
					temp_calendarList.add(temp_your);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (selectTime == lastSelect_final_time) {
				try {
					Schedlues temp_your = (Schedlues) ms.clone();
					temp_your.setTimeType(1);
					temp_calendarList.add(temp_your);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (selectTime > lastSelect_final_time_start && selectTime < lastSelect_final_time) {
				try {
					Schedlues temp_your = (Schedlues) ms.clone();
					temp_your.setTimeType(2);
					temp_calendarList.add(temp_your);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// 当月
		if (selectTime >= lastSelect_final_time_now_start && selectTime <= lastSelect_final_time_now_end) {
			if (selectTime == lastSelect_final_time_now_start) {
				try {
					Schedlues temp_your = (Schedlues) ms.clone();
					temp_your.setTimeType(0);
					temp_calendarList.add(temp_your);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (selectTime == lastSelect_final_time_now_end) {
				try {
					Schedlues temp_your = (Schedlues) ms.clone();
					temp_your.setTimeType(1);
					temp_calendarList.add(temp_your);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (selectTime > lastSelect_final_time_now_start && selectTime < lastSelect_final_time_now_end) {
				try {
					Schedlues temp_your = (Schedlues) ms.clone();
					temp_your.setTimeType(2);
					temp_calendarList.add(temp_your);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// 下个月
		if (selectTime >= current_select_final_end_time_start && selectTime <= current_select_final_end_time_end) {
			if (selectTime == current_select_final_end_time_start) {
				try {
					Schedlues temp_your = (Schedlues) ms.clone();
					temp_your.setTimeType(0);
					temp_calendarList.add(temp_your);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (selectTime == current_select_final_end_time_end) {
				try {
					Schedlues temp_your = (Schedlues) ms.clone();
					temp_your.setTimeType(1);
					temp_calendarList.add(temp_your);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (selectTime > current_select_final_end_time_start && selectTime < current_select_final_end_time_end) {
				try {
					Schedlues temp_your = (Schedlues) ms.clone();
					temp_your.setTimeType(2);
					temp_calendarList.add(temp_your);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * For a monthly series that ends in the month it starts, the occurrence in the selected date's
	 * month runs from startTime's day to endTime's day, pulled back to the month's last day when
	 * the month is shorter. For each mlist entry equal to the selected day, the passed Schedlues
	 * is added with 0 on the start day, 1 on the end day and 2 between.
	 */
	private void addSameMonthEntity(long startTime, long endTime, List<Schedlues> temp_calendarList, List<Long> mlist,
			Date currentSelectDate, Schedlues ms) {

		int dayOfMonth = this.getDayOfMonth(startTime);
		int endDayOfMonth = this.getDayOfMonth(endTime);
		int select_year = getYear(currentSelectDate.getTime());
		int select_month = getMonthOfYear(currentSelectDate.getTime());
		long nowStartTime = getYMOneDay(select_year, select_month, dayOfMonth);
		long nowEndTime = getYMOneDay(select_year, select_month, endDayOfMonth);
		long selectTime = this.formatDateOnlyYMD(currentSelectDate.getTime());
		int select_final_end_day = this.getMaxDayByYearMonth(select_year, select_month + 1);

		if (temp_calendarList != null) {
			if (mlist.size() > 0) {
				for (int k = 0; k < mlist.size(); k++) {
					if (formatDateOnlyYMD(currentSelectDate.getTime()) == formatDateOnlyYMD(mlist.get(k))) {

						// The clamp overwrites endDayOfMonth, so after the first matching entry
						// this test is false and the clamped end stays.
						if (select_final_end_day < endDayOfMonth) {
							endDayOfMonth = select_final_end_day;
							nowEndTime = getYMOneDay(select_year, select_month, endDayOfMonth);
						}
						if (selectTime >= nowStartTime && selectTime <= nowEndTime) {
							// A one-day occurrence, with start and end on the same day, gets 0
							// because the start test runs first.
							if (selectTime == nowStartTime) {
								ms.setTimeType(0);
							} else {
								if (selectTime == nowEndTime) {
									ms.setTimeType(1);
								} else {
									ms.setTimeType(2);
								}
							}
							temp_calendarList.add(ms);
						}
					}
				}
			}
		}
	}

	/***
	 * @param start 开始
	 * @param end 结束
	 * @param ms 每天看详解 发送的实体
	 */
	private void addYearEntity(boolean isSameYear, boolean isAllDate, long start, long end, List<Schedlues> temp_calendarList,
			List<Long> lists, Date currentSelectDate, Schedlues ms) {
		// Adds entries for the selected day of a yearly series, using the days list from
		// getYearUntilEnd or getYearUntilEnd1. isSameYear says whether each copy ends in the year
		// it starts or in the next. The list is deduplicated and sorted ascending, so the last
		// index is the latest listed day.
		List<Long> newList = new ArrayList<Long>(new HashSet<Long>(lists));
		Collections.sort(newList, new Comparator<Long>() {
			@Override
			public int compare(Long o1, Long o2) {
				return o1.compareTo(o2);
			}
		});
		long old_startMonth_Day = this.formatDateOnlyMD(start);
		long old_endMonth_Day = this.formatDateOnlyMD(end);
		int startMonth = getMonthOfYear(start);// 开始是几月
		int endMonth = this.getMonthOfYear(end);// 结束是几月
		int startDay = getDayOfMonth(start);// 开始时间某一日
		int endDay = getDayOfMonth(end);// 结束 某一日
		long startYMD = formatDateOnlyYMD(start);// 开始时间 截止到某一日
		long endYMD = formatDateOnlyYMD(end);// 结束时间 截止到某一日
		long selectYMD = formatDateOnlyYMD(currentSelectDate.getTime());// 选择的当前时间
																		// 截止到某一天
		if (temp_calendarList != null) {
			if (newList.size() > 0) {
				for (int k = 0; k < newList.size(); k++) {
					long currentMonth_Day = this.formatDateOnlyMD(newList.get(k));
					if (selectYMD == formatDateOnlyYMD(newList.get(k))) {
						int select_year = getYear(newList.get(k));
						// This year's copy: it starts in the entry's year and ends in that year or
						// the next, as isSameYear says, with days past a month's end pulled back.
						int currentMaxDayOfMonth_start = this.getMaxDayByYearMonth(select_year, startMonth + 1);
						int currentMaxDayOfMonth_end = this.getMaxDayByYearMonth(select_year + 1, endMonth + 1);
						long currentStartTime = 0, currentEndTime = 0;
						if (currentMaxDayOfMonth_start < startDay) {
							currentStartTime = getYMOneDay(select_year, startMonth, currentMaxDayOfMonth_start);
						} else {
							currentStartTime = getYMOneDay(select_year, startMonth, startDay);
						}
						if (currentMaxDayOfMonth_end < endDay) {
							if (isSameYear) {
								currentEndTime = getYMOneDay(select_year, endMonth, currentMaxDayOfMonth_end);
							} else {
								currentEndTime = getYMOneDay(select_year + 1, endMonth, currentMaxDayOfMonth_end);
							}
						} else {
							if (isSameYear) {
								currentEndTime = getYMOneDay(select_year, endMonth, endDay);
							} else {
								currentEndTime = getYMOneDay(select_year + 1, endMonth, endDay);
							}
						}
						// The copy that started a year earlier, which can still cover the selected
						// day when the occurrence crosses New Year.
						int lastMaxDayOfMonth_start = this.getMaxDayByYearMonth(select_year - 1, startMonth + 1);
						int lastMaxDayOfMonth_end = this.getMaxDayByYearMonth(select_year, endMonth + 1);
						long lastStartTime = 0, lastEndTime = 0;
						if (lastMaxDayOfMonth_start < startDay) {
							lastStartTime = getYMOneDay(select_year - 1, startMonth, lastMaxDayOfMonth_start);
						} else {
							lastStartTime = getYMOneDay(select_year - 1, startMonth, startDay);
						}
						if (lastMaxDayOfMonth_end < endDay) {
							if (isSameYear) {
								lastEndTime = getYMOneDay(select_year - 1, endMonth, lastMaxDayOfMonth_end);
							} else {
								lastEndTime = getYMOneDay(select_year, endMonth, lastMaxDayOfMonth_end);
							}
						} else {
							if (isSameYear) {
								lastEndTime = getYMOneDay(select_year - 1, endMonth, endDay);
							} else {
								lastEndTime = getYMOneDay(select_year, endMonth, endDay);
							}
						}

						// 后一年/*本年+1*/：
						int nextMaxDayOfMonth_start = this.getMaxDayByYearMonth(select_year, startMonth + 1);
						int nextMaxDayOfMonth_end = this.getMaxDayByYearMonth(select_year + 1, endMonth + 1);
						long nextStartTtime = 0, nextEndTime = 0;

						if (nextMaxDayOfMonth_start < startDay) {
							nextStartTtime = this.getYMOneDay(select_year, startMonth, nextMaxDayOfMonth_start);
						} else {
							nextStartTtime = this.getYMOneDay(select_year, startMonth, startDay);
						}
						if (nextMaxDayOfMonth_end < endDay) {
							nextEndTime = this.getYMOneDay(select_year + 1, endMonth, nextMaxDayOfMonth_end);
						} else {
							nextEndTime = this.getYMOneDay(select_year + 1, endMonth, endDay);
						}

						// 上一年存在日历上点
						if (lastStartTime >= startYMD) {
							if (selectYMD >= lastStartTime && selectYMD <= lastEndTime) {
								try {
									Schedlues temp_year = (Schedlues) ms.clone();
									if (selectYMD == lastStartTime) {
										temp_year.setTimeType(0);
									} else if (selectYMD == lastEndTime) {// 结束
										temp_year.setTimeType(1);
									} else {
										temp_year.setTimeType(2);
									}
									temp_calendarList.add(temp_year);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
						// 本年
						if (selectYMD == currentStartTime) {// 开始
							// On this year's start day the passed Schedlues gets 0 and is added.
							// The exception is the latest listed day of an occurrence longer than
							// one day, where nothing is added for it here.
							if (k != newList.size() - 1) {
								ms.setTimeType(0);
								temp_calendarList.add(ms);
							} else {
								if (startYMD == endYMD) {
									ms.setTimeType(0);
									temp_calendarList.add(ms);
								}
							}

						} else if (selectYMD == currentEndTime) {// 结束
							ms.setTimeType(1);
							temp_calendarList.add(ms);
						} else if (selectYMD >= currentStartTime && selectYMD <= currentEndTime) {// 中间
							ms.setTimeType(2);
							temp_calendarList.add(ms);
						}
					}
				}
			}
		}
	}

	/**
	 * Local midnight of the given day, with a zero-based month. Calendar is lenient, so
	 * out-of-range values roll over: month -1 is December of year-1, month 12 is January of
	 * year+1, and day 31 of a 30-day month is the 1st of the next.
	 */
	public long getYMOneDay(int year, int month, int day) {

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		{
			cal.set(Calendar.HOUR_OF_DAY, 0);// 小时
			cal.set(Calendar.MINUTE, 0);// 分钟
			cal.set(Calendar.SECOND, 0);// 秒
			cal.set(Calendar.MILLISECOND, 0);
		}
		return cal.getTimeInMillis();
	}

	/**
	 * Year of time in the default time zone. The weekday, week, day and month helpers below read
	 * their fields the same way.
	 */
	private int getYear(Long time) {
		Date date = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		return year;
	}

	/**
	 * Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday.
	 */
	private int getDayOfWeek(Long time) {
		Date date = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
		return day_of_week;
	}

	/**
	 * Calendar.WEEK_OF_YEAR, which depends on the default locale's first day of the week and
	 * minimal days in the first week. Days at the end of December can report week 1.
	 */
	private int getWeekOfYear(Long time) {
		Date date = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int week_of_year = cal.get(Calendar.WEEK_OF_YEAR);
		return week_of_year;
	}

	/**
	 * Number of days in a one-based month (2 means February), so callers holding a zero-based
	 * Calendar month pass month + 1. For example, (2023, 4) gives 30 for April. February goes
	 * through getFebDays to account for leap years.
	 */
	public int getMaxDayByYearMonth(int year, int month) {
		int actualDay = 0;
		if (month == 2) {
			actualDay = getFebDays(year);
		} else {
			Calendar a = Calendar.getInstance();
			a.set(Calendar.YEAR, year - 1);
			// Day 1 first, so today's day of month cannot roll the month over.
			a.set(Calendar.DAY_OF_MONTH, 1);
			// Calendar.MONTH is zero-based, hence month - 1.
			a.set(Calendar.MONTH, month - 1);
			actualDay = a.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		return actualDay;
	}

	/**
	 * Sets 1 March of year (Calendar month 2) and steps back one day, leaving the last day of
	 * February: 29 for 2024, 28 for 2023.
	 */
	public static int getFebDays(int year) {
		Calendar c = Calendar.getInstance();
		c.set(year, 2, 1);
		c.add(Calendar.DAY_OF_MONTH, -1);
		return c.get(Calendar.DATE);

	}

	private int getDayOfMonth(Long time) {
		Date date = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		return dayOfMonth;
	}

	/**
	 * Zero-based: January is 0 and December is 11.
	 */
	private int getMonthOfYear(Long time) {
		Date date = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int monthOfYear = cal.get(Calendar.MONTH);
		return monthOfYear;
	}

	/**
	 * Calendar.SATURDAY is 7 and Calendar.SUNDAY is 1, read in the default time zone.
	 */
	public boolean isWeekend(Long tdat_long) {

		Calendar day = Calendar.getInstance();

		day.setTimeInMillis(tdat_long);
		if (day.get(Calendar.DAY_OF_WEEK) == 7 || day.get(Calendar.DAY_OF_WEEK) == 1)
			return true;
		return false;
	}

	/**
	 * Compares calendar year, month and day in the default time zone, so two times on the same
	 * local day match whatever their hour.
	 */
	public boolean isSameDay(Date mdate, Date selectDate) {
		boolean isSamDate = false;
		Calendar day1 = Calendar.getInstance();
		day1.setTime(mdate);
		Calendar day2 = Calendar.getInstance();
		day2.setTime(selectDate);
		if (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) && day1.get(Calendar.MONTH) == day2.get(Calendar.MONTH)
				&& day1.get(Calendar.DAY_OF_MONTH) == day2.get(Calendar.DAY_OF_MONTH)) {
			isSamDate = true;
		}
		return isSamDate;
	}

	/** 只保留年月日，时分秒清零 */
	public long formatDateOnlyYMD(long date) {
		// Local midnight of date's day. It is used throughout so that values taken at different
		// hours compare as whole days.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);// 小时
		calendar.set(Calendar.MINUTE, 0);// 分钟
		calendar.set(Calendar.SECOND, 0);// 秒
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * MM-dd*
	 */
	public long formatDateOnlyMD(Long date) {
		// Formats only month and day and parses them back; with no year in the text, the parse
		// yields that day in 1970 at local midnight. Dates from different years with the same
		// month and day therefore compare equal. The default parser is lenient, so 02-29 becomes 1
		// March 1970; on a parse failure the result is 0.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		String dateStr = sdf.format(date);
		long time = 0;
		try {
			Date d = sdf.parse(dateStr);
			time = d.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	/***
	 * 
	 * yyyy-MM-01 */
	public long formatDateOnlyYM(final Long date) {
		// First day of date's month at local midnight, used to compare whole months.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, c.get(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);// 小时
		calendar.set(Calendar.MINUTE, 0);// 分钟
		calendar.set(Calendar.SECOND, 0);// 秒
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Whole 24-hour days from the epoch to the 1970 month-day value of formatDateOnlyMD.
	 */
	public int getFormatTotalDay(final Long date) {
		long d = formatDateOnlyMD(date);
		return this.getTotalDay(d);
	}

	/**
	 * Whole 24-hour periods since the epoch, truncated. The difference between two local midnights
	 * gives the day gap used by getWeekUntilEnd, for example 3 from Friday to the next Monday.
	 */
	public int getTotalDay(final Long date) {
		return (int) (date / (1000 * 60 * 60 * 24));
	}

	/**
	 * Passes the Calendar year and zero-based month of date straight to getMaxDayByYearMonth and
	 * returns its count.
	 */
	public int dayDiffOfMonthEnd(final Long date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		int maxDay = getMaxDayByYearMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
		return maxDay;
	}
}
