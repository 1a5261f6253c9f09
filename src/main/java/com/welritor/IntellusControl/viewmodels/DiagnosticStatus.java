/*
 * Collects diagnostic label and value rows from several dataset reads into one table ordered by a
 * fixed display position. loadDataset routes each model by its dataset id to a loader. Dataset 45
 * records which sensors are not Off, the multiple-offsets flag, whether defrosts are enabled and
 * the controller type; dataset 46 records which control methods are not Off. The loaders for
 * datasets 48 to 50 read those flags to decide which rows to show, so 45 and 46 must be loaded
 * first. Until then every isTagNotOff check is false and multipleOffsets is false. getLeftColumn
 * and getRightColumn render the labels and values as two newline-separated columns.
 */
package com.welritor.IntellusControl.viewmodels;

import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class DiagnosticStatus
{
	/**
	 * Maps a security level to its label. A level outside 0 to 3 yields null, and
	 * buildColumnatedText then prints it as the text "null".
	 */
	private static SparseArray<String> levelStrings = new SparseArray<String>();
	private static final int TYPE_LOW_END = 1;
	private static final int TYPE_HIGH_END = 0;
	
	static
	{
		levelStrings.put(0, "Level Security");
		levelStrings.put(3, "Level 3");
		levelStrings.put(2, "Level 2");
		levelStrings.put(1, "Level 1");
	}
	
	/**
	 * Called after each non-null model passes through loadDataset, including models whose id
	 * matches no loader.
	 */
	public interface OnDataUpdatedListener
	{
		public void dataUpdated();
	}
	
	/**
	 * One table line: the label for the left column and the value for the right column.
	 */
	private class Row
	{
		private String left;
		private String right;
		
		public Row(String left, String right)
		{
			this.left = left;
			this.right = right;
		}
	}
	
	private int maxWidth = 0;

	private OnDataUpdatedListener dataUpdatedListener;
	
	/**
	 * Per tag, whether it was present, valid and not "Off" the last time setTagNotOff saw it; tags
	 * never recorded read as false.
	 */
	private HashMap<String, Boolean> tagNotOffMap = new HashMap<String, Boolean>();
	/**
	 * Settings read from earlier datasets that later loaders consult. controllerType starts at 1
	 * and changes only to 0, when Controller_Type ends in "0004".
	 */
	private boolean defrostsEnabled = false;
	private int controllerType = 1;
	private boolean multipleOffsets = false;
	private boolean use24HourTime = false;
	private boolean isDLIMode = false;
	
	/**
	 * Display names for inputs 4 to 7, used to build their offset and enable row labels.
	 */
	private String input4Name;
	private String input5Name;
	private String input6Name;
	private String input7Name;
	
	// Rows keyed by display position
	private TreeMap<Integer, Row> output = new TreeMap<Integer, Row>();
	
	/**
	 * Adds the security level row at once, so it is present before any dataset arrives.
	 */
	public DiagnosticStatus(int securityLevel, boolean isDLIMode, String input4Name, String input5Name, String input6Name, String input7Name, boolean use24HourTime)
	{
		this.isDLIMode = isDLIMode;
		// Just above the last successful command time (520).
		addToOutput(515, "Security Level", levelStrings.get(securityLevel));
		this.input4Name = input4Name;
		this.input5Name = input5Name;
		this.input6Name = input6Name;
		this.input7Name = input7Name;
		this.use24HourTime = use24HourTime;
	}
	    
    /**
     * Dispatches on dataset id. Rows are only added or overwritten by key and never removed here,
     * so reloading a dataset refreshes its rows, while a row whose tag later becomes invalid keeps
     * its old value.
     */
    public void loadDataset(DatasetViewModel viewModel)
    {
    	if (viewModel != null)
		{
			switch (viewModel.getDatasetId())
			{
				case 45:
					loadPart0(viewModel);
					break;
				case 46:
					loadPart1(viewModel);
					break;
				case 47:
					loadPart2(viewModel);
					break;
				case 48:
					loadPart3(viewModel);
					break;
				case 49:
					loadPart4(viewModel);
					break;
				case 50:
					loadPart5(viewModel);
					break;
				case 51:
					loadPart6(viewModel);
					break;
				case 10:
					loadAlarm(viewModel);
					break;
				case 14:
					loadMode(viewModel);
					break;
			}
			
			if (this.dataUpdatedListener != null)
			{
				this.dataUpdatedListener.dataUpdated();
			}
		}
    }
    
    public void updateLastSuccessfulCommandDateTime(Calendar lastDate)
    {
		// Keeps a single row at position 520, replacing the previous command time.
		if (output.containsKey(520))
        {
    		output.remove(520);
        }
    	// For example, 14:05 shows as "14:05" with 24-hour time and as "2:05 PM" without it.
    	SimpleDateFormat format = new SimpleDateFormat(use24HourTime ? "HH:mm" : "h:mm a");
    	addToOutput(520, "Last Successful Command Sent", format.format(lastDate.getTime()));
    }
    
    /**
     * Stores the flags that the later loaders depend on. A non-numeric DFS_Defrosts is ignored and
     * leaves defrostsEnabled unchanged; once true, it is never reset to false here.
     */
    private void loadPart0(DatasetViewModel viewModel)
    {
    	setTagNotOff(viewModel, "AI_Sensor_2");
    	setTagNotOff(viewModel, "AI_Sensor_3");
    	setTagNotOff(viewModel, "AI_Sensor_4");
    	setTagNotOff(viewModel, "AI_Sensor_5");
    	setTagNotOff(viewModel, "AI_Sensor_6");
    	setTagNotOff(viewModel, "AI_Sensor_7");
    	
    	if (viewModel.hasValidTag("DFS_Defrosts"))
    	{
    		try
    		{
	    		int defrosts = Integer.parseInt(viewModel.getParameter("DFS_Defrosts").getValue());
	    		
	    		if (defrosts > 0)
	    		{
	            	defrostsEnabled = true;
	            }
    		}
    		catch (NumberFormatException nfe)
    		{
    			
    		}
    	}
    	
    	if (viewModel.hasValidTag("Controller_Type"))
    	{
    		String cont = viewModel.getParameter("Controller_Type").getValue().trim();
        	if (cont.endsWith("0004"))
        	{
        		controllerType = 0;
        	}
    	}

    	// Reset before the check, so a reload without a valid tag turns per-sensor offsets back
    	// on. Only the exact value "Yes" counts as true.
    	multipleOffsets = false;
    	if (viewModel.hasValidTag("AI_Multiple_Temp_Offsets"))
    	{
    		multipleOffsets = viewModel.getParameter("AI_Multiple_Temp_Offsets").getValue().equals("Yes");
    	}
    	addToOutput(130, "Multiple Offsets", viewModel, "AI_Multiple_Temp_Offsets");
    }
    
    /**
     * Stores false when the tag is missing, invalid or exactly "Off", and true otherwise.
     */
    private void setTagNotOff(DatasetViewModel viewModel, String tag)
    {
    	boolean off = viewModel.hasValidTag(tag) && !viewModel.getParameter(tag).getValue().equals("Off");
    	tagNotOffMap.put(tag, off);
    }
    
    private boolean isTagNotOff(String tag)
    {
    	Boolean b = tagNotOffMap.get(tag);
    	if (b != null)
    	{
    		return b.booleanValue();
    	}
    	
    	return false;
    }
    
    /**
     * Records the per-side control method flags that loadPart4 and loadPart5 combine with the
     * sensor flags.
     */
    private void loadPart1(DatasetViewModel viewModel)
    { 
    	setTagNotOff(viewModel, "CLC_Method_2A");
    	setTagNotOff(viewModel, "CLC_Method_2B");
    	setTagNotOff(viewModel, "CLC_Method_3A");
    	setTagNotOff(viewModel, "CLC_Method_3B");
    	setTagNotOff(viewModel, "CLC_Method_4A");
    	setTagNotOff(viewModel, "CLC_Method_4B");
    	setTagNotOff(viewModel, "CLC_Method_5A");
    	setTagNotOff(viewModel, "CLC_Method_5B");
    	setTagNotOff(viewModel, "CLC_Method_6A");
    	setTagNotOff(viewModel, "CLC_Method_6B");
    	setTagNotOff(viewModel, "CLC_Method_7A");
    	setTagNotOff(viewModel, "CLC_Method_7B");
    }
    
    private void loadPart2(DatasetViewModel viewModel)
    {
    	addToOutput(0, "Phone Number", viewModel, "Service_Phone");
    	
    	addToOutput(10, "Chamber Serial Number", viewModel, "Chamber_Serial");
    	
    	addToOutput(20, "Chamber Model", viewModel, "Chamber_Model");
    	   
    	// Firmware Revision
       	addToOutput(30, "Firmware Revision", viewModel, "SYS_Firmware_Revision");
       	
       	// System time is formatted as the time string followed by the period string, both chosen
       	// by the 24-hour setting.
       	TimeUnit systemTime = new TimeUnit(viewModel, "SYS_Current_Time");
       	
       	addToOutput(50, "System Time", systemTime.getTimeString(use24HourTime) + " " + systemTime.getPeriodString(use24HourTime));
       	
       	try
		{
        	Calendar lastPowerUp = Calendar.getInstance();
        	// The stored value is in seconds and is scaled to milliseconds; for example, 3600
        	// becomes 3,600,000 ms. If parsing fails, the catch below shows the raw value instead.
        	lastPowerUp.setTimeInMillis(Long.parseLong(viewModel.getParameter("Last_Power_Up").getValue()) * 1000);
        	String format = use24HourTime ? "%tH:%tM" : "%tl:%tM";
        	// The same Date is passed twice because each %t conversion consumes its own argument.
        	addToOutput(60, "Last Power Up", String.format(format, lastPowerUp.getTime(), lastPowerUp.getTime()));
		}
		catch (NumberFormatException nfe)
		{
			addToOutput(60, "Last Power Up", viewModel, "Last_Power_Up");
		}
    	
    	//Program Type
    	addToOutput(70, "Program Type", viewModel, "Program_Type");
    	
    	//Program Mode
    	ModeStatus modeStatus = new ModeStatus(viewModel);
    	
    	addToOutput(80, "Program Mode", modeStatus.getCompactModeString());
    	
    	//Program Name
    	if (modeStatus.getProgramName() != null)
    	{
    		addToOutput(88, "Program Name", modeStatus.getProgramName());
    	}
    	
    	// DLI Accum
    	if (this.isDLIMode)
    	{
    		// Key 85 places this row between Program Mode (80) and Program Name (88), whatever
    		// order they were added in.
    		addToOutput(85, "Accumulated DLI", viewModel, "CM_DLI_Accrued");
    	}
    	   	
    	// Limit 1 High Setting
    	addToOutput(90, "Limit 1 High Setting", viewModel, "ALM_Temp_Safety_Alarm_High");

       	// Limit 1 Low Setting
       	addToOutput(100, "Limit 1 Low Setting", viewModel, "ALM_Temp_Safety_Alarm_Low");

       	// Limit 2 High Setting
       	addToOutput(110, "Limit 2 High Setting", viewModel, "ALM_Temp_Limit2_Alarm_High");

       	// Limit 2 Low Setting
       	addToOutput(120, "Limit 2 Low Setting", viewModel, "ALM_Temp_Limit2_Alarm_Low");
    }
    
    /**
     * Per-sensor offsets show only when multiple offsets are off. Sensor 1 always gets a row if
     * its tag is valid, and sensors 2 to 7 need their sensor flag from dataset 45. The night rows
     * for sensors 5 to 7 continue in loadPart4.
     */
    private void loadPart3(DatasetViewModel viewModel)
    {
    	if (!multipleOffsets)
    	{
	    	addToOutput(150, "Day Temperature Offset", viewModel, "AI_Offset_1_Day");
	    	
	    	if (isTagNotOff("AI_Sensor_2"))
	    	{
		    	addToOutput(160, "Day Humidity Offset", viewModel, "AI_Offset_2_Day");
		    }
	    	
	    	if (isTagNotOff("AI_Sensor_3"))
	    	{
		    	addToOutput(170, "Day Auxiliary Offset", viewModel, "AI_Offset_3_Day");
		    }
	    	
	    	if (isTagNotOff("AI_Sensor_4"))
	    	{
		    	addToOutput(180, "Day " + input4Name + " Offset", viewModel, "AI_Offset_4_Day");
		    }
	
		    if (isTagNotOff("AI_Sensor_5"))
		    {
		    	addToOutput(190, "Day " + input5Name + " Offset", viewModel, "AI_Offset_5_Day");
		    }
	
		    if (isTagNotOff("AI_Sensor_6"))
		    {
		    	addToOutput(200, "Day " + input6Name + " Offset", viewModel, "AI_Offset_6_Day");
		    }
	
		    if (isTagNotOff("AI_Sensor_7"))
		    {
		    	addToOutput(210, "Day " + input7Name + " Offset", viewModel, "AI_Offset_7_Day");
		    }
	
		    addToOutput(220, "Night Temperature Offset", viewModel, "AI_Offset_1_Night");
	
		    if (isTagNotOff("AI_Sensor_2"))
		    {
		    	addToOutput(230, "Night Humidity Offset", viewModel, "AI_Offset_2_Night");
		    }
	
		    if (isTagNotOff("AI_Sensor_3"))
		    {
		    	addToOutput(240, "Night Auxiliary Offset", viewModel, "AI_Offset_3_Night");
		    }
	
		    if (isTagNotOff("AI_Sensor_4"))
		    {
		    	addToOutput(250, "Night " + input4Name + " Offset", viewModel, "AI_Offset_4_Night");
		    }
    	}
    }
    
    private void loadPart4(DatasetViewModel viewModel)
    {
    	if (!multipleOffsets)
    	{
    	    if (isTagNotOff("AI_Sensor_5"))
		    {
		    	addToOutput(260, "Night " + input5Name + " Offset", viewModel, "AI_Offset_5_Night");
		    }
	
		    if (isTagNotOff("AI_Sensor_6"))
		    {
		    	addToOutput(270, "Night " + input6Name + " Offset", viewModel, "AI_Offset_6_Night");
		    }
	
		    if (isTagNotOff("AI_Sensor_7"))
		    {
		    	addToOutput(280, "Night " + input7Name + " Offset", viewModel, "AI_Offset_7_Night");
		    }
    	}
    	
    	// Each enable row needs both its sensor flag (dataset 45) and its method flag (dataset
    	// 46), so it stays hidden until both datasets have been loaded.
    	if (isTagNotOff("AI_Sensor_2") && isTagNotOff("CLC_Method_2A"))
    	{
        	addToOutput(290, "Humidification Enabled", viewModel, "CLC_Enable_Rh_1");
    	}
    	
    	if (isTagNotOff("AI_Sensor_2") && isTagNotOff("CLC_Method_2B"))
    	{
    		addToOutput(300, "Dehumidification Enabled", viewModel, "CLC_Enable_Rh_2");
    	}
    	
    	if (isTagNotOff("AI_Sensor_3") && isTagNotOff("CLC_Method_3A"))
    	{
    		addToOutput(310, "Auxiliary Side A Enabled", viewModel, "CLC_Enable_Aux_1");
    	}
    	
    	if (isTagNotOff("AI_Sensor_3") && isTagNotOff("CLC_Method_3B"))
    	{
    		addToOutput(320, "Auxiliary Side B Enabled", viewModel, "CLC_Enable_Aux_2");
    	}
    	
    	if (isTagNotOff("AI_Sensor_4") && isTagNotOff("CLC_Method_4A"))
    	{
    		addToOutput(330, input4Name + " Side A Enabled", viewModel, "CLC_Enable_In4_1");
    	}
    	
    	if (isTagNotOff("AI_Sensor_4") && isTagNotOff("CLC_Method_4B"))
    	{
    		addToOutput(340, input4Name + " Side B Enabled", viewModel, "CLC_Enable_In4_2");
    	}
    	
    	if (isTagNotOff("AI_Sensor_5") && isTagNotOff("CLC_Method_5A"))
    	{
    		addToOutput(350, input5Name + " Side A Enabled", viewModel, "CLC_Enable_In5_1");
    	}
    	
    	if (isTagNotOff("AI_Sensor_5") && isTagNotOff("CLC_Method_5B"))
    	{
    		addToOutput(360, input5Name + " Side B Enabled", viewModel, "CLC_Enable_In5_2");
    	}
    	
    	if (isTagNotOff("AI_Sensor_6") && isTagNotOff("CLC_Method_6A"))
    	{
    		addToOutput(370, input6Name + " Side A Enabled", viewModel, "CLC_Enable_In6_1");
    	}
    }
    
    /**
     * The number of defrosts shows only after dataset 45 reported a count above zero, and the
     * network rows only for controller type 0.
     */
    private void loadPart5(DatasetViewModel viewModel)
    {
    	if (isTagNotOff("AI_Sensor_6") && isTagNotOff("CLC_Method_6B"))
    	{
    		addToOutput(380, input6Name + " Side B Enabled", viewModel, "CLC_Enable_In6_2");
    	}
    	
    	if (isTagNotOff("AI_Sensor_7") && isTagNotOff("CLC_Method_7A"))
    	{
    		addToOutput(390, input7Name + " Side A Enabled", viewModel, "CLC_Enable_In7_1");
    	}
    	
    	if (isTagNotOff("AI_Sensor_7") && isTagNotOff("CLC_Method_7B"))
    	{
    		addToOutput(400, input7Name + " Side B Enabled", viewModel, "CLC_Enable_In7_2");
    	}
    	
    	// Number of Defrosts Only if defrost is enabled **  If 0 is defrost disabled       
    	if (defrostsEnabled)
    	{
    	// Number of Defrosts	    	
    		addToOutput(410, "Number of Defrosts", viewModel, "DFS_Defrosts");
    	}
    	
    	//Ambient Temperature
    	addToOutput(420, "Ambient Temperature", viewModel, "Ambient_Temp");
            
    	// Network settings only for controller type 0
    	if (controllerType == 0)
    	{
	    	// IP Method and Active IP
	    	addToOutput(430, "IP Method", viewModel, "IP_Method");
	    	addToOutput(440, "Active IP Address", viewModel, "Active_IP");	
	    	// Fixed IP
	    	addToOutput(450, "Fixed IP Address", viewModel, "Fixed_IP_Address");
		   // Subnet
	    	addToOutput(460, "Subnet Mask", viewModel, "Subnet_Mask");
	        // Default Gateway
	    	addToOutput(470, "Default Gateway", viewModel, "Default_Gateway");
	    	
	    	
	    	// MAC ADDRESS
	    	addToOutput(480, "MAC Address", viewModel, "MAC_Address");
    	}
    	
    	// Network Connected
    	addToOutput(490, "Network Connected", viewModel, "Network_Connected");
    }
    
    private void loadPart6(DatasetViewModel viewModel)
    {
    	addToOutput(510, "SD Card Present", viewModel, "SD_Present");
    }
    
    /**
     * The value is "None" with no alarms, the single alarm's text with exactly one alarm, and
     * "Multiple" with more than one.
     */
    private void loadAlarm(DatasetViewModel viewModel)
    {
    	AlarmStatus alarms = new AlarmStatus(viewModel);
    	
    	String newValue = "None";
    	int numOfAlarms = alarms.alarmCount();
    	if (numOfAlarms == 1)
    	{
    		newValue = alarms.alarmStrings()[0];
    	}
    	else if (numOfAlarms > 1)
    	{
    		newValue = "Multiple";
    	}
    	
    	addToOutput(40, "Alarm Status", newValue);
    }
    
    private void loadMode(DatasetViewModel viewModel)
    {
    	new ModeStatus(viewModel);
    }
	
	/**
	 * Adds nothing when the tag is missing or holds a not-found value, so any row already at that
	 * index is kept.
	 */
	private void addToOutput(int index, String title, DatasetViewModel viewModel, String tag)
	{
		if (viewModel.hasValidTag(tag))
		{
			addToOutput(index, title, viewModel.getParameter(tag).getValue());
		}
	}
	
	/**
	 * A repeated index replaces the earlier row, because each position holds one row.
	 */
	private void addToOutput(int index, String title, String value)
	{	
		output.put(index, new Row(title, value));
	}
	
	/**
	 * Each entry is followed by a newline, so n rows give n lines, and an empty table gives "".
	 */
	private String buildColumnatedText(List<String> column)
	{
		StringBuilder sb = new StringBuilder();
		
		for (String string : column)
		{
			sb.append(string + "\n");
		}

		return sb.toString();
	}

	/**
	 * Both columns walk the same ascending keys, so line k of the left column always pairs with
	 * line k of the right column.
	 */
	public String getLeftColumn()
	{
		List<String> result = new ArrayList<String>();
		
		Row row;
		for (int index : output.navigableKeySet())
		{
			row = output.get(index);
			result.add(row.left);
		}
		
		return buildColumnatedText(result);
	}

	public String getRightColumn()
	{
		List<String> result = new ArrayList<String>();
		
		Row row;
		for (int index : output.navigableKeySet())
		{
			row = output.get(index);
			result.add(row.right);
		}
		
		return buildColumnatedText(result);
	}

	/**
	 * Replaces any earlier listener, since only one is held; passing null stops notifications.
	 */
	public void setOnDataUpdatedListener(OnDataUpdatedListener dataListener)
	{
		this.dataUpdatedListener = dataListener;
	}
}
