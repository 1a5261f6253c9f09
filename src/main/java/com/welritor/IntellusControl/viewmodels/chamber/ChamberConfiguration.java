/*
 * Stores a chamber's configuration in one SharedPreferences file as prefixed string keys, and
 * fills it from controller datasets passed to the process*Dataset methods. Plain values go through
 * getParameter and setParameter, which only accept whitelisted keys. Inputs, outputs and security
 * are kept as serialized text and rebuilt as objects on each read. Changes to inputs follow a
 * read-modify-write cycle guarded by a static one-permit semaphore: getInputsForMutation takes the
 * permit and setInputs writes the text and gives the permit back. The inner Inputs class holds
 * per-input arrays indexed by input number minus one; Security holds four passwords and derives
 * whether any differs from its default.
 */
package com.welritor.IntellusControl.viewmodels.chamber;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseIntArray;

import com.welritor.IntellusControl.services.DatasetParameter;
import com.welritor.IntellusControl.viewmodels.AlarmConfigStatus;
import com.welritor.IntellusControl.viewmodels.BaseStatus;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.SettingUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Every instance opens the same preferences file, so writes made through one instance are visible
 * to all others, while the mutation semaphore is shared across the whole process.
 */
public class ChamberConfiguration {
    /**
     * Both the file name and every stored key begin with this prefix, so keys from other
     * preference files cannot collide with these.
     */
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.ChamberConfiguration.";

    private static final String FILE_NAME = KEY_PREFIX + "fileName";

    // definitions of keys for serialized parameters
    public static final String NAME = KEY_PREFIX + "name";
    public static final String FIRMWARE = KEY_PREFIX + "firmware";
    private static final String UNITS = KEY_PREFIX + "units";
    public static final String ADDRESS = KEY_PREFIX + "address";
    public static final String CONNECTION_TYPE = KEY_PREFIX + "connectionType";
    private static final String DLI_ENABLED = KEY_PREFIX + "dliEnabled";
    private static final String DEFROST_ENABLED = KEY_PREFIX + "defrostEnabled";
    public static final String USB_CHAMBER_NAME = KEY_PREFIX + "usbChamberName";
    private static final String INTELLUS_GENERATION = KEY_PREFIX +"deviceGeneration";
    private static final String GEN_2_VARIANT = KEY_PREFIX + "gen2Variant";
    public static final String STEP_TYPE = KEY_PREFIX + "stepType";
    public static final String AUX_UNITS = KEY_PREFIX + "auxUnits";
    public static final String INPUT_4_UNITS = KEY_PREFIX + "input4Units";
    public static final String INPUT_5_UNITS = KEY_PREFIX + "input5Units";
    public static final String INPUT_6_UNITS = KEY_PREFIX + "input6Units";
    public static final String INPUT_7_UNITS = KEY_PREFIX + "input7Units";
    public static final String SERIAL_NUMBER = KEY_PREFIX + "serialNumber";
    public static final String INPUT_1_NAME = KEY_PREFIX + "input1Name";
    public static final String INPUT_2_NAME = KEY_PREFIX + "input2Name";
    public static final String INPUT_3_NAME = KEY_PREFIX + "input3Name";
    public static final String INPUT_4_NAME = KEY_PREFIX + "input4Name";
    public static final String INPUT_5_NAME = KEY_PREFIX + "input5Name";
    public static final String INPUT_6_NAME = KEY_PREFIX + "input6Name";
    public static final String INPUT_7_NAME = KEY_PREFIX + "input7Name";
    /**
     * Not in AcceptableParameters, so getParameter and setParameter refuse it; it is written as a
     * boolean by processAlarmDataset and read by isAnySoftAlarmEnabled.
     */
    public static final String SOFT_ALARMS_ENABLED = KEY_PREFIX + "softAlarmsEnabled";
    public static final String DEVIATION_LATCHING = KEY_PREFIX + "deviationLatching";

    /**
     * Static with one permit, so at most one inputs read-modify-write runs at a time across all
     * instances; setInputs returns the permit, so each setInputs call pairs with one earlier
     * getInputsForMutation.
     */
    private static final Semaphore getInputForMutation = new Semaphore(1);

    // for serialized parameters whose value is an object
    private static final String INPUTS = KEY_PREFIX + "inputs";
    private static final String OUTPUTS = KEY_PREFIX + "outputs";
    private static final String SECURITY = KEY_PREFIX + "security";

    /**
     * Sentinel passed to getString as the missing-key default; getSerializedParameter turns it
     * into null, so a stored value equal to this text also reads back as null.
     */
    private static final String STRING_DEFAULT = "string_default";

    /**
     * Whitelist checked by getParameter and setParameter; a key missing here reads as null and
     * cannot be written through setParameter.
     */
    private static final HashSet<String> AcceptableParameters = new HashSet<String>();
    static {
        AcceptableParameters.add(NAME);
        AcceptableParameters.add(FIRMWARE);
        AcceptableParameters.add(UNITS);
        AcceptableParameters.add(ADDRESS);
        AcceptableParameters.add(CONNECTION_TYPE);
        AcceptableParameters.add(DLI_ENABLED);
        AcceptableParameters.add(DEFROST_ENABLED);
        AcceptableParameters.add(USB_CHAMBER_NAME);
        AcceptableParameters.add(INTELLUS_GENERATION);
        AcceptableParameters.add(GEN_2_VARIANT);
        AcceptableParameters.add(STEP_TYPE);
        AcceptableParameters.add(AUX_UNITS);
        AcceptableParameters.add(INPUT_4_UNITS);
        AcceptableParameters.add(INPUT_5_UNITS);
        AcceptableParameters.add(INPUT_6_UNITS);
        AcceptableParameters.add(INPUT_7_UNITS);
        AcceptableParameters.add(SERIAL_NUMBER);
        AcceptableParameters.add(INPUT_1_NAME);
        AcceptableParameters.add(INPUT_2_NAME);
        AcceptableParameters.add(INPUT_3_NAME);
        AcceptableParameters.add(INPUT_4_NAME);
        AcceptableParameters.add(INPUT_5_NAME);
        AcceptableParameters.add(INPUT_6_NAME);
        AcceptableParameters.add(INPUT_7_NAME);
        AcceptableParameters.add(DEVIATION_LATCHING);
    }

    private SharedPreferences prefs;

    /**
     * Returned by getUnits; only the stored text "Celsius" maps to CELSIUS.
     */
    public static final int CELSIUS = 0;
    public static final int FAHRENHEIT = 1;

