-- IntellusData.sql: source of the protocol database shipped as the asset IntellusData.db3.
-- Build: sqlite3 target/assets/IntellusData.db3 < src/main/db/IntellusData.sql
-- Read (read-only) by services/IntellusDataSource.java; layout per protocol.md 1.2 and 1.5.
--   datasets / commands    : name -> id, ids equal DatabaseConstants.dataset / .command
--   datasetcommands        : _id = dataset id, one row per (dataset, command) the app sends
--   datasetparametertags   : tags appended to every read request (TagRequired=1); Writeable=1 marks
--                            tags the app also writes (documentation only, never queried by the app)
--   parameterunits         : exactly one row per XML element name; the reply decoder drops any element
--                            without a row. Suffix '' keeps the whole reply text (values with spaces).
-- The script can be run again on an existing file: it drops and rebuilds every table.

PRAGMA journal_mode = DELETE;
PRAGMA user_version = 1;

BEGIN;

DROP TABLE IF EXISTS datasets;
DROP TABLE IF EXISTS commands;
DROP TABLE IF EXISTS datasetcommands;
DROP TABLE IF EXISTS datasetparametertags;
DROP TABLE IF EXISTS parameterunits;

CREATE TABLE datasets (_id INTEGER PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE commands (_id INTEGER PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE datasetcommands (
  _id INTEGER NOT NULL,            -- dataset id (not unique)
  CommandId INTEGER NOT NULL,
  UrlText TEXT NOT NULL,           -- appended to the base URL "http://host[:port]/"
  CommandText TEXT NOT NULL,       -- "name=value[&name=value...]"
  UNIQUE(_id, CommandId));
CREATE TABLE datasetparametertags (
  DatasetId INTEGER NOT NULL, Tag TEXT NOT NULL,
  Writeable INTEGER NOT NULL DEFAULT 0, TagRequired INTEGER NOT NULL DEFAULT 1);
CREATE TABLE parameterunits (
  Tag TEXT NOT NULL, Name TEXT, Units TEXT,
  Suffix TEXT NOT NULL DEFAULT '',
  Minimum TEXT NOT NULL DEFAULT '0', Maximum TEXT NOT NULL DEFAULT '0',
  Type TEXT, Multiplier INTEGER NOT NULL DEFAULT 1);

-- Several parameterunits rows for one tag would switch the decoder to suffix matching and drop
-- values such as "Aux Input"; a (dataset, tag) pair is listed once. Both indexes also serve the
-- lookups by Tag=? and DatasetId=?.
CREATE UNIQUE INDEX parameterunits_tag ON parameterunits (Tag);
CREATE UNIQUE INDEX datasetparametertags_dataset_tag ON datasetparametertags (DatasetId, Tag);

-- ---------------------------------------------------------------------------------------------
-- datasets: DatabaseConstants.dataset (_id = number, name = field name)
-- ---------------------------------------------------------------------------------------------
INSERT INTO datasets (_id, name) VALUES
  (1, 'temperature'), (2, 'humidity'), (3, 'auxiliary'), (4, 'lights'), (5, 'lightsonoff'),
  (6, 'lightsdim'), (7, 'lightslife'), (8, 'control'), (9, 'currenttemp'), (10, 'alarmstatus'),
  (11, 'config'), (12, 'inputnames'), (13, 'time'), (14, 'mode'), (15, 'miscstatus'),
  (16, 'outputs'), (17, 'outputsrm'), (18, 'logicsource'), (19, 'logicsource2'), (20, 'logicsource3'),
  (21, 'logicsource4'), (22, 'logicsource5'), (23, 'alarmconfig'), (24, 'alarmconfig2'), (25, 'manual'),
  (26, 'inputlimits'), (27, 'diurnal'), (28, 'defrost'), (29, 'execute'), (30, 'write'),
  (31, 'programs'), (32, 'readprogram'), (33, 'alterprogram'), (34, 'readsequence'), (35, 'altersequence'),
  (36, 'run'), (37, 'runsequnce'), (38, 'dli'), (39, 'calibration'), (40, 'calibration2'),
  (41, 'security'), (42, 'datalog'), (43, 'realtime'), (44, 'transfer'), (45, 'diagnostic_part0'),
  (46, 'diagnostic_part1'), (47, 'diagnostic_part2'), (48, 'diagnostic_part3'), (49, 'diagnostic_part4'),
  (50, 'diagnostic_part5'), (51, 'diagnostic_part6'), (52, 'diag_6_1_test'), (53, 'diag_6_2_test'),
  (54, 'diag_6_3_test'), (55, 'diag_6_4_test'), (56, 'diag_6_5_test'), (57, 'diag_6_6_test'),
  (58, 'test1'), (59, 'test2'), (60, 'test3'), (61, 'test4'), (62, 'test5'), (63, 'test6'),
  (64, 'testshortread'), (65, 'readtoolong'), (66, 'invalid'), (67, 'a2018bytes'), (68, 'savestate'),
  (69, 'restorestate'), (70, 'programtype'), (71, 'network'), (72, 'rhsource'), (73, 'downloadfirmware'),
  (74, 'channels'), (75, 'alarmconfig3'), (76, 'manualCLCMethods'), (77, 'setpointstatus'),
  (78, 'setpointstatus2'), (79, 'dofunctionset1'), (80, 'dofunctionset2'), (81, 'dofunctionset3'),
  (82, 'dofunctionset4'), (83, 'dofunctionset5'), (84, 'setpointstatus3');

-- ---------------------------------------------------------------------------------------------
-- commands: DatabaseConstants.command ("read" and "menu" are looked up by name in App)
-- ---------------------------------------------------------------------------------------------
INSERT INTO commands (_id, name) VALUES
  (1, 'read'), (2, 'write'), (3, 'menu'), (4, 'list'), (5, 'run'), (6, 'runprogram'),
  (7, 'readprogram'), (8, 'addstep'), (9, 'deleteprogram'), (10, 'runmanual'), (11, 'rundiurnal'),
  (12, 'rundli'), (13, 'runsequence'), (14, 'readsequence'), (15, 'deletesequence'),
  (16, 'datalogsingle'), (17, 'datalog5minute'), (18, 'save'), (19, 'restore'), (20, 'download');

-- ---------------------------------------------------------------------------------------------
-- datasetcommands: the (dataset, command) pairs of protocol.md 2.4.
-- UrlText = dataset name + '.xml', CommandText = 'Cmd=' + command name,
-- e.g. (8, 3, 'control.xml', 'Cmd=menu'), (30, 2, 'write.xml', 'Cmd=write').
-- Bluetooth waits for </control> etc. after command 3 (menu) and for </Req> after any other command.
-- ---------------------------------------------------------------------------------------------
INSERT INTO datasetcommands (_id, CommandId, UrlText, CommandText)
SELECT d._id, c._id, d.name || '.xml', 'Cmd=' || c.name
FROM (VALUES
  -- reads and subscriptions with command 3 (menu)
  (4, 3), (5, 3), (6, 3), (7, 3), (8, 3), (10, 3), (11, 3),
  -- reads with command 1 (read)
  (11, 1), (12, 1), (13, 1), (14, 1), (15, 1), (16, 1), (17, 1),
  (18, 1), (19, 1), (20, 1), (21, 1), (22, 1), (23, 1), (24, 1), (75, 1),
  (25, 1), (26, 1), (27, 1), (28, 1), (38, 1), (39, 1), (40, 1), (41, 1), (43, 1), (44, 1),
  (45, 1), (46, 1), (47, 1), (48, 1), (49, 1), (50, 1), (51, 1),
  (70, 1), (71, 1), (72, 1), (74, 1), (76, 1), (77, 1), (78, 1), (84, 1),
  -- settings write
  (30, 2),
  -- programs: list, read, delete, add step; sequences: read
  (31, 4), (32, 7), (33, 9), (33, 8), (34, 14),
  -- run actions
  (36, 6), (36, 10), (36, 11), (36, 12), (37, 13),
  -- firmware update buttons
  (68, 18), (69, 19), (73, 20),
  -- inferred for the missing SequenceWriter and datalog fetcher
  (35, 15), (35, 8), (42, 16), (42, 17)
) AS p
JOIN datasets AS d ON d._id = p.column1
JOIN commands AS c ON c._id = p.column2
ORDER BY d._id, c._id;

-- ---------------------------------------------------------------------------------------------
-- datasetparametertags (protocol.md section 3)
-- Numbered families: one line per (dataset, prefix, first, last, suffix, Writeable), expanded to
-- prefix || n || suffix for n = first..last. Single tags follow per dataset.
-- No rows for 30-37 (writes and list/program/sequence replies), 68, 69, 73.
-- ---------------------------------------------------------------------------------------------
CREATE TEMP TABLE tagfamily (DatasetId INTEGER, Prefix TEXT, First INTEGER, Last INTEGER, Suffix TEXT, Writeable INTEGER);
INSERT INTO tagfamily VALUES
  -- 4 lights (e-mail body)
  (4, 'EO_', 1, 47, '_On_Off', 0), (4, 'EO_', 1, 47, '_Dim', 0),
  -- 1 = 5 + 6 + 7 lights (merged by App)
  (5, 'EO_', 1, 47, '_On_Off', 1),
  (6, 'EO_', 1, 47, '_Dim', 1),
  (7, 'EO_', 1, 47, '_Life', 1),
  -- 8 control
  (8, 'PV_', 1, 7, '', 0), (8, 'SP_', 1, 7, '', 0),
  -- 10 alarmstatus
  (10, 'Input', 4, 7, '_Soft_High', 0), (10, 'Input', 4, 7, '_Soft_Low', 0),
  -- 11 config
  (11, 'AI_Sensor_', 2, 7, '', 0), (11, 'RMC_Slot_', 1, 4, '', 0),
  (11, 'AI_Decimal_', 3, 7, '', 0), (11, 'AI_Units_', 3, 7, '', 0),
  -- 12 inputnames
  (12, 'AI_Name_', 1, 7, '', 0),
  -- 16 outputs, 17 outputsrm
  (16, 'DO_Function_', 1, 24, '', 0),
  (17, 'DO_Function_', 25, 47, '', 0),
  -- 18 = 18..22 logic sources (merged by App); a logic number stays within one part
  (18, 'LGC_Source_', 1, 10, '', 0), (18, 'LGC_SP_High_', 1, 10, '', 0), (18, 'LGC_Dim_Percent_', 1, 10, '', 0),
  (19, 'LGC_Source_', 11, 20, '', 0), (19, 'LGC_SP_High_', 11, 20, '', 0), (19, 'LGC_Dim_Percent_', 11, 20, '', 0),
  (20, 'LGC_Source_', 21, 30, '', 0), (20, 'LGC_SP_High_', 21, 30, '', 0), (20, 'LGC_Dim_Percent_', 21, 30, '', 0),
  (21, 'LGC_Source_', 31, 40, '', 0), (21, 'LGC_SP_High_', 31, 40, '', 0), (21, 'LGC_Dim_Percent_', 31, 40, '', 0),
  (22, 'LGC_Source_', 41, 47, '', 0), (22, 'LGC_SP_High_', 41, 47, '', 0), (22, 'LGC_Dim_Percent_', 41, 47, '', 0),
  -- 75 alarmconfig3 (third part of 23): inputs 4..7 and the control methods
  (75, 'ALM_Input', 4, 7, '_Alarm_Enable', 0), (75, 'ALM_Input', 4, 7, '_Alarm_Sides', 0),
  (75, 'ALM_Input', 4, 7, '_Soft_Alarm_High', 1), (75, 'ALM_Input', 4, 7, '_Soft_Alarm_Low', 1),
  (75, 'CLC_Method_', 2, 7, 'A', 0), (75, 'CLC_Method_', 2, 7, 'B', 0),
  -- 25 manual
  (25, 'CM_SP_', 1, 7, '_Manual', 1), (25, 'CLC_SP_Low_', 1, 7, '', 0), (25, 'CLC_SP_High_', 1, 7, '', 0),
  (25, 'CLC_Enable_In', 4, 7, '_1', 1), (25, 'CLC_Enable_In', 4, 7, '_2', 1),
  (25, 'CLC_Method_', 2, 7, 'A', 0), (25, 'CLC_Method_', 2, 7, 'B', 0),
  -- 26 inputlimits
  (26, 'CLC_SP_Low_', 1, 7, '', 0), (26, 'CLC_SP_High_', 1, 7, '', 0),
  -- 27 diurnal
  (27, 'CM_SP_', 1, 7, '_Day', 1), (27, 'CM_SP_', 1, 7, '_Night', 1),
  -- 28 defrost
  (28, 'DFS_Start_', 1, 6, '', 1),
  -- 38 dli
  (38, 'CM_DLI_SP_', 1, 7, '_Day', 1), (38, 'CM_DLI_SP_', 1, 7, '_Night', 1), (38, 'AI_Name_', 2, 7, '', 0),
  -- 39 calibration (inputs 1..3), 40 calibration2 (inputs 4..7)
  (39, 'AI_Mult_Offset_Temp_', 1, 3, '_Day', 1), (39, 'AI_Mult_Offset_Temp_', 1, 3, '_Night', 1),
  (39, 'AI_Mult_Offset_Point_', 1, 3, '_Day', 1), (39, 'AI_Mult_Offset_Point_', 1, 3, '_Night', 1),
  (39, 'AI_Offset_', 1, 3, '_Day', 1), (39, 'AI_Offset_', 1, 3, '_Night', 1),
  (40, 'AI_Offset_', 4, 7, '_Day', 1), (40, 'AI_Offset_', 4, 7, '_Night', 1),
  -- 41 security
  (41, 'PWD_Level_', 1, 3, '', 1),
  -- 45..51 diagnostics (DiagnosticStatus.loadPart0..6)
  (45, 'AI_Sensor_', 2, 7, '', 0),
  (46, 'CLC_Method_', 2, 7, 'A', 0), (46, 'CLC_Method_', 2, 7, 'B', 0),
  (48, 'AI_Offset_', 1, 7, '_Day', 0), (48, 'AI_Offset_', 1, 4, '_Night', 0),
  (49, 'AI_Offset_', 5, 7, '_Night', 0),
  -- 71 network (inferred)
  (71, 'Cloud_Server_IP', 1, 4, '', 0),
  -- 74 channels
  (74, 'CLC_Method_', 2, 7, 'A', 0), (74, 'CLC_Method_', 2, 7, 'B', 0),
  (74, 'CLC_Enable_In', 4, 7, '_1', 0), (74, 'CLC_Enable_In', 4, 7, '_2', 0),
  -- 76 manualCLCMethods
  (76, 'CLC_Method_', 2, 7, 'A', 0), (76, 'CLC_Method_', 2, 7, 'B', 0),
  -- 77 + 78 + 84 set point status (e-mail)
  (77, 'PV_', 1, 7, '', 0), (77, 'SP_', 1, 7, '', 0),
  (78, 'AI_Name_', 1, 7, '', 0), (78, 'AI_Sensor_', 2, 7, '', 0);

WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 127)
INSERT INTO datasetparametertags (DatasetId, Tag, Writeable, TagRequired)
SELECT f.DatasetId, f.Prefix || n.i || f.Suffix, f.Writeable, 1
FROM tagfamily AS f JOIN n ON n.i BETWEEN f.First AND f.Last
ORDER BY f.DatasetId, f.rowid, n.i;

DROP TABLE tagfamily;

INSERT INTO datasetparametertags (DatasetId, Tag, Writeable) VALUES
  -- 10 alarmstatus (Silence_Buzzer is written to 30 but never read)
  (10, 'Temp_Soft_High', 0), (10, 'Temp_Soft_Low', 0), (10, 'RH_Soft_High', 0), (10, 'RH_Soft_Low', 0),
  (10, 'Aux_Soft_High', 0), (10, 'Aux_Soft_Low', 0), (10, 'Temp_Safety_High', 0), (10, 'Temp_Safety_Low', 0),
  (10, 'Aux_Safety_High', 0), (10, 'Aux_Safety_Low', 0), (10, 'Deviation_High', 0), (10, 'Deviation_Low', 0),
  (10, 'Lifetime_Alarm', 0), (10, 'Temp_Limit2_High', 0), (10, 'Temp_Limit2_Low', 0),
  -- 11 config
  (11, 'SYS_Firmware_Revision', 0), (11, 'SYS_Units', 0), (11, 'CM_Step_Type', 0), (11, 'AI_Decimal_1', 0),
  (11, 'DFS_Enable', 0), (11, 'CM_DLI_Enabled', 0), (11, 'Controller_Type', 0), (11, 'Chamber_Serial', 0),
  (11, 'ALM_Deviation_Latching', 0),
  -- 13 time
  (13, 'SYS_Current_Time', 1), (13, 'ELAP_Step_Time_Remaining', 0),
  -- 14 mode
  (14, 'UI_Current_Info', 0), (14, 'CM_Step_Type', 0), (14, 'CM_DAY_NIGHT_MODE', 0),
  -- 15 miscstatus
  (15, 'Limit2_PV', 0),
  -- 23 alarmconfig: temperature, deviation, safety source
  (23, 'ALM_Temp_Alarm_Enable', 0), (23, 'ALM_Temp_Alarm_Sides', 0), (23, 'ALM_Safety_Alarm_Source', 0),
  (23, 'ALM_Temp_Safety_Alarm_High', 1), (23, 'ALM_Temp_Safety_Alarm_Low', 1),
  (23, 'ALM_Temp_Limit2_Alarm_High', 1), (23, 'ALM_Temp_Limit2_Alarm_Low', 1),
  (23, 'ALM_Temp_Soft_Alarm_High', 1), (23, 'ALM_Temp_Soft_Alarm_Low', 1),
  (23, 'ALM_Deviation_Alarm_Activate', 1), (23, 'ALM_Deviation_Alarm_High', 1), (23, 'ALM_Deviation_Alarm_Low', 1),
  (23, 'ALM_Deviation_Latching', 1), (23, 'ALM_Deviation_Buzzer_Activate', 1),
  -- 24 alarmconfig2: RH, auxiliary, light lifetime
  (24, 'ALM_Rh_Alarm_Enable', 0), (24, 'ALM_Rh_Alarm_Sides', 0),
  (24, 'ALM_Rh_Soft_Alarm_High', 1), (24, 'ALM_Rh_Soft_Alarm_Low', 1),
  (24, 'ALM_Aux_Alarm_Enable', 0), (24, 'ALM_Aux_Alarm_Sides', 0),
  (24, 'ALM_Aux_Safety_Alarm_High', 1), (24, 'ALM_Aux_Safety_Alarm_Low', 1),
  (24, 'ALM_Aux_Soft_Alarm_High', 1), (24, 'ALM_Aux_Soft_Alarm_Low', 1),
  (24, 'EO_Light_Life_Alarm', 1),
  -- 25 manual
  (25, 'CLC_Enable_Rh_1', 1), (25, 'CLC_Enable_Rh_2', 1), (25, 'CLC_Enable_Aux_1', 1), (25, 'CLC_Enable_Aux_2', 1),
  -- 27 diurnal
  (27, 'CM_DIURNAL_DAY_START_TIME', 1), (27, 'CM_DIURNAL_DAY_END_TIME', 1), (27, 'CM_DIURNAL_DAY_EVENTS', 1),
  -- 28 defrost
  (28, 'DFS_Defrosts', 1), (28, 'DFS_Duration', 1), (28, 'DFS_Defrost_Active_Temp', 0),
  -- 38 dli
  (38, 'CM_Daily_Light_Integral', 1), (38, 'CM_DLI_DAY_START_TIME', 1), (38, 'CM_DLI_DAY_END_TIME', 1),
  (38, 'CM_DLI_Day_Events', 1), (38, 'CM_DLI_Input_Source', 0),
  -- 39 calibration
  (39, 'AI_Multiple_Temp_Offsets', 1), (39, 'AI_Offset_Limit2_Day', 1), (39, 'AI_Offset_Limit2_Night', 1),
  -- 40 calibration2: the input 4..7 pages write AI_Multiple_Temp_Offsets with the value read from
  -- this dataset (No when absent), so it is read here too and a save keeps the current setting
  (40, 'AI_Multiple_Temp_Offsets', 1),
  -- 41 security
  (41, 'PWD_Security', 1),
  -- 42 datalog (inferred, protocol.md 8): record string plus the slot it belongs to
  (42, 'Data', 0), (42, 'Day', 1), (42, 'Minute', 1),
  -- 43 realtime (inferred; only the arrival is used)
  (43, 'Real_Time_Year', 0), (43, 'Real_Time_Month', 0), (43, 'Real_Time_Day', 0),
  (43, 'Real_Time_Hour', 0), (43, 'Real_Time_Minute', 0), (43, 'Real_Time_Second', 0),
  -- 44 transfer (inferred; Export_Data and Cancel_Data_Transfer are written to 30 but never read)
  (44, 'USB_Present', 0), (44, 'Data_Transferring', 0), (44, 'Data_Transfer_Days', 1),
  (44, 'Data_Days_Remaining', 0), (44, 'Data_Mins_Remaining', 0),
  -- 45 diagnostic_part0
  (45, 'DFS_Defrosts', 0), (45, 'Controller_Type', 0), (45, 'AI_Multiple_Temp_Offsets', 0),
  -- 47 diagnostic_part2
  (47, 'Service_Phone', 0), (47, 'Chamber_Serial', 0), (47, 'Chamber_Model', 0), (47, 'SYS_Firmware_Revision', 0),
  (47, 'SYS_Current_Time', 0), (47, 'Last_Power_Up', 0), (47, 'Program_Type', 0), (47, 'UI_Current_Info', 0),
  (47, 'CM_DLI_Accrued', 0), (47, 'ALM_Temp_Safety_Alarm_High', 0), (47, 'ALM_Temp_Safety_Alarm_Low', 0),
  (47, 'ALM_Temp_Limit2_Alarm_High', 0), (47, 'ALM_Temp_Limit2_Alarm_Low', 0),
  -- 49 diagnostic_part4
  (49, 'CLC_Enable_Rh_1', 0), (49, 'CLC_Enable_Rh_2', 0), (49, 'CLC_Enable_Aux_1', 0), (49, 'CLC_Enable_Aux_2', 0),
  (49, 'CLC_Enable_In4_1', 0), (49, 'CLC_Enable_In4_2', 0), (49, 'CLC_Enable_In5_1', 0), (49, 'CLC_Enable_In5_2', 0),
  (49, 'CLC_Enable_In6_1', 0),
  -- 50 diagnostic_part5
  (50, 'CLC_Enable_In6_2', 0), (50, 'CLC_Enable_In7_1', 0), (50, 'CLC_Enable_In7_2', 0), (50, 'DFS_Defrosts', 0),
  (50, 'Ambient_Temp', 0), (50, 'IP_Method', 0), (50, 'Active_IP', 0), (50, 'Fixed_IP_Address', 0),
  (50, 'Subnet_Mask', 0), (50, 'Default_Gateway', 0), (50, 'MAC_Address', 0), (50, 'Network_Connected', 0),
  -- 51 diagnostic_part6
  (51, 'SD_Present', 0),
  -- 70 programtype (inferred)
  (70, 'Program_Type', 1),
  -- 71 network (inferred; what the missing network pages write is unknown)
  (71, 'IP_Method', 0), (71, 'Active_IP', 0), (71, 'Fixed_IP_Address', 0), (71, 'Subnet_Mask', 0),
  (71, 'Default_Gateway', 0), (71, 'MAC_Address', 0), (71, 'Network_Connected', 0), (71, 'Bluetooth_Enabled', 0),
  (71, 'Cloud_Connection_Enabled', 0), (71, 'Cloud_Connection_Type', 0), (71, 'Cloud_Server_IP_String', 0),
  (71, 'Cloud_Default_Port', 0), (71, 'Cloud_Secure_Port', 0),
  -- 72 rhsource
  (72, 'AI_Sensor_2', 0), (72, 'CLC_Method_2A', 0), (72, 'CLC_Method_2B', 0),
  (72, 'CLC_Enable_Rh_1', 0), (72, 'CLC_Enable_Rh_2', 0),
  (72, 'ENS_Hum_Enable_Source', 0), (72, 'ENS_Hum_Enable_Logic', 0), (72, 'ENS_Hum_Enable_Side', 0),
  (72, 'ENS_Hum_Enable_High_SP', 0), (72, 'ENS_Hum_Enable_Low_SP', 0),
  (72, 'ENS_Dehum_Enable_Source', 0), (72, 'ENS_Dehum_Enable_Logic', 0), (72, 'ENS_Dehum_Enable_Side', 0),
  (72, 'ENS_Dehum_Enable_High_SP', 0), (72, 'ENS_Dehum_Enable_Low_SP', 0),
  (72, 'CLC_SP_High_1', 0), (72, 'CLC_SP_Low_1', 0),
  -- 74 channels
  (74, 'CLC_Enable_Rh_1', 0), (74, 'CLC_Enable_Rh_2', 0), (74, 'CLC_Enable_Aux_1', 0), (74, 'CLC_Enable_Aux_2', 0),
  -- 84 setpointstatus3
  (84, 'Unique_Controller_ID', 0);

-- ---------------------------------------------------------------------------------------------
-- parameterunits: every element name that can appear in a reply or a write, i.e. every
-- DatabaseConstants.parameter tag, plus CM_DLI_SP_3_Night (read and written by DliStatus) and the
-- request arguments Step and Iteration. Defaults: Suffix '', Minimum/Maximum '0', Multiplier 1.
-- Not listed on purpose: Uri, Tags, Cmd, Item, Success, Error (handled by the encoder/decoder).
-- ---------------------------------------------------------------------------------------------
CREATE TEMP TABLE unitfamily (Prefix TEXT, First INTEGER, Last INTEGER, Suffix TEXT);
INSERT INTO unitfamily VALUES
  -- present values and set points (8, 77; datalog columns)
  ('PV_', 1, 7, ''), ('SP_', 1, 7, ''),
  -- outputs and lights (4, 5, 6, 7, 16, 17)
  ('DO_Function_', 1, 47, ''),
  ('EO_', 1, 47, '_On_Off'), ('EO_', 1, 47, '_Dim'), ('EO_', 1, 47, '_Life'),
  -- logic sources (18..22)
  ('LGC_Source_', 1, 47, ''), ('LGC_SP_High_', 1, 47, ''), ('LGC_Dim_Percent_', 1, 47, ''),
  -- inputs: names, sensors, units, decimals (AI_Decimal_1 is a single tag below), remote slots
  ('AI_Name_', 1, 7, ''), ('AI_Sensor_', 2, 7, ''), ('AI_Units_', 3, 7, ''), ('AI_Decimal_', 3, 7, ''),
  ('RMC_Slot_', 1, 4, ''),
  -- calibration offsets
  ('AI_Offset_', 1, 7, '_Day'), ('AI_Offset_', 1, 7, '_Night'),
  ('AI_Mult_Offset_Temp_', 1, 3, '_Day'), ('AI_Mult_Offset_Temp_', 1, 3, '_Night'),
  ('AI_Mult_Offset_Point_', 1, 3, '_Day'), ('AI_Mult_Offset_Point_', 1, 3, '_Night'),
  -- control limits, methods and enables
  ('CLC_SP_Low_', 1, 7, ''), ('CLC_SP_High_', 1, 7, ''),
  ('CLC_Method_', 2, 7, 'A'), ('CLC_Method_', 2, 7, 'B'),
  ('CLC_Enable_In', 4, 7, '_1'), ('CLC_Enable_In', 4, 7, '_2'),
  -- manual, diurnal and DLI set points (CM_DLI_SP_3_Night included)
  ('CM_SP_', 1, 7, '_Manual'), ('CM_SP_', 1, 7, '_Day'), ('CM_SP_', 1, 7, '_Night'),
  ('CM_DLI_SP_', 1, 7, '_Day'), ('CM_DLI_SP_', 1, 7, '_Night'),
  -- alarm configuration and alarm status of inputs 4..7
  ('ALM_Input', 4, 7, '_Alarm_Enable'), ('ALM_Input', 4, 7, '_Alarm_Sides'),
  ('ALM_Input', 4, 7, '_Soft_Alarm_High'), ('ALM_Input', 4, 7, '_Soft_Alarm_Low'),
  ('Input', 4, 7, '_Soft_High'), ('Input', 4, 7, '_Soft_Low'),
  -- defrost starts, timers
  ('DFS_Start_', 1, 6, ''), ('TMR_', 1, 6, '_Time'),
  -- security, network
  ('PWD_Level_', 1, 3, ''), ('Cloud_Server_IP', 1, 4, ''),
  -- program list (31)
  ('File_', 1, 127, '_Name'),
  -- program steps (32 reply, 33 write): <Step_k><Time/><SP1/>..<SP7/><EO1/>..<EO47/></Step_k>;
  -- sequence steps (34): <Step_k><Name/><Iterations/></Step_k>
  ('Step_', 1, 96, ''), ('SP', 1, 7, ''), ('EO', 1, 47, '');

WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 127)
INSERT INTO parameterunits (Tag)
SELECT f.Prefix || n.i || f.Suffix
FROM unitfamily AS f JOIN n ON n.i BETWEEN f.First AND f.Last
ORDER BY f.rowid, n.i;

