// Stand-in for the calendar picker library (com.calendar): makes and keeps the 6x7 day grids of
// months (weeks start on Sunday; cells before and after the month hold the neighbouring months'
// days). Grids are cached in DATE_CACHE by year and 1-based month, so marks set on the cells stay
// and the month view shows them.
package com.calendar.bizs.calendars;

import com.calendar.entities.DPInfo;

import java.util.Calendar;
import java.util.HashMap;

public class DPCManager {

    public static final HashMap<Integer, HashMap<Integer, DPInfo[][]>> DATE_CACHE =
            new HashMap<Integer, HashMap<Integer, DPInfo[][]>>();

    private static DPCManager sManager;

    private DPCManager() {
    }

    public static synchronized DPCManager getInstance() {
        if (sManager == null) {
            sManager = new DPCManager();
        }
        return sManager;
    }

    /**
     * The grid of a month (month 1-based).
     */
    public synchronized DPInfo[][] obtainDPInfo(int year, int month) {
        HashMap<Integer, DPInfo[][]> months = DATE_CACHE.get(year);
        if (months == null) {
            months = new HashMap<Integer, DPInfo[][]>();
            DATE_CACHE.put(year, months);
        }
        DPInfo[][] grid = months.get(month);
        if (grid == null) {
            grid = buildGrid(year, month);
            months.put(month, grid);
        }
        return grid;
    }

    private DPInfo[][] buildGrid(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        c.add(Calendar.DAY_OF_MONTH, -(c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        DPInfo[][] grid = new DPInfo[6][7];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                grid[i][j] = new DPInfo(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return grid;
    }
}