    /**
     * Returned by getStepType from the stored CM_Step_Type text.
     */
    public static final int PROGRAM_24_HOUR_MODE = 0;
    public static final int PROGRAM_ELAPSED_MODE = 1;

    /**
     * Returned by getGen2Variant; VARIANT_INVALID is used only when the generation is 1.
     */
    public static final int VARIANT_INVALID = -1;
    public static final int VARIANT_HIGH_END = 0;
    public static final int VARIANT_LOW_END = 1;

    /**
     * Static so it can run without an instance; it wipes the shared file but keeps the USB name,
     * chamber name, address and connection type. Missing name or address are kept as null, and
     * putString with null removes the key, so they stay absent.
     */
    public static void clearConfiguration(Context context) {
        String tag = "ChamberConfiguration";

        Log.i(tag,"clearConfiguration");
        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME,0);

        Map<String,String> prefsToKeep = new HashMap<String,String>();

        // keep the naming scheme for an usb connections
        prefsToKeep.put(USB_CHAMBER_NAME,prefs.getString(USB_CHAMBER_NAME,"USB Direct"));
        prefsToKeep.put(NAME,prefs.getString(NAME,null));
        prefsToKeep.put(ADDRESS,prefs.getString(ADDRESS,null));
        prefsToKeep.put(CONNECTION_TYPE,prefs.getString(CONNECTION_TYPE,"Ethernet"));

        // remove everything
        SharedPreferences.Editor editor = prefs.edit();
        // SharedPreferences applies clear before the puts in the same editor, whatever the call
        // order, so the kept values survive.
        editor.clear();

        // and put back the parameters to keep
        for (String key : prefsToKeep.keySet()) {
            editor.putString(key,prefsToKeep.get(key));
        }