DROP TABLE unitfamily;

INSERT INTO parameterunits (Tag) VALUES
  -- alarm status (10)
  ('Temp_Soft_High'), ('Temp_Soft_Low'), ('RH_Soft_High'), ('RH_Soft_Low'), ('Aux_Soft_High'), ('Aux_Soft_Low'),
  ('Temp_Safety_High'), ('Temp_Safety_Low'), ('Aux_Safety_High'), ('Aux_Safety_Low'),
  ('Deviation_High'), ('Deviation_Low'), ('Lifetime_Alarm'), ('Temp_Limit2_High'), ('Temp_Limit2_Low'),
  ('Silence_Buzzer'),
  -- alarm configuration (23, 24)
  ('ALM_Temp_Alarm_Enable'), ('ALM_Temp_Alarm_Sides'), ('ALM_Safety_Alarm_Source'),
  ('ALM_Temp_Safety_Alarm_High'), ('ALM_Temp_Safety_Alarm_Low'),
  ('ALM_Temp_Limit2_Alarm_High'), ('ALM_Temp_Limit2_Alarm_Low'),
  ('ALM_Temp_Soft_Alarm_High'), ('ALM_Temp_Soft_Alarm_Low'),
  ('ALM_Deviation_Alarm_Activate'), ('ALM_Deviation_Alarm_High'), ('ALM_Deviation_Alarm_Low'),
  ('ALM_Deviation_Latching'), ('ALM_Deviation_Buzzer_Activate'),
  ('ALM_Rh_Alarm_Enable'), ('ALM_Rh_Alarm_Sides'), ('ALM_Rh_Soft_Alarm_High'), ('ALM_Rh_Soft_Alarm_Low'),
  ('ALM_Aux_Alarm_Enable'), ('ALM_Aux_Alarm_Sides'),
  ('ALM_Aux_Safety_Alarm_High'), ('ALM_Aux_Safety_Alarm_Low'), ('ALM_Aux_Soft_Alarm_High'), ('ALM_Aux_Soft_Alarm_Low'),
  ('EO_Light_Life_Alarm'),
  -- configuration and system (11, 13, 14, 15, 47)
  ('SYS_Firmware_Revision'), ('SYS_Units'), ('SYS_Current_Time'), ('SYS_Login_Level'), ('AI_Decimal_1'),
  ('Controller_Type'), ('Chamber_Serial'), ('Chamber_Model'), ('Service_Phone'), ('Customer_ID'),
  ('Unique_Controller_ID'), ('Last_Power_Up'), ('Ambient_Temp'), ('Limit2_PV'), ('Digital_Input_Safety'),
  ('UI_Current_Info'), ('ELAP_Step_Time_Remaining'), ('Program_Type'),
  -- control modes and step type (14)
  ('CM_Step_Type'), ('CM_DAY_NIGHT_MODE'), ('CM_RAMPING_MODE'), ('CM_NON_RAMPING_MODE'), ('CM_NR_DIURNAL_MODE'),
  ('CM_SP_1_Timer'), ('CM_SP_2_Timer'),
  -- diurnal (27)
  ('CM_DIURNAL_DAY_START_TIME'), ('CM_DIURNAL_DAY_END_TIME'), ('CM_DIURNAL_DAY_EVENTS'),
  -- DLI (11, 38, 47)
  ('CM_DLI_Enabled'), ('CM_DLI_MODE'), ('CM_Daily_Light_Integral'), ('CM_DLI_DAY_START_TIME'),
  ('CM_DLI_DAY_END_TIME'), ('CM_DLI_Day_Events'), ('CM_DLI_Input_Source'), ('CM_DLI_Accrued'),
  -- defrost (11, 28)
  ('DFS_Enable'), ('DFS_Defrosts'), ('DFS_Duration'), ('DFS_Defrost_Active_Temp'),
  -- calibration (39, 40)
  ('AI_Multiple_Temp_Offsets'), ('AI_Offset_Limit2_Day'), ('AI_Offset_Limit2_Night'),
  ('AI_Offset_1_Timer'), ('AI_Offset_2_Timer'),
  -- control enables (25, 72, 74)
  ('CLC_Enable_Rh_1'), ('CLC_Enable_Rh_2'), ('CLC_Enable_Aux_1'), ('CLC_Enable_Aux_2'),
  -- humidify / dehumidify enable sources (72)
  ('ENS_Hum_Enable_Source'), ('ENS_Hum_Enable_Logic'), ('ENS_Hum_Enable_Side'),
  ('ENS_Hum_Enable_High_SP'), ('ENS_Hum_Enable_Low_SP'),
  ('ENS_Dehum_Enable_Source'), ('ENS_Dehum_Enable_Logic'), ('ENS_Dehum_Enable_Side'),
  ('ENS_Dehum_Enable_High_SP'), ('ENS_Dehum_Enable_Low_SP'),
  -- security (41)
  ('PWD_Security'),
  -- real time clock (43) and datalog (42)
  ('Real_Time_Year'), ('Real_Time_Month'), ('Real_Time_Day'),
  ('Real_Time_Hour'), ('Real_Time_Minute'), ('Real_Time_Second'),
  ('Data'), ('Day'), ('Minute'),
  -- datalog transfer to the controller's USB stick (44; written to 30)
  ('USB_Present'), ('SD_Present'), ('Data_Transferring'), ('Data_Transfer_Days'),
  ('Data_Days_Remaining'), ('Data_Mins_Remaining'), ('Export_Data'), ('Cancel_Data_Transfer'),
  -- network (50, 71)
  ('IP_Method'), ('Active_IP'), ('Fixed_IP_Address'), ('Subnet_Mask'), ('Default_Gateway'), ('MAC_Address'),
  ('Network_Connected'), ('Bluetooth_Enabled'), ('Cloud_Connection_Enabled'), ('Cloud_Connection_Type'),
  ('Cloud_Server_IP_String'), ('Cloud_Default_Port'), ('Cloud_Secure_Port'),
  -- programs and sequences (32..37): reply elements and request arguments
  ('File_Name'), ('Time'), ('Name'), ('Iterations'), ('Start_Step'), ('Start_Step_Error'),
  ('File'), ('Step'), ('Iteration'), ('Quantity'),
  -- remaining DatabaseConstants.parameter names
  ('ERROR_1'), ('ERROR_2'), ('ERROR_3'), ('Test_Invalid');

