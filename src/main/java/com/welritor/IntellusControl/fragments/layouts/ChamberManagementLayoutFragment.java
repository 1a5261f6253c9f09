/*
 * Manages stored chambers: a spinner lists their names, and a child panel shows either the
 * selected chamber's summary or one page of an add/edit wizard. wizardStepNumber records the panel
 * state: -1 for summary or idle, and 0, 1 and 2 for the name, type and details pages. Each panel
 * change goes through updateWizardFragment, which runs the outgoing page's onLeave hook, swaps the
 * panel, then refreshes button labels and enabling. Activation compares the chamber with the saved
 * ChamberConfiguration, starts a new connection and saves it only when they differ, then opens the
 * login activity. The storage object is opened in onCreate and closed in onDestroy.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.activities.LoginActivity;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.fragments.chamberWizard.BaseChamberWizardFragment;
import com.welritor.IntellusControl.fragments.chamberWizard.ChamberSummaryFragment;
import com.welritor.IntellusControl.fragments.chamberWizard.ChamberWizardBluetoothDetailsFragment;
import com.welritor.IntellusControl.fragments.chamberWizard.ChamberWizardNameFragment;
import com.welritor.IntellusControl.fragments.chamberWizard.ChamberWizardTypeFragment;
import com.welritor.IntellusControl.fragments.chamberWizard.ChamberWizardWirelessDetailsFragment;
import com.welritor.IntellusControl.utilities.KeyboardUtility;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConnectionInformation;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberManagementStorage;

import java.util.ArrayList;

/**
 * Allows chambers to be managed (added, deleted, edited).
 */
public class ChamberManagementLayoutFragment extends BaseValueChangeFragment implements BaseChamberWizardFragment.OnRequestNextListener {
    /**
     * Prefix for the extra keys this fragment puts on the login intent.
     */
    private static final String KEY_PREFIX = "com.welritor.Intellus.BaseActivity.";
    /**
     * Public so the receiving activity can read the same key; the value is true when activation
     * started a new connection and false when the chamber already matched the saved configuration.
     */
    public static final String SHOW_CONFIG_DIALOG = KEY_PREFIX + "SHOW_CONFIG_DIALOG";
    /**
     * Tag of the single fragment in the wizard panel; every lookup of the current page goes
     * through this tag in the child fragment manager.
     */
    private static final String wizard_tag = "wizardPanel";

    private Spinner selectChamberName;
    private Button addChamber;
    private Button editChamber;
    private Button deleteChamber;
    private Button activateChamber;

    private Button nextStep;
    private Button previousStep;
    /**
     * -1 means no wizard is running. 0, 1 and 2 are the name, type and details pages. Next,
     * Previous, button labels and main-button enabling all branch on this value.
     */
    private int wizardStepNumber = -1;

