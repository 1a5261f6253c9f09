/*
 * Tracks when five chamber maintenance tasks were last done, keeps each timestamp in preferences
 * through SharedPreferencesHelper, and reports which tasks are past their intervals. Each
 * isMaintenanceNeeded call rebuilds the item list from the stored times. On the first run, while
 * the started flag is unset, it only stamps all five tasks with the current time and sets the flag
 * instead of checking anything. Past-due items go into a list that getMaintenanceList exposes, and
 * maintenanceCompleted restamps one task, so callers check first, show the list, then record
 * completions.
 */
package com.welritor.IntellusControl.viewmodels.chamber;

import android.content.Context;

import com.welritor.IntellusControl.utilities.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class ChamberMaintenance {
	private static final String KEY_PREFIX = "com.welritor.IntellusControl.viewmodels.chamber.ChamberMaintenance.";
	private static final String KEY_INTERIOR = KEY_PREFIX + "lastCleanedChamberInterior";
	private static final String KEY_DRAIN_LINE = KEY_PREFIX + "lastCheckedCondensateDrainLine";
	private static final String KEY_EVAPORATOR = KEY_PREFIX + "lastCleanedEvaporator";
	private static final String KEY_CONDENSER = KEY_PREFIX + "lastCleanedAirCooledCondenser";
	private static final String KEY_RECALIBRATION = KEY_PREFIX + "lastRecalibrated";
	
	/**
	 * Set once the first run has stamped all five tasks; while it is false, no item can be
	 * reported due.
	 */
	private static final String KEY_TIMERS_STARTED = KEY_PREFIX + "timerStarted";

	/**
	 * 31,536,000,000 ms is 365 days; the drain line value is twice that, 730 days, and the
	 * evaporator value is 182.5 days.
	 */
	private static final long CHAMBER_CLEAN_INTERVAL = 31536000000L; // 1 Year
																		// in
																		// milliseconds
	private static final long DRAIN_LINE_CHECK_INTERVAL = 63072000000L; // 2
																		// Years
																		// in
																		// milliseconds
	private static final long EVATPORATOR_CLEAN_INTERVAL = 15768000000L; // 6
																			// months
																			// in
																			// milliseconds
	private static final long CONDENSER_CLEAN_INTERVAL=10368000000L;
	/**
	 * The condenser interval above is 10,368,000,000 ms, which is 120 days; recalibration uses the
	 * same 182.5-day value as the evaporator.
	 */
	private static final long RECALIBRATION_INTERVAL = 15768000000L;

	
	 private List<MaintenanceItem> maintenanceItems = new ArrayList<MaintenanceItem>(); //List of maintenance items that could be past due.
	 /**
	  * Only isMaintenanceNeeded refills it, so it stays empty until that method has been called.
	  */
	 private List<MaintenanceItem> overDoItems = new ArrayList<MaintenanceItem>(); //List of maintenance items that are past due.

	 private SharedPreferencesHelper preferencesHelper = new SharedPreferencesHelper();

	 private long getLastMaintenanceTime(String key, Context context){
		 return preferencesHelper.getLongPreference(key, context);
	 }
	 private void setLastMaintenanceTime(String key, long lastMaintenance, Context context){
		 preferencesHelper.setLongPreference(key, lastMaintenance, context);
	 }
	 
	 private boolean checkTimerStarted(Context context){
		 return preferencesHelper.getBooleanPreference(KEY_TIMERS_STARTED, context);
	 }
	 private void setTimersStarted(Context context){
		 preferencesHelper.setBooleanPreference(KEY_TIMERS_STARTED, true, context);
	 }
	 
     /**
      * Each task's key both reads its stored time and is passed as the item's first argument, so
      * the items reflect preferences as they are at the moment of the call.
      */
     private void populateList(Context context) {
         maintenanceItems.add(new MaintenanceItem(KEY_INTERIOR, CHAMBER_CLEAN_INTERVAL,
                 getLastMaintenanceTime(KEY_INTERIOR, context), " CLEAN CHAMBER INTERIOR",
                 "To clean the chamber’s interior and exterior, use soap (or mild liquid detergent) and water. Do not use abrasive type cleaners because these will scratch the surface or harsh chemicals or acid based cleaners. Care must be taken because some parts may be sharp. If there is mold growth, it may be necessary to sterilize the chamber, please see your manual."));
 
         maintenanceItems.add(new MaintenanceItem(KEY_DRAIN_LINE, DRAIN_LINE_CHECK_INTERVAL,
                 getLastMaintenanceTime(KEY_DRAIN_LINE, context), "CHECK CONDENSATE DRAIN LINE",
                 "The condensate drain line can be removed and flushed with water or a solution of the above cleaners. Verify the water is free flowing out of the bottom of the chamber’s drain line. The drain line should not be kinked or coiled up that would produce a trap. Some units are more difficult to remove the drain line because there may be an air diverter in front of it. Contact Northfield Instruments for detailed instructions for cleaning the drain line."));
 
         maintenanceItems.add(new MaintenanceItem(KEY_EVAPORATOR, EVATPORATOR_CLEAN_INTERVAL,
                 getLastMaintenanceTime(KEY_EVAPORATOR, context), "CLEAN EVAPORATOR (UNIT COOLER)",
                 "It is recommended that the evaporator and fan blades be inspected for the accumulation of dirt. If necessary to access the evaporator and blades, please see your manual. Accumulation of dirt around the evaporator fin openings will indicate the need for cleaning the blades and evaporator. Clean the evaporator by brushing, vacuuming and/or by using compressed air."));
 
         maintenanceItems.add(new MaintenanceItem(KEY_CONDENSER, CONDENSER_CLEAN_INTERVAL,
                 getLastMaintenanceTime(KEY_CONDENSER, context), "AIR COOLED CONDENSER",
                 "A dirty condenser is the main culprit for chamber damage. The condenser is designed to sub-cool the refrigerant and needs proper airflow. Remove any dust or debris by using a vacuum or simply wiping it off with a damp rag. Never use compressed air to blow the dust further into the finned coil."));
 
         maintenanceItems.add(new MaintenanceItem(KEY_RECALIBRATION, RECALIBRATION_INTERVAL,
                 getLastMaintenanceTime(KEY_RECALIBRATION, context), "SENSOR RECALIBRATION",
                 "Temperature sensors have likely drifted over time. Use a standard probe to find new calibration offsets and input them into the chamber control via the Settings->Calibration Menu "));

     }
     
     public boolean isMaintenanceNeeded(Context context){
    	 // Both lists are cleared first because populateList appends; without this, repeated calls
    	 // would duplicate every item and keep stale past-due entries.
    	 maintenanceItems.clear();
    	 overDoItems.clear();
    	 populateList(context);
    	 long currentTime = System.currentTimeMillis();
    	 boolean overDo = false;
    	 // On the first run the items were just built from times not yet stored, but they are
    	 // never checked, so the method returns false.
    	 if(checkTimerStarted(context)) {
	         int size = maintenanceItems.size();
	         // Collect the items whose maintenance interval has elapsed
	         for (int x = 0; x < size; ++x) {
	             // Each item decides through its own maintenanceOverDo check whether it is due,
	             // using one timestamp taken once so all five are judged at the same instant.
	             if (maintenanceItems.get(x).maintenanceOverDo(currentTime)) {
	                 overDoItems.add(maintenanceItems.get(x));
	                 overDo = true;
	             }
	         }
         } else{
        	 //First time running so set initial times to current time
        	 setLastMaintenanceTime(KEY_INTERIOR, currentTime, context);
        	 setLastMaintenanceTime(KEY_DRAIN_LINE, currentTime, context);
        	 setLastMaintenanceTime(KEY_EVAPORATOR, currentTime, context);
        	 setLastMaintenanceTime(KEY_CONDENSER, currentTime, context);
        	 setLastMaintenanceTime(KEY_RECALIBRATION, currentTime, context);
        	 setTimersStarted(context);
         }
         
         return overDo;
     }

    /**
     * Returns the live list, not a copy, so the next isMaintenanceNeeded call clears and refills
     * it under any caller still holding it.
     */
    public List<MaintenanceItem> getMaintenanceList() {
        return overDoItems;
    }

    /**
     * Stores the current time under item.getName(), so this resets a task only when getName
     * returns the preference key the item was built with; overDoItems stays unchanged until
     * isMaintenanceNeeded runs again.
     */
    public void maintenanceCompleted(MaintenanceItem item, Context context){
    	long currentTime = System.currentTimeMillis();
    	setLastMaintenanceTime(item.getName(), currentTime, context);
    }

}