UPDATE parameterunits SET Name = Tag, Units = '', Type = '';

-- Picker bounds read by the setting screens (protocol.md 1.3 / 1.5)
UPDATE parameterunits SET Minimum = '-50', Maximum = '150' WHERE Tag IN (
  'ALM_Temp_Safety_Alarm_High', 'ALM_Temp_Safety_Alarm_Low',
  'ALM_Temp_Limit2_Alarm_High', 'ALM_Temp_Limit2_Alarm_Low',
  'ALM_Temp_Soft_Alarm_High', 'ALM_Temp_Soft_Alarm_Low',
  'AI_Mult_Offset_Point_1_Day', 'AI_Mult_Offset_Point_2_Day', 'AI_Mult_Offset_Point_3_Day',
  'AI_Mult_Offset_Point_1_Night', 'AI_Mult_Offset_Point_2_Night', 'AI_Mult_Offset_Point_3_Night');
UPDATE parameterunits SET Minimum = '0', Maximum = '100' WHERE Tag IN (
  'ALM_Rh_Soft_Alarm_High', 'ALM_Rh_Soft_Alarm_Low', 'CM_Daily_Light_Integral');
UPDATE parameterunits SET Minimum = '-999', Maximum = '9999' WHERE Tag IN (
  'ALM_Aux_Safety_Alarm_High', 'ALM_Aux_Safety_Alarm_Low', 'ALM_Aux_Soft_Alarm_High', 'ALM_Aux_Soft_Alarm_Low');