    private ChamberManagementStorage storage;
    /**
     * Backing list owned by chamberNameAdapter; updateChamberNames changes it in place so the
     * adapter sees the new contents.
     */
    private ArrayList<String> chamberNames;
    private ArrayAdapter<String> chamberNameAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onCreateView reads chamber names from it.
        storage = new ChamberManagementStorage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_chamber_management_layout, container, false);

        selectChamberName = (Spinner) v.findViewById(R.id.spinner_chamber_names);
        addChamber = (Button) v.findViewById(R.id.button_add_chamber);
        editChamber = (Button) v.findViewById(R.id.button_edit_chamber);
        deleteChamber = (Button) v.findViewById(R.id.button_delete_chamber);
        activateChamber = (Button) v.findViewById(R.id.button_set_active);
        nextStep = (Button) v.findViewById(R.id.button_next);
        previousStep = (Button) v.findViewById(R.id.button_previous);

        chamberNames = new ArrayList<>();
        chamberNameAdapter = new ArrayAdapter<>(getActivity(), R.layout.sequence_adapter_text, chamberNames);
        selectChamberName.setAdapter(chamberNameAdapter);

        // Fills the spinner from storage before any listener is attached.
        updateChamberNames();

        addChamber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding starts the wizard at step 0 with an empty connection record.
                ChamberWizardNameFragment fragment = ChamberWizardNameFragment.newInstance(new ChamberConnectionInformation());
                updateWizardFragment(fragment, 0);
            }
        });

        editChamber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing starts the same wizard, seeded with the stored record for the name
                // selected in the spinner.
                ChamberWizardNameFragment fragment = ChamberWizardNameFragment.newInstance(storage.getChamberInformation(getCurrentChamberName()));
                updateWizardFragment(fragment, 0);
            }
        });

        deleteChamber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Delete chamber");
                alertDialog.setMessage("Are you sure you want to delete chamber " + getCurrentChamberName() + "? This cannot be undone.");
                alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The name is read again when the user confirms, then the panel returns to
                        // an empty summary at step -1, and the spinner list is reloaded so the
                        // deleted name disappears.
                        storage.deleteChamber(getCurrentChamberName());
                        updateWizardFragment(ChamberSummaryFragment.newInstance(new ChamberConnectionInformation()), -1);

                        updateChamberNames();

                        dialog.dismiss();
                    }
                });

                alertDialog.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.create().show();
            }
        });

        activateChamber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntellusControlApplication app = ((BaseActivity)getActivity()).getApp();
                // Comes from the fragment now in the panel, not from storage. It is null when the
                // panel is empty. A panel holding a record with no type, such as an empty one,
                // makes this click do nothing.
                ChamberConnectionInformation info = getCurrentConnectionInfo();
                if(info == null || info.getType() == null) {
                    return;
                }

                Intent i = new Intent(getActivity(), LoginActivity.class);
                // A login screen below this one gets the intent (onNewIntent shows the dialog)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                ChamberConfiguration config = new ChamberConfiguration(getActivity());
                // Only the Bluetooth branch sets this, so Bluetooth queues its configuration
                // requests and the other paths send them at once.
                boolean useQueuedConfigurationRequests = false;

                // When the selected chamber matches the saved configuration, no connection is made
                // and the login screen is told not to show the configuration dialog.
                if(!matchesConfigConnectionInfo(info, config)) {
                    if(info.getType().equals("Ethernet")) {
                        // addressString must be "http://192.168.254.254/" form
                        String addressString = "http://" + info.getAddress() + "/";
                        app.sendNetworkConnect(addressString);

                        config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.connectionType", "Ethernet");
                        config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.address", addressString);
                        config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.name", getCurrentChamberName());
                    }
                    else if(info.getType().equals("USB")) {
                        app.sendUsbConnect();

                        config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.connectionType", "USB");
                        // USB saves a null address. Objects.equals in matchesConfigConnectionInfo
                        // therefore matches a USB record whose address is also null.
                        config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.address", null);
                        config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.name", getCurrentChamberName());
                    }
                    else if(info.getType().equals("Bluetooth")) {
                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        // If the adapter is off, the click stops here, before any connection
                        // attempt or configuration change.
                        if(!(btAdapter.getState() == BluetoothAdapter.STATE_ON)) {
                            Toast.makeText(getActivity(), "Bluetooth is not on. Please enable bluetooth.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // When this fails, the saved configuration is left unchanged and no login
                        // screen starts, so the previous chamber stays the recorded one.
                        boolean btSuccessful = app.sendBluetoothConnect(info.getAddress());
                        if(!btSuccessful) {
                            Toast.makeText(getActivity(), "Tablet is not paired with Intellus. " +
                                    "Please pair with Intellus using Settings.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.connectionType", "Bluetooth");
                        config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.address", info.getAddress());
                        config.setParameter("com.welritor.IntellusControl.ChamberConfiguration.name", getCurrentChamberName());

                        useQueuedConfigurationRequests = true;
                    }

                    // Reached for any type that differs from the saved configuration, including
                    // one that matches none of the three branches above.
                    i.putExtra(SHOW_CONFIG_DIALOG, true);
                    if(useQueuedConfigurationRequests) {
                        app.queueConfigurationRequests();
                    }
                    else {
                        app.sendConfigurationRequests();
                    }
                }
                else {
                    i.putExtra(SHOW_CONFIG_DIALOG, false);
                }

                startActivity(i);
            }
        });

        selectChamberName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Picking a name shows that chamber's summary and sets step -1, which ends any
                // running wizard and re-enables the main buttons.
                ChamberSummaryFragment fragment = ChamberSummaryFragment.newInstance(storage.getChamberInformation(getCurrentChamberName()));
                updateWizardFragment(fragment, -1);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                doNextStep();

            }
        });

        previousStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtility.hideSoftKeyboard(getActivity());

                // Read before the panel is replaced, so the record edited on the current page is
                // handed to the previous page.
                ChamberConnectionInformation info = getCurrentConnectionInfo();

                // At step 0 the button reads Cancel. It discards wizard edits by reloading the
                // stored record for the selected name, and falls back to a bare wizard fragment
                // when storage has none.
                if(wizardStepNumber == 0) {

                    info = storage.getChamberInformation(getCurrentChamberName());

                    BaseChamberWizardFragment fragment = (info == null ) ? new BaseChamberWizardFragment() : ChamberSummaryFragment.newInstance(info);

                    updateWizardFragment(fragment, -1);

                }
                else if(wizardStepNumber == 1) {
                    ChamberWizardNameFragment fragment = ChamberWizardNameFragment.newInstance(info);
                    updateWizardFragment(fragment, 0);

                }
                else if(wizardStepNumber == 2) {

                    // Going back to the type page rebuilds it with the list of type names from
                    // storage, as doNextStep does.
                    ChamberWizardTypeFragment fragment = ChamberWizardTypeFragment.newInstance(info, storage.getTypeNames());
                    updateWizardFragment(fragment, 1);

                }
            }
        });

        return v;
    }

    /**
     * The outgoing page's onLeave runs first, while it is still attached. The step number is set
     * before the button refresh because both refresh methods read it.
     */
    private void updateWizardFragment(Fragment fragment, int wizardStepNumb) {
        doWizardOnLeave();

        replaceWizardFragment(fragment);
        wizardStepNumber = wizardStepNumb;

        updateWizardButtons();
        updateMainButtons();
    }

    /**
     * Removes the old panel, wires this fragment as the page's next-request listener, and adds the
     * new page under the same tag.
     */
    private void replaceWizardFragment(Fragment fragment) {

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment wizardFragment = fm.findFragmentByTag(wizard_tag);
        if(wizardFragment != null) {
            ft.remove(wizardFragment);
        }

        if(fragment instanceof BaseChamberWizardFragment) {
            ((BaseChamberWizardFragment)fragment).setRequestNextListener(this);
        }

        ft.add(R.id.layout_wizard_panel, fragment, wizard_tag);
        // commitNow makes the new page visible to findFragmentByTag at once;
        // getCurrentConnectionInfo and doWizardOnLeave called right after rely on this.
        ft.commitNow();

    }

    private ChamberConnectionInformation getCurrentConnectionInfo() {

        FragmentManager fm = getChildFragmentManager();
        // The cast expects the panel to hold a BaseChamberWizardFragment; every page this class
        // installs is one.
        BaseChamberWizardFragment fragment = (BaseChamberWizardFragment)fm.findFragmentByTag(wizard_tag);

        return (fragment == null) ? null : fragment.getConnectionInformation();

    }

    private void doWizardOnLeave() {

        FragmentManager fm = getChildFragmentManager();
        BaseChamberWizardFragment fragment = (BaseChamberWizardFragment)fm.findFragmentByTag(wizard_tag);

        if(fragment != null) {
            fragment.onLeave();
        }

    }

    private void updateWizardButtons() {
        // The Previous/Next bar is shown only while a wizard page is active.
        if (wizardStepNumber != -1) {
            getView().findViewById(R.id.layout_wizard_buttons).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.layout_wizard_buttons).setVisibility(View.GONE);
        }

        // Step 0 labels Previous as Cancel because it leaves the wizard. Step 2 labels Next as
        // Save because doNextStep stores the record there.
        if(wizardStepNumber == 0) {
            previousStep.setText("Cancel");
            nextStep.setText("Next");
        }
        else if(wizardStepNumber == 1) {

            previousStep.setText("Prev");
            nextStep.setText("Next");
        }
        else if(wizardStepNumber == 2) {

            previousStep.setText("Prev");
            nextStep.setText("Save");
        }
    }

    private void updateMainButtons() {
        // Add, edit, delete and activate are disabled during the wizard so the selection and
        // storage cannot change under an open edit.
        boolean enabled = (wizardStepNumber == -1);
        addChamber.setEnabled(enabled);
        editChamber.setEnabled(enabled);
        deleteChamber.setEnabled(enabled);
        activateChamber.setEnabled(enabled);
    }

    private String getCurrentChamberName() {
        // Returns null when the spinner has no items, for example when storage holds no chambers.
        return (String)selectChamberName.getSelectedItem();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the storage opened in onCreate.
        storage.close();
    }

    private void updateChamberNames() {
        chamberNames.clear();
        chamberNames.addAll(storage.getChamberNames());
        chamberNameAdapter.notifyDataSetChanged();
    }

    private boolean matchesConfigConnectionInfo(ChamberConnectionInformation info, ChamberConfiguration config) {
        String addressString = info.getType().equals("Ethernet") ? "http://" + info.getAddress() + "/" : info.getAddress();
        // A match needs all three saved values to be equal: type, address and name. Any saved
        // value still unset fails the type and name checks.
        return info.getType().equals(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.connectionType"))
                && java.util.Objects.equals(addressString, config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.address"))
                && info.getName().equals(config.getParameter("com.welritor.IntellusControl.ChamberConfiguration.name"));
    }

    @Override
    public void requestNext() {
        // Called by a wizard page asking to advance; it behaves exactly like the Next button.
        doNextStep();
    }

    protected void doNextStep() {

        KeyboardUtility.hideSoftKeyboard(getActivity());

        ChamberConnectionInformation info = getCurrentConnectionInfo();

        // Step 0 moves to the type page, step 1 to a details page chosen by type, and step 2 saves
        // and returns to the summary.
        if(wizardStepNumber == 0) {

            ChamberWizardTypeFragment fragment = ChamberWizardTypeFragment.newInstance(info, storage.getTypeNames());
            updateWizardFragment(fragment, 1);

        }
        else if(wizardStepNumber == 1) {
            // The type page stores the chosen type into info, as the details page does at step 2.
            doWizardOnLeave();
            // Only Ethernet and Bluetooth have a details page; for any other type no branch runs
            // and the wizard stays on step 1.
            if(info.getType().equals("Ethernet")) {

                ChamberWizardWirelessDetailsFragment fragment = ChamberWizardWirelessDetailsFragment.newInstance(info);
                updateWizardFragment(fragment, 2);

            }
            else if(info.getType().equals("Bluetooth")) {

                ChamberWizardBluetoothDetailsFragment fragment = ChamberWizardBluetoothDetailsFragment.newInstance(info);
                updateWizardFragment(fragment, 2);

            }
        }
        else if(wizardStepNumber == 2) {

            // Runs the details page's onLeave before saving, so its final edits can reach info
            // before it is written to storage.
            doWizardOnLeave();

            storage.setChamberInformation(info);

            // The summary shows the record read back from storage under the saved name, not the
            // in-memory copy.
            ChamberSummaryFragment fragment = ChamberSummaryFragment.newInstance(storage.getChamberInformation(info.getName()));
            updateWizardFragment(fragment, -1);

            updateChamberNames();
            // Reloads the names first so the new or renamed chamber is in the adapter, then
            // selects it by looking up its position.
            selectChamberName.setSelection(chamberNameAdapter.getPosition(info.getName()));
        }
    }
}