        // commit writes synchronously, so callers see a cleared file when this returns.
        editor.commit();
        // OUTPUTS was not kept, so this logs null and shows that the clear took effect.
        Log.i(tag,"serialized outputs " + prefs.getString(OUTPUTS,null));
    }

    /**
     * Seeds the same two defaults that clearConfiguration keeps, "Ethernet" and "USB Direct", only
     * when the keys are absent, so earlier choices are never overwritten.
     */
    public ChamberConfiguration(Context context) {
        prefs = context.getSharedPreferences(FILE_NAME,0);
        // set default connection type (can be updated later)
        String connectionType = getParameter(CONNECTION_TYPE);
        if (connectionType == null)
            applyParameter(CONNECTION_TYPE,"Ethernet");

        // name could be updated later
        String usbChamberName = getParameter(USB_CHAMBER_NAME);
        if (usbChamberName == null)
            applyParameter(USB_CHAMBER_NAME,"USB Direct");

    }

    // puts parameter in the file
    private void applyParameter(String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getParameter already sees the new value.
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key,value);
        e.apply();
    }

    public int getUnits() {
        String units = getParameter(UNITS);
        // Any value other than exactly "Celsius", including null, yields FAHRENHEIT.
        if (units == null || !units.equals("Celsius"))
            return FAHRENHEIT;
        else return CELSIUS;
    }

    public boolean isDliEnabled() {
        String dli = getParameter(DLI_ENABLED);
        // True for any value starting with "Yes"; null or any other prefix gives false.
        return (dli != null && dli.startsWith("Yes"));
    }

    public boolean isDefrostEnabled() {
        String defrost = getParameter(DEFROST_ENABLED);
        return (defrost != null && defrost.startsWith("Yes"));
    }

    public boolean isAnySoftAlarmEnabled() {
        return prefs.getBoolean(SOFT_ALARMS_ENABLED, false);
    }

    /**
     * An absent value makes parseInt(null) throw NumberFormatException, so a missing or
     * non-numeric generation reads as 1; processOutputsDataset stores "1" or "2".
     */
    public int getGeneration() {
        String generation = getParameter(INTELLUS_GENERATION);
        try{
            return Integer.parseInt(generation);
        }
        catch (NumberFormatException e){
            return 1;
        }
    }

    public int getStepType() {
        String stepType = getParameter(STEP_TYPE);
        if (stepType != null && stepType.startsWith("Elapsed"))
            return PROGRAM_ELAPSED_MODE;
        else return PROGRAM_24_HOUR_MODE;
    }

    /**
     * Generation 1 gives VARIANT_INVALID; any other generation gives HIGH_END when the controller
     * type ends in "0004" and LOW_END otherwise, including when it is absent.
     */
    public int getGen2Variant() {
        int variant = VARIANT_INVALID;
        if (getGeneration() == 1)
            return variant;
        String variantStr = getParameter(GEN_2_VARIANT);
        if (variantStr != null && variantStr.endsWith("0004"))
            variant = VARIANT_HIGH_END;
        else
            variant = VARIANT_LOW_END;
        return variant;
    }

    /**
     * Returns null both for keys outside the whitelist and for keys never stored, so callers
     * cannot tell the two apart.
     */
    public String getParameter(String key) {
        if (AcceptableParameters.contains(key)) {
            return getSerializedParameter(key);
        }
        return null;
    }

    /**
     * Returns false without writing for keys outside the whitelist; a null value removes the key,
     * since putString treats null as a remove.
     */
    public boolean setParameter(String key, String value) {
        if (AcceptableParameters.contains(key)) {
            applyParameter(key,value);
            return true;
        }
        return false;
    }

    private String getSerializedParameter(String key) {
        String s = prefs.getString(key, STRING_DEFAULT);
        return s.equals(STRING_DEFAULT) ? null : s;
    }

    /**
     * Blocks until the permit is free; if interrupted it only logs and still returns the inputs.
     */
    private Inputs getInputsForMutation(){
        try {
            getInputForMutation.acquire();
        }
        catch(InterruptedException e){
            Log.d("INTERRUPTED","Getting inputs for mutation was interrupted");
        }
        return getInputs();
    }

    /**
     * Each call parses a fresh Inputs from the stored text, or builds defaults when none is
     * stored, so changes show up only after setInputs.
     */
    public Inputs getInputs() {
        String s = getSerializedParameter(INPUTS);
        if (s != null)
            return new Inputs(s);
        else return new Inputs();
    }

    /**
     * Writes the inputs and then returns the permit; the release comes last so that a failing
     * write still leaves the permit with the caller's catch block.
     */
    public void setInputs(Inputs inputs) {
        applyParameter(INPUTS,inputs.getSerialized());
        getInputForMutation.release();
    }

    public Outputs getOutputs() {
        String s = getSerializedParameter(OUTPUTS);
        if (s != null)
            return new Outputs(s);
        else return new Outputs();
    }

    /**
     * Writes the stored outputs text; unlike setInputs it takes and releases no permit.
     */
    public void setOutputs(Outputs o) {
        applyParameter(OUTPUTS, o.getSerialized());
    }

    public Security getSecurity() {
        String s = getSerializedParameter(SECURITY);
        if (s != null)
            return new Security(s);
        else return new Security();
    }

    public void setSecurity(Security s) {
        applyParameter(SECURITY, s.serialize());
    }

    /**
     * Copies controller settings into plain parameters and into the inputs object, then saves the
     * inputs once at the end.
     */
    public void processConfigDataset(DatasetViewModel vm) {
        // Holds the inputs permit from here until setInputs at the end. An exception thrown in
        // between, for example from a null dataset value, gives the permit back unsaved.
        Inputs ins = getInputsForMutation();
        try {
        boolean enabled;

        // Each tag is optional; a tag absent from the dataset leaves the stored value unchanged.
        if (vm.hasTag("SYS_Firmware_Revision"))
            setParameter(FIRMWARE,vm.getParameter("SYS_Firmware_Revision").getValue());
        if (vm.hasTag("SYS_Units")) {
            Log.i("ChamberConfiguration","processConfigDataset: SYS_Units : " + vm.getParameter("SYS_Units").getValue());
            setParameter(UNITS,vm.getParameter("SYS_Units").getValue());
        }

        if (vm.hasTag("CM_Step_Type"))
            setParameter(STEP_TYPE,vm.getParameter("CM_Step_Type").getValue());

        // Humidity is enabled by any sensor value other than "Off"; its RTD flag is not touched
        // here.
        if (vm.hasTag("AI_Sensor_2")) {
            String aux = vm.getParameter("AI_Sensor_2").getValue();
            enabled = !aux.equals("Off");
            ins.setEnabled(Inputs.RELATIVE_HUMIDITY, enabled);
        }
        if (vm.hasTag("AI_Sensor_3")) {
            String aux = vm.getParameter("AI_Sensor_3").getValue();
            enabled = !aux.equals("Off");
            // Only the exact value "RTD" marks the auxiliary input as RTD; "Off" both disables it
            // and marks it as non-RTD.
            if (aux.equals("RTD"))
                ins.setIsRTD(Inputs.AUXILIARY,true);
            else
                ins.setIsRTD(Inputs.AUXILIARY,false);
            ins.setEnabled(Inputs.AUXILIARY, enabled);
        }
        // Inputs 4 to 7 pair sensors AI_Sensor_4..7 with module slots RMC_Slot_1..4 in order.
        setupRMInput(vm,ins,"AI_Sensor_4","RMC_Slot_1", Inputs.INPUT4);
        setupRMInput(vm,ins,"AI_Sensor_5","RMC_Slot_2", Inputs.INPUT5);
        setupRMInput(vm,ins,"AI_Sensor_6","RMC_Slot_3", Inputs.INPUT6);
        setupRMInput(vm,ins,"AI_Sensor_7","RMC_Slot_4", Inputs.INPUT7);

        // Precision is the digit count after the dot in the sample value, for example "12.50"
        // gives 2; humidity has no decimal tag here and keeps its stored precision.
        if (vm.hasTag("AI_Decimal_1")){
            String aux = vm.getParameter("AI_Decimal_1").getValue();
            ins.setPrecision(Inputs.TEMPERATURE,getPrecision(aux));
        }
        if (vm.hasTag("AI_Decimal_3")){
            String aux = vm.getParameter("AI_Decimal_3").getValue();
            ins.setPrecision(Inputs.AUXILIARY,getPrecision(aux));
        }
        if (vm.hasTag("AI_Decimal_4")){
            String aux = vm.getParameter("AI_Decimal_4").getValue();
            ins.setPrecision(Inputs.INPUT4,getPrecision(aux));
        }
        if (vm.hasTag("AI_Decimal_5")){
            String aux = vm.getParameter("AI_Decimal_5").getValue();
            ins.setPrecision(Inputs.INPUT5,getPrecision(aux));
        }
        if (vm.hasTag("AI_Decimal_6")){
            String aux = vm.getParameter("AI_Decimal_6").getValue();
            ins.setPrecision(Inputs.INPUT6,getPrecision(aux));
        }
        if (vm.hasTag("AI_Decimal_7")){
            String aux = vm.getParameter("AI_Decimal_7").getValue();
            ins.setPrecision(Inputs.INPUT7,getPrecision(aux));
        }

        if (vm.hasTag("DFS_Enable"))
            setParameter(DEFROST_ENABLED,vm.getParameter("DFS_Enable").getValue());

        if (vm.hasTag("CM_DLI_Enabled"))
            setParameter(DLI_ENABLED,vm.getParameter("CM_DLI_Enabled").getValue());

        // From here on the tags are checked with hasValidTag rather than hasTag, and the values
        // are trimmed before they are stored.
        if (vm.hasValidTag("Controller_Type")){
            String aux = vm.getParameter("Controller_Type").getValue();
            setParameter(GEN_2_VARIANT,aux.trim());
        }

        if (vm.hasValidTag("AI_Units_3")){
            // Trimmed and then symbol-decoded, so a unit sent as "*C" is stored as "°C".
            String aux = decodeIntellusSymbols(vm.getParameter("AI_Units_3").getValue().trim());
            setParameter(AUX_UNITS,aux);
        }
        if (vm.hasValidTag("AI_Units_4")){
            String aux = decodeIntellusSymbols(vm.getParameter("AI_Units_4").getValue().trim());
            setParameter(INPUT_4_UNITS,aux);
        }
        if (vm.hasValidTag("AI_Units_5")){
            String aux = decodeIntellusSymbols(vm.getParameter("AI_Units_5").getValue().trim());
            setParameter(INPUT_5_UNITS,aux);
        }
        if (vm.hasValidTag("AI_Units_6")){
            String aux = decodeIntellusSymbols(vm.getParameter("AI_Units_6").getValue().trim());
            setParameter(INPUT_6_UNITS,aux);
        }
        if (vm.hasValidTag("AI_Units_7")){
            String aux = decodeIntellusSymbols(vm.getParameter("AI_Units_7").getValue().trim());
            setParameter(INPUT_7_UNITS,aux);
        }
        if(vm.hasValidTag("Chamber_Serial"))
            setParameter(SERIAL_NUMBER,vm.getParameter("Chamber_Serial").getValue().trim());
        if(vm.hasValidTag("ALM_Deviation_Latching"))
            setParameter(DEVIATION_LATCHING, vm.getParameter("ALM_Deviation_Latching").getValue().trim());

        // commit changes to inputs
        setInputs(ins);
        } catch (RuntimeException e) {
            // Reached only when setInputs was not completed, so the permit is still held;
            // releasing here keeps later mutations from blocking forever.
            getInputForMutation.release();
            throw e;
        }
    }

    /**
     * Public helper that sets up one module input from its sensor tag and its slot tag; it only
     * changes the given Inputs and does not save it.
     */
    public void setupRMInput(DatasetViewModel vm, Inputs ins,
                             String aiSensor, String rmcSlot, int inputNum){
        //if the rmcSlot is attached to an input
        if (vm.hasTag(aiSensor)) {
            String auxSensor = vm.getParameter(aiSensor).getValue();
            // Enabled unless the sensor reads "Off"; only the exact value "RTD" sets the RTD type.
            ins.setEnabled(inputNum,!auxSensor.equals("Off"));
            if(auxSensor.equals("RTD"))
                ins.setIsRTD(inputNum,true);
            else
                ins.setIsRTD(inputNum,false);
        }
        //if this rmc is configured as read only
        if(vm.hasTag(rmcSlot)){
            // The slot makes the input read-only only when its value is exactly "Monitor"; any
            // other value makes it writable again.
            ins.setIsReadOnly(inputNum,vm.getParameter(rmcSlot).getValue().equals("Monitor"));
        }
    }

    /**
     * Splits on a literal dot, so "25" gives 0, "25.0" gives 1 and "1.2.3" gives 1 because only
     * the part after the first dot is counted.
     */
    private int getPrecision(String number){
        String parts[] = number.split("[.]");

        if (parts.length == 1)
            return 0;
        else
            return parts[1].length();
    }

    /**
     * Stores the seven input names after symbol decoding but without trimming; it changes only
     * whitelisted strings, so no inputs permit is taken.
     */
    public void processNamesDataset(DatasetViewModel dsvm) {
        if (dsvm.hasTag("AI_Name_1"))
            setParameter(INPUT_1_NAME,decodeIntellusSymbols(dsvm.getParameter("AI_Name_1").getValue()));
        if (dsvm.hasTag("AI_Name_2"))
            setParameter(INPUT_2_NAME,decodeIntellusSymbols(dsvm.getParameter("AI_Name_2").getValue()));
        if (dsvm.hasTag("AI_Name_3"))
            setParameter(INPUT_3_NAME,decodeIntellusSymbols(dsvm.getParameter("AI_Name_3").getValue()));
        if (dsvm.hasTag("AI_Name_4"))
            setParameter(INPUT_4_NAME,decodeIntellusSymbols(dsvm.getParameter("AI_Name_4").getValue()));
        if (dsvm.hasTag("AI_Name_5"))
            setParameter(INPUT_5_NAME,decodeIntellusSymbols(dsvm.getParameter("AI_Name_5").getValue()));
        if (dsvm.hasTag("AI_Name_6"))
            setParameter(INPUT_6_NAME,decodeIntellusSymbols(dsvm.getParameter("AI_Name_6").getValue()));
        if (dsvm.hasTag("AI_Name_7"))
            setParameter(INPUT_7_NAME,decodeIntellusSymbols(dsvm.getParameter("AI_Name_7").getValue()));
    }

    /**
     * Replaces the set-point range of all seven inputs and the high dimming thresholds of
     * auxiliary and inputs 4 to 7, then saves, under the same permit rules as
     * processConfigDataset.
     */
    public void processManualDataset(DatasetViewModel dsvm) {
        Inputs inputs = getInputsForMutation();
        try {
        inputs.setRange(Inputs.TEMPERATURE, new SettingUnit(dsvm, null, "CLC_SP_Low_1", "CLC_SP_High_1", 0));
        inputs.setRange(Inputs.RELATIVE_HUMIDITY, new SettingUnit(dsvm, null, "CLC_SP_Low_2", "CLC_SP_High_2", 0));
        inputs.setRange(Inputs.AUXILIARY, new SettingUnit(dsvm, null, "CLC_SP_Low_3", "CLC_SP_High_3", 0));
        inputs.setRange(Inputs.INPUT4, new SettingUnit(dsvm, null, "CLC_SP_Low_4", "CLC_SP_High_4", 0));
        inputs.setRange(Inputs.INPUT5, new SettingUnit(dsvm, null, "CLC_SP_Low_5", "CLC_SP_High_5", 0));
        inputs.setRange(Inputs.INPUT6, new SettingUnit(dsvm, null, "CLC_SP_Low_6", "CLC_SP_High_6", 0));
        inputs.setRange(Inputs.INPUT7, new SettingUnit(dsvm, null, "CLC_SP_Low_7", "CLC_SP_High_7", 0));

        try{
            // Thresholds are set in order, so an exception on input 5 leaves auxiliary and input 4
            // updated while inputs 5 to 7 keep the values loaded at the top; the inputs are still
            // saved after that.
            inputs.setDimmingHighThreshold(Inputs.AUXILIARY,
                    BaseStatus.parseDoubleWithoutUnits(dsvm.getParameter("CLC_SP_High_3").getValue()));
            inputs.setDimmingHighThreshold(Inputs.INPUT4,
                    BaseStatus.parseDoubleWithoutUnits(dsvm.getParameter("CLC_SP_High_4").getValue()));
            inputs.setDimmingHighThreshold(Inputs.INPUT5,
                    BaseStatus.parseDoubleWithoutUnits(dsvm.getParameter("CLC_SP_High_5").getValue()));
            inputs.setDimmingHighThreshold(Inputs.INPUT6,
                    BaseStatus.parseDoubleWithoutUnits(dsvm.getParameter("CLC_SP_High_6").getValue()));
            inputs.setDimmingHighThreshold(Inputs.INPUT7,
                    BaseStatus.parseDoubleWithoutUnits(dsvm.getParameter("CLC_SP_High_7").getValue()));
        }
        catch(NullPointerException e){
            // a high set point is missing from the dataset
        }

        setInputs(inputs);
        } catch (RuntimeException e) {
            getInputForMutation.release();
            throw e;
        }
    }

    /**
     * Reads the function of every digital output. Any function that Outputs.parseOutputType does
     * not recognise marks the device as generation 1, otherwise it is generation 2, and this also
     * holds when there are no output tags at all.
     */
    public void processOutputsDataset(DatasetViewModel dsvm){
        String tag, tagvalue;
        SparseIntArray doFuncs = new SparseIntArray();
        int indexType;
        boolean unknownOutputFound = false;

        for(DatasetParameter dsp : dsvm){
            tag = dsp.getTag();
            tagvalue = dsp.getValue();

            indexType = -1;
            if(tag.startsWith("DO_Function_")){
                // "DO_Function_" is 12 characters long, so "DO_Function_3" gives index 3; a
                // non-numeric suffix throws before anything is stored.
                int out_index = Integer.parseInt(tag.substring(12));
                indexType = Outputs.parseOutputType(tagvalue);
                if(indexType != -1)
                    doFuncs.put(out_index,indexType);
                else
                    unknownOutputFound = true;
            }
        }
        if(unknownOutputFound)
            setParameter(INTELLUS_GENERATION,"1");
        else
            setParameter(INTELLUS_GENERATION,"2");


        //process data that was parsed
        Outputs out = getOutputs();

        // Only recognised functions are applied on top of the stored outputs; outputs with unknown
        // functions keep their previous type.
        for(int i=0; i < doFuncs.size(); i++){
            out.setType(doFuncs.keyAt(i),doFuncs.valueAt(i));
        }
        setOutputs(out);
    }

    /**
     * Finds logic sources that drive dimmers or follow a sensor set point. It stores each dimmer's
     * percentage in the outputs and each linked set point as the low dimming threshold of that
     * input.
     */
    public void processLogicSourceDataset(DatasetViewModel dsvm){
        String tag,tagvalue;
        ArrayList<LightDimmingLow> dimmingLows = new ArrayList<LightDimmingLow>();
        ArrayList<String> dimmingOutputs = new ArrayList<String>();

        for(DatasetParameter dsp : dsvm){
            tag = dsp.getTag();
            tagvalue = dsp.getValue().trim(); //remove any whitespace from string
            Log.i("ChamberConfiguration","processLogicSourceDataset: Tag=" + tag + ", TagValue="+tagvalue);
            if(tag.startsWith("LGC_Source_")){ //parse only logic source tags
                // "LGC_Source_" is 11 characters long, so "LGC_Source_2" yields the logic key "2",
                // which is reused to build the LGC_Dim_Percent_ and LGC_SP_High_ tag names.
                String logic_substr = tag.substring(11);
                if(tagvalue.startsWith("Event Output ")){ //determine if the logic is controlling a dimmer
                    dimmingOutputs.add(logic_substr);
                }
                //determine whether it is connected to a sensor's set point
                if(tagvalue.startsWith("Aux Set Point / Lights") || tagvalue.startsWith("Aux Set Point"))
                    dimmingLows.add(new LightDimmingLow(logic_substr,Inputs.AUXILIARY));
                if(tagvalue.startsWith("LS1 Set Point"))
                    dimmingLows.add(new LightDimmingLow(logic_substr,Inputs.INPUT4));
                if(tagvalue.startsWith("LS2 Set Point"))
                    dimmingLows.add(new LightDimmingLow(logic_substr,Inputs.INPUT5));
                if(tagvalue.startsWith("LS3 Set Point"))
                    dimmingLows.add(new LightDimmingLow(logic_substr,Inputs.INPUT6));
                if(tagvalue.startsWith("LS4 Set Point"))
                    dimmingLows.add(new LightDimmingLow(logic_substr,Inputs.INPUT7));
            }
        }

        //Write information into the configuration
        Outputs out = getOutputs();
        // Runs before the inputs permit is taken, so a number parse failure here needs no release;
        // only the first space-separated token is parsed, for example "50 %" gives 50.
        for(String key : dimmingOutputs){
            String dim_percent_tag = "LGC_Dim_Percent_"+key;
            if(dsvm.hasTag(dim_percent_tag)){
                String parameter_value = dsvm.getParameter(dim_percent_tag).getValue();
                String[] str_parts = parameter_value.split(" ");
                int event = Integer.parseInt(key);
                int percent = Integer.parseInt(str_parts[0]);
                out.setDimming(event,percent);
            }
        }
        // Taken only after the outputs loop, so the permit is held just while the input thresholds
        // are changed.
        Inputs ins = getInputsForMutation();
        try {
        for(LightDimmingLow key : dimmingLows){
            String lgc_sp_high = "LGC_SP_High_" + key.logic;
            if(dsvm.hasTag(lgc_sp_high)){
                String parameter_value = dsvm.getParameter(lgc_sp_high).getValue();
                String[] str_parts = parameter_value.split(" ");
                // The first token is the set point, for example "22.5 C" gives 22.5, which
                // setDimmingLowThreshold stores as 22500 thousandths and flags the input as
                // dimming-linked.
                double setpoint = Double.parseDouble(str_parts[0]);
                ins.setDimmingLowThreshold(key.input,setpoint);
                ins.setHasDimmingLogic(key.input,true);
            }
        }

        //we no longer need to mutate the inputs nor outputs since all values for the logic sources
        //have been determined.
        setInputs(ins);
        } catch (RuntimeException e) {
            getInputForMutation.release();
            throw e;
        }
        // Written after setInputs, so if the inputs step throws, the dimming percentages from this
        // dataset are not saved.
        setOutputs(out);
    }

    /**
     * Pairs a logic key, as parsed from the tag suffix, with the Inputs constant of the sensor
     * whose set point it follows.
     */
    private class LightDimmingLow{
        public String logic;
        public int input;

        public LightDimmingLow(String lgc,int in){
            logic = lgc; input = in;
        }
    }

    /**
     * A null dataset is ignored and leaves the stored flag unchanged; otherwise only the summary
     * boolean from AlarmConfigStatus is kept, written with commit so it is on disk before return.
     */
    public void processAlarmDataset(DatasetViewModel dsvm){
        if(dsvm !=null){

            AlarmConfigStatus acs = new AlarmConfigStatus(dsvm,this);
            boolean isAny = acs.isAnySoftAlarmEnabled();

            SharedPreferences.Editor e = prefs.edit();

            e.putBoolean(SOFT_ALARMS_ENABLED,isAny);

            // serialize the new data
            e.commit();
        }
    }

    /**
     * Replaces each '*' with the degree sign and each '$' with the micro sign, for example "$mol"
     * becomes "µmol"; other characters and the length stay the same.
     */
    private String decodeIntellusSymbols(String name) {
        StringBuilder builder = new StringBuilder(name);
        for (int i = 0; i < builder.length(); i++) {

            if(builder.charAt(i) == '*') {
                builder.setCharAt(i, '\u00B0');
            } else if ( builder.charAt(i) == '$') {
                builder.setCharAt(i, '\u00B5');
            }
        }

        return builder.toString();
    }

    /**
     * Starts from the stored passwords, so absent tags keep their earlier values; it then
     * recomputes the activation flag before saving.
     */
    public void processSecurityDataset(DatasetViewModel dsvm) {
        Security sec = getSecurity();
        if(dsvm.hasTag("PWD_Level_1"))
            sec.passwordLevel1 = dsvm.getParameter("PWD_Level_1").getValue().trim();
        if(dsvm.hasTag("PWD_Level_2"))
            sec.passwordLevel2 = dsvm.getParameter("PWD_Level_2").getValue().trim();
        if(dsvm.hasTag("PWD_Level_3"))
            sec.passwordLevel3 = dsvm.getParameter("PWD_Level_3").getValue().trim();
        if(dsvm.hasTag("PWD_Security"))
            sec.passwordLevelSecurity = dsvm.getParameter("PWD_Security").getValue().trim();

        sec.updateIsSecurityActivated();
        setSecurity(sec);
    }

    /**
     * Per-input settings for seven inputs numbered 1 to 7; every array holds one slot per input at
     * position input minus one.
     */
    public class Inputs {
        public static final int TEMPERATURE = 1;
        public static final int RELATIVE_HUMIDITY = 2;
        public static final int AUXILIARY = 3;
        public static final int INPUT4 = 4;
        public static final int INPUT5 = 5;
        public static final int INPUT6 = 6;
        public static final int INPUT7 = 7;

        private static final int ENABLED_SIZE = 7;

        private boolean enabled[];
        private int types[];
        /**
         * Arrays of int start at 0, which is TYPE_RTD, so any input whose type is never set
         * reports isRTD true.
         */
        private static final int TYPE_RTD = 0;
        private static final int TYPE_OTHER = 1;
        private int precision[];
        private SettingUnit[] ranges;
        private boolean[] readOnly;
        private boolean[] hasDimmingLogic;
        /**
         * Thresholds are kept as long thousandths of the set-point value, so 22.5 is stored as
         * 22500.
         */
        private long[] dimmingLowThreshold;
        private long[] dimmingHighThreshold;

        /**
         * Default high threshold is UML_MAX - 1 = 9999 thousandths, which reads back as 9.999.
         */
        private static final long UML_MAX = 10000;

        /**
         * Runs the default constructor first, so fields the text omits keep their defaults;
         * deserialize then replaces arrays, and any array with the wrong length is reset before
         * certain slots are forced.
         */
        private Inputs(String serialized) {
            this();
            deserialize(serialized);
            // A wrong-length enabled array is replaced with all false, then index 0 is forced
            // true.
            if (enabled.length != ENABLED_SIZE)
                enabled = new boolean[ENABLED_SIZE];
            // temperature has to be enabled in this version
            enabled[0] = true;

            if (ranges.length != ENABLED_SIZE)
                ranges = new SettingUnit[ENABLED_SIZE];

            if (types.length != ENABLED_SIZE) {
                types = new int[ENABLED_SIZE];
            }
            // Temperature and humidity are always treated as non-RTD and writable after loading,
            // whatever the text said.
            types[0] = TYPE_OTHER;
            types[1] = TYPE_OTHER;
            if (readOnly.length != ENABLED_SIZE) {
                readOnly = new boolean[ENABLED_SIZE];
            }
            readOnly[0] = false;
            readOnly[1] = false;
            readOnly[2] = false;
            if (hasDimmingLogic.length != ENABLED_SIZE) {
                hasDimmingLogic = new boolean[ENABLED_SIZE];
            }
            hasDimmingLogic[0] = false;
            hasDimmingLogic[1] = false;
            if (dimmingLowThreshold.length != ENABLED_SIZE) {
                dimmingLowThreshold = new long[ENABLED_SIZE];
                for (int i = 0; i < dimmingLowThreshold.length; i++)
                    dimmingLowThreshold[i] = 1;
            }
            if (dimmingLowThreshold.length != ENABLED_SIZE) {
                dimmingHighThreshold = new long[ENABLED_SIZE];
                for (int i = 0; i < dimmingHighThreshold.length; i++) {
                    dimmingHighThreshold[i] = UML_MAX - 1;
                }
            }
        }

        /**
         * Defaults: only temperature enabled, no ranges, precision 0, inputs 1 to 3 non-RTD, the
         * others RTD, nothing read-only, low threshold 0.001, high threshold 9.999.
         */
        public Inputs() {
            enabled = new boolean[ENABLED_SIZE];
            // temperature has to be enabled in this version
            enabled[0] = true;
            ranges = new SettingUnit[ENABLED_SIZE];
            precision = new int[ENABLED_SIZE];
            types = new int[ENABLED_SIZE];
            types[0] = TYPE_OTHER;
            types[1] = TYPE_OTHER;
            types[2] = TYPE_OTHER;
            readOnly = new boolean[ENABLED_SIZE];
            readOnly[0] = false;
            readOnly[1] = false;
            readOnly[2] = false;
            hasDimmingLogic = new boolean[ENABLED_SIZE];
            hasDimmingLogic[0] = false;
            hasDimmingLogic[1] = false;
            dimmingLowThreshold = new long[ENABLED_SIZE];
            for(int i=0; i<dimmingLowThreshold.length; i++)
                dimmingLowThreshold[i] = 1;
            dimmingHighThreshold = new long[ENABLED_SIZE];
            for(int i=0; i<dimmingHighThreshold.length; i++) {
                dimmingHighThreshold[i] = UML_MAX - 1;
            }
        }

        public boolean hasDimmingLogic(int input){
            // The test is > 0 rather than >= 0, so temperature (input 1) always reports false, the
            // same as its slot, which the constructors force to false.
            if(input-1 > 0 && input - 1< hasDimmingLogic.length)
                return hasDimmingLogic[input-1];
            return false;
        }

        public void setHasDimmingLogic(int input, boolean hdl){
            if(!(input-1 >= 0 && input-1 < hasDimmingLogic.length))
                return;
            hasDimmingLogic[input-1] = hdl;

        }

        public double getDimmingLowThreshold(int input){
            if(!(input-1 >= 0 && input-1 < dimmingLowThreshold.length))
                return 0.0;
            // Converts back from thousandths, so 22500 gives 22.5; an input outside 1 to 7 yields
            // 0.0.
            return dimmingLowThreshold[input-1]/1000.0;
        }

        public void setDimmingLowThreshold(int input, double value){
            if(!(input-1 >= 0 && input-1 < dimmingLowThreshold.length))
                return;
            //internal representation is in thousandths
            dimmingLowThreshold[input-1] = Math.round(value*1000.0);
        }

        public double getDimmingHighThreshold(int input){
            if(!(input-1 >= 0 && input-1 < dimmingHighThreshold.length))
                return 0.0;
            return dimmingHighThreshold[input-1]/1000.0;
        }

        public void setDimmingHighThreshold(int input, double value){
            if(!(input-1 >= 0 && input-1 < dimmingHighThreshold.length))
                return;
            //internal representation is in thousandths
            dimmingHighThreshold[input-1] = Math.round(value*1000.0);
        }

        // input numbering starts at 1
        // converted into array thus -1

        public boolean isEnabled(int input) {
            boolean ret = false;
            if ((input -1 >= 0) && (input -1 < enabled.length)) {
                if (input - 1 == 0)
                    ret = true; // input1 must be enabled always
                else
                    ret = enabled[input -1];
            }
            return ret;
        }
        /**
         * Counts an input only when it is enabled and not read-only; temperature is always
         * enabled, so it counts unless it is marked read-only.
         */
        public boolean isEnabledAndWritable(int input){
            return isEnabled(input) && !isReadOnly(input);
        }

        /**
         * Checks inputs 1 to 7 in turn, so the result lies between 0 and 7.
         */
        public int numberOfEnabledAndWritableInputs(){
            int count=0;
            int[] inputs = {Inputs.TEMPERATURE,Inputs.RELATIVE_HUMIDITY,
                            Inputs.AUXILIARY,Inputs.INPUT4,
                            Inputs.INPUT5,Inputs.INPUT6,
                            Inputs.INPUT7};
            for(int in : inputs){
                if(isEnabled(in) && !isReadOnly(in))
                    count++;
            }
            return count;
        }
        /**
         * Input 1 lands in the first branch, so setEnabled(TEMPERATURE, false) stores false, yet
         * isEnabled still reports true and a reload forces the slot back to true.
         */
        public void setEnabled(int input, boolean val) {
            if ((input -1 >= 0) && (input -1 < enabled.length)) {
                enabled[input -1] = val;
            }
            else if (input-1 == 0) {
                enabled[input-1] = true; // input1 must be enabled always
            }
        }

        public boolean isRTD(int input){
            if(input - 1 >= 0 && input - 1 < types.length)
                return types[input - 1] == TYPE_RTD;
            return false;
        }

        public void setIsRTD(int input, boolean val){
            if(input - 1 >= 0 && input - 1 < types.length) {
                if (val)
                    types[input - 1] = TYPE_RTD;
                else
                    types[input - 1] = TYPE_OTHER;
            }
        }

        public boolean isReadOnly(int input){
            if(input - 1 >= 0 && input -1 < readOnly.length)
                return readOnly[input - 1];
            return false;
        }

        public void setIsReadOnly(int input, boolean val){
            if(input - 1 >= 0 && input - 1 < readOnly.length)
                readOnly[input - 1] = val;
        }

        public void setPrecision(int input, int prec) {
            if ((input-1 >= 0) && (input-1 < precision.length))
                precision[input-1] = prec;
        }

        public int getPrecision(int input) {
            if(input-1 >= 0 && input-1 < precision.length)
                return precision[input-1];
            return 0;
        }

        /**
         * Has no range check, so i must be 1 to 7; getMaximum and getMinimum also need a range for
         * that input, from setRange or from loaded text, since Inputs() leaves all ranges null.
         */
        private void setRange(int i, SettingUnit r) {
            ranges[i-1] = r;
        }

        public double getMaximum(int i){
            return ranges[i-1].getMaximum();
        }

        public double getMinimum(int i) {
            return ranges[i-1].getMinimum();
        }

        /**
         * Private, but the outer class can call it, which is how setInputs obtains the text to
         * store.
         */
        private String getSerialized() {
            return serialize();
        }

        /**
         * Field order, joined by ':': enabled, precision, types, readOnly, hasDimmingLogic,
         * dimmingLowThreshold, then one field per range, with null ranges written as a zero
         * SettingUnit. Inside a field, values are joined by '.'. A default Inputs begins
         * "1.0.0.0.0.0.0:0.0.0.0.0.0.0:1.1.1.0.0.0.0:…".
         */
        private String serialize() {
            String s = "";
            String defaultUnit = (new SettingUnit(0.0, 0.0, 0.0, 0)).getSerialized();

            for (boolean b : enabled) {
                s = b ? (s + "1") : (s + "0");
                s += ".";
            }
            // Drops the trailing '.' left by the loop before the field separator is added.
            s = s.substring(0, s.length() - 1);
            s += ":";

            for (int i : precision) {
                s += i + ".";
            }
            s = s.substring(0, s.length() - 1);
            s += ":";

            for (int i : types) {
                s += i + ".";
            }
            s = s.substring(0, s.length() - 1);
            s += ":";

            for (boolean b : readOnly) {
                s = b ? (s + "1") : (s + "0");
                s += ".";
            }
            s = s.substring(0, s.length() - 1);
            s += ":";

            for (boolean b : hasDimmingLogic) {
                s = b ? (s + "1") : (s + "0");
                s += ".";
            }
            s = s.substring(0,s.length()-1);
            s += ":";

            for(long l: dimmingLowThreshold){
                s += l + ".";
            }
            s = s.substring(0,s.length()-1);

            // deserialize splits the whole text on ':', so a range reads back in its own field
            // only if its serialized text contains no ':'.
            for (SettingUnit u : ranges) {
                if(u==null)
                    s += ":" + defaultUnit;
                else
                    s += ":" + u.getSerialized();
            }
            return s;
        }

        /**
         * Reads fields by position and overwrites an array only when its field is present, so
         * older text with fewer fields keeps the constructor defaults for the rest. A non-numeric
         * precision, type or threshold throws NumberFormatException out of getInputs.
         */
        private void deserialize(String s) {
            String[] params = s.split("[:]");

            int start = 0;

            if (params.length > 0) {
                String enableds[] = params[start].split("[.]");
                enabled = new boolean[enableds.length];
                for (int i = 0; i< enabled.length; i++)
                    enabled[i] = enableds[i].equals("1");
            }
            if (params.length > 1) {
                String precisions[] = params[start + 1].split("[.]");
                precision = new int[precisions.length];
                for (int i = 0; i < precision.length; i++)
                    precision[i] = Integer.parseInt(precisions[i]);
            }

            if(params.length>2){
                String stypes[] = params[start + 2].split("[.]");
                types = new int[stypes.length];
                for (int i = 0; i < types.length; i++)
                    types[i] = Integer.parseInt(stypes[i]);
            }
            if(params.length>3){
                String stypes[] = params[start + 3].split("[.]");
                readOnly = new boolean[stypes.length];
                for (int i = 0; i < readOnly.length; i++)
                    readOnly[i] = stypes[i].equals("1");
            }
            if(params.length>4){
                String stypes[] = params[start + 4].split("[.]");
                hasDimmingLogic = new boolean[stypes.length];
                for (int i = 0; i<hasDimmingLogic.length; i++)
                    hasDimmingLogic[i] = stypes[i].equals("1");
            }
            if(params.length>5){
                String stypes[] = params[start + 5].split("[.]");
                dimmingLowThreshold = new long[stypes.length];
                for(int i=0; i<dimmingLowThreshold.length; i++)
                    dimmingLowThreshold[i] = Long.parseLong(stypes[i]);
            }

            // the remaining parts are the ranges
            for (int i = 6; i < params.length; i++) {
                ranges[i-6] = new SettingUnit(params[i]);
            }
        }

        public int numberOfInputs() { return ENABLED_SIZE; }
    }

    /**
     * Holds the level 3, 2 and 1 passwords and the security password, stored in that order joined
     * by '.'.
     */
    public class Security {
        private static final String passwordLevel3Default = "0003";
        private static final String passwordLevel2Default = "0002";
        private static final String passwordLevel1Default = "0001";
        private static final String passwordLevelSecurityDefault = "1111";

        /**
         * Resets all four passwords to their defaults and clears the activation flag through
         * updateIsSecurityActivated.
         */
        protected void setToDefaults() {
            passwordLevel3 = passwordLevel3Default;
            passwordLevel2 = passwordLevel2Default;
            passwordLevel1 = passwordLevel1Default;
            passwordLevelSecurity = passwordLevelSecurityDefault;
            updateIsSecurityActivated();
        }

        public static final int LEVEL_SECURITY = 0;
        public static final int LEVEL_1 = 1;
        public static final int LEVEL_2 = 2;
        public static final int LEVEL_3 = 3;
        public static final int LEVEL_INVALID = -1;

        private String passwordLevel3;
        private String passwordLevel2;
        private String passwordLevel1;
        private String passwordLevelSecurity;
        private boolean isSecurityActivated;

        public Security() {
            setToDefaults();
        }

        /**
         * Loads from stored text and then derives the activation flag from what was loaded.
         */
        public Security(String s) {
            deserialize(s);
            updateIsSecurityActivated();
        }

        private void deserialize(String s) {
            String passwords[] = s.split("[.]");
            // Any count other than four, for example from a password containing '.', discards all
            // four and falls back to the defaults.
            if (passwords.length != 4) {
                Log.i("ChamberConfiguration", "Security.deserialize: incorrect number of passwords " + passwords.length);
                setToDefaults();
                return;
            }
            passwordLevel3 = passwords[0];
            passwordLevel2 = passwords[1];
            passwordLevel1 = passwords[2];
            passwordLevelSecurity = passwords[3];
        }

        /**
         * A null or empty password is written as that level's default, so clearing a password is
         * saved as restoring its default.
         */
        private String serialize() {
            String s = "";

            s += isStringNullOrEmpty(passwordLevel3) ? passwordLevel3Default : passwordLevel3;
            s += ".";
            s += isStringNullOrEmpty(passwordLevel2) ? passwordLevel2Default : passwordLevel2;
            s += ".";
            s += isStringNullOrEmpty(passwordLevel1) ? passwordLevel1Default : passwordLevel1;
            s += ".";
            s += isStringNullOrEmpty(passwordLevelSecurity) ? passwordLevelSecurityDefault : passwordLevelSecurity;

            return s;
        }

        private boolean isStringNullOrEmpty(String s) {
            return s == null || s.isEmpty();
        }

        public String getSerialized() {
            return serialize();
        }

        public String getPasswordLevel3Default() {
            return passwordLevel3Default;
        }
        public String getPasswordLevel2Default() {
            return passwordLevel2Default;
        }
        public String getPasswordLevel1Default() {
            return passwordLevel1Default;
        }
        public String getPasswordLevelSecurityDefault() {
            return passwordLevelSecurityDefault;
        }

        public String getPasswordLevel3() {
            return passwordLevel3;
        }
        public String getPasswordLevel2() {
            return passwordLevel2;
        }
        public String getPasswordLevel1() {
            return passwordLevel1;
        }
        public String getPasswordLevelSecurity() {
            return passwordLevelSecurity;
        }

        public boolean isSecurityActivated() { return isSecurityActivated; }

        /**
         * Only 4-character input is compared, in the order security, level 1, level 2, level 3, so
         * if two levels share a password, the earlier one wins; with defaults, "0002" gives
         * LEVEL_2 and "12345" gives LEVEL_INVALID.
         */
        public int getSecurityLevelForPassword(String p) {
            int ret = LEVEL_INVALID;
            if (p != null && p.length() == 4) {
                if (p.equals(passwordLevelSecurity))
                    ret = LEVEL_SECURITY;
                else if (p.equals(passwordLevel1))
                    ret = LEVEL_1;
                else if (p.equals(passwordLevel2))
                    ret = LEVEL_2;
                else if (p.equals(passwordLevel3))
                    ret = LEVEL_3;
            }
            return ret;
        }

        /**
         * Security counts as activated as soon as any one of the four passwords differs from its
         * default.
         */
        private void updateIsSecurityActivated() {
            if (passwordLevel3Default.equals(passwordLevel3) &&
                    passwordLevel2Default.equals(passwordLevel2) &&
                    passwordLevel1Default.equals(passwordLevel1) &&
                    passwordLevelSecurityDefault.equals(passwordLevelSecurity))
                isSecurityActivated = false;
            else
                isSecurityActivated = true;
        }
    }
}