UPDATE parameterunits SET Minimum = '0', Maximum = '20' WHERE Tag IN (
  'ALM_Deviation_Alarm_High', 'ALM_Deviation_Alarm_Low');
UPDATE parameterunits SET Minimum = '0', Maximum = '99999' WHERE Tag = 'EO_Light_Life_Alarm';
UPDATE parameterunits SET Minimum = '-50', Maximum = '50' WHERE Tag = 'DFS_Defrost_Active_Temp';
UPDATE parameterunits SET Minimum = '-20', Maximum = '20' WHERE Tag IN ('AI_Offset_2_Day', 'AI_Offset_2_Night');
-- integer strings (Integer.parseInt); DFS_Duration bounds are minutes although its value is seconds
UPDATE parameterunits SET Minimum = '0', Maximum = '6' WHERE Tag = 'DFS_Defrosts';
UPDATE parameterunits SET Minimum = '1', Maximum = '120' WHERE Tag = 'DFS_Duration';

-- Device unit of EO_n_Dim is 0.01 %: LightsStatus divides by 100 on read, the write scaler multiplies.
-- Everything else stays 1 (EO_n_Life and EO_Light_Life_Alarm are divided too, so never 0).
UPDATE parameterunits SET Multiplier = 100 WHERE Tag GLOB 'EO_[0-9]*_Dim';

COMMIT;
