/*
 * Drives a relay-control screen with five pages: relays, inputs, outputs, alarms and relay
 * settings. A radio menu and a swipeable page layout are kept in step with each other. Relay,
 * input, output and alarm data come from content providers. Content observers post debounced
 * handler messages that re-read the data into the list adapters. The selected relay, set by a tap
 * or by the relay refresh, is the target of every SMS command, status request and alarm
 * confirmation. New relays come from INI-format config files, found by scanning external storage
 * or picked in a file browser, and are stored through the providers.
 */
package com.beldabex.smarcom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.beldabex.android.ui.PageLayout;
import com.beldabex.android.util.FileScanner;
import com.beldabex.smarcom.R;
import com.beldabex.smarcom.adapter.AlarmAdapter;
import com.beldabex.smarcom.adapter.FilesAdapter;
import com.beldabex.smarcom.adapter.InputAdapter;
import com.beldabex.smarcom.adapter.OutputAdapter;
import com.beldabex.smarcom.adapter.RelayAdapter;
import com.beldabex.smarcom.adapter.SettingsAdapter;
import com.beldabex.smarcom.entry.Alarm;
import com.beldabex.smarcom.entry.Input;
import com.beldabex.smarcom.entry.Output;
import com.beldabex.smarcom.entry.Relay;
import com.beldabex.smarcom.provider.AlarmProvider;
import com.beldabex.smarcom.provider.InputProvider;
import com.beldabex.smarcom.provider.OutputProvider;
import com.beldabex.smarcom.provider.RelayProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.ini4j.Config;
import org.ini4j.Ini;

public class Main extends Activity implements FileScanner.FileScannerListener, DialogInterface.OnClickListener,
        View.OnClickListener, Handler.Callback, AdapterView.OnItemClickListener, PageLayout.OnPageListener,
        RadioGroup.OnCheckedChangeListener, DialogInterface.OnCancelListener {

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the created dialogs are
     * also kept in fields so click and cancel callbacks can tell them apart by identity.
     */
    private static final int DIALOG_FILE_SCANNER = 1;

    private static final int DIALOG_ALARM_DETAILS = 2;

    private static final int DIALOG_CONFIRM_DELETE = 3;

    /**
     * Message codes for handleMessage; each one reloads one list, and the observers below remove a
     * pending copy before posting so only one of each is queued.
     */
    private static final int MSG_REFRESH_RELAY = 1;

    private static final int MSG_REFRESH_INPUT = 2;

    private static final int MSG_REFRESH_OUTPUT = 3;

    private static final int MSG_REFRESH_ALARM = 4;

    /**
     * Request code for the file browser, matched in onActivityResult to import the chosen file.
     */
    private static final int REQ_CODE_FILE = 1;

    /**
     * Broadcast action carried by the PendingIntent passed to SmsManager in sendTextMessage and
     * listened for by smsSentReceiver, registered in onCreate.
     */
    public static final String ACTION_SMS_SENT = "com.beldabex.smarcom.SMS_SENT_ACTION";

    private AlarmAdapter alarmAdapter;

    private ImageButton addButton;

    /** The "Call" button at the bottom of ListView. */
    private Button callButtonOutputs;

    private View footerOutputs;

    private ListView alarmListview, settingsListview;

    private InputAdapter inputAdapter;

    private ListView inputListview;

    /**
     * Shared with configFilesAdapter: cleared in onPrepareDialog, filled by onFileFound during a
     * scan, and indexed by the tapped position in the file dialog's click handler.
     */
    private List<File> configFiles;

    private FilesAdapter configFilesAdapter;

    private OutputAdapter outputAdapter;

    private ListView outputListview;

    /**
     * Target of outgoing SMS commands; set by a tap on the relay list or by the relay refresh, and
     * null when the provider holds no relays.
     */
    private Relay selectedRelay;

    private Uri selectedRelayUri;

    private RelayAdapter relayAdapter;

    private List<Relay> relays;

    private ListView relayListview;

    private ProgressBar progressbar;

    private ImageButton statusRequestButton;

    private TextView mPhoneNumHolderText;

    private FileScanner fileScanner;

    private Dialog fileScannerDialog;

    private Dialog alarmDetailsDialog;

    private Dialog confirmDeleteDialog;

    /**
     * Set when an alarm row is tapped; onPrepareDialog and the alarm dialog's buttons re-query
     * this URI rather than holding an Alarm object.
     */
    private Uri selectedAlarmUri;

    private ViewGroup bottomBar;

    private PageLayout pageLayout;

    private RadioGroup radioMenu;

    private List<Alarm> alarms;

    private SettingsAdapter settingsAdapter;

    /**
     * Set whenever a context menu opens on the relay or settings list; the edit item and the
     * confirm-delete dialog both act on this URI.
     */
    private Uri selectedRelaySettingsUri;

    private View comatLogo;

    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity; messages are handled by this activity's handleMessage.
     */
    private Handler handler = new Handler(this);

    /**
     * A relay change reschedules all four reloads. Each removeMessages/sendEmptyMessageDelayed
     * pair pushes the reload back, so a burst of changes gives one reload 100 ms after the last;
     * changes at 0, 50 and 120 ms reload once at about 220 ms.
     */
    private ContentObserver relayObserver = new ContentObserver(handler) {

        @Override
        public void onChange(boolean selfChange) {
            handler.removeMessages(MSG_REFRESH_RELAY);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_RELAY, 100);

            handler.removeMessages(MSG_REFRESH_INPUT);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_INPUT, 100);

            handler.removeMessages(MSG_REFRESH_OUTPUT);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_OUTPUT, 100);

            handler.removeMessages(MSG_REFRESH_ALARM);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_ALARM, 100);
        }
    };

    /**
     * Input changes reload only the input list, debounced the same way as above.
     */
    private ContentObserver inputObserver = new ContentObserver(handler) {

        @Override
        public void onChange(boolean selfChange) {
            handler.removeMessages(MSG_REFRESH_INPUT);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_INPUT, 100);
        }
    };

    /**
     * Output changes reload only the output list, debounced the same way.
     */
    private ContentObserver outputObserver = new ContentObserver(handler) {

        @Override
        public void onChange(boolean selfChange) {
            handler.removeMessages(MSG_REFRESH_OUTPUT);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_OUTPUT, 100);
        }
    };
    /**
     * Alarm changes reload only the alarm list, debounced the same way.
     */
    private ContentObserver alarmObserver = new ContentObserver(handler) {

        @Override
        public void onChange(boolean selfChange) {
            handler.removeMessages(MSG_REFRESH_ALARM);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_ALARM, 100);
        }
    };

    /**
     * Receives the send result for every SMS sent by sendTextMessage; only the four listed failure
     * codes show an error toast.
     */
    private BroadcastReceiver smsSentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (getResultCode())
            {
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Toast.makeText(Main.this, R.string.error, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            // Runs for every result code, success included, undoing the progress state that
            // sendTextMessage sets when showProgress is true.
            statusRequestButton.setVisibility(View.VISIBLE);
            progressbar.setVisibility(View.GONE);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final LayoutInflater factory = getLayoutInflater();
        // Inflated without a parent because ListView attaches it as a footer below.
        footerOutputs = factory.inflate(R.layout.listview_footer, null);
        callButtonOutputs = (Button) footerOutputs.findViewById(R.id.call_button);
        callButtonOutputs.setOnClickListener(this);

        comatLogo = findViewById(R.id.comat_logo);
        comatLogo.setOnClickListener(this);
        
        configFiles = new ArrayList<File>();
        configFilesAdapter = new FilesAdapter(this, configFiles);

        addButton = (ImageButton) findViewById(R.id.main_add);
        addButton.setOnClickListener(this);

        pageLayout = (PageLayout) findViewById(R.id.main_page_layout);
        pageLayout.addOnPageListener(this);

        radioMenu = (RadioGroup) findViewById(R.id.main_menu);
        // Checked before the listener is attached, so this initial check does not move the page
        // layout.
        radioMenu.check(R.id.main_button_alarms);
        radioMenu.setOnCheckedChangeListener(this);

        relayAdapter = new RelayAdapter(this);
        relayListview = (ListView) findViewById(R.id.main_list_relays);
        relayListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        relayListview.setAdapter(relayAdapter);
        relayListview.setOnItemClickListener(this);
        registerForContextMenu(relayListview);

        inputAdapter = new InputAdapter(this);
        inputListview = (ListView) findViewById(R.id.main_list_inputs);
        inputListview.setAdapter(inputAdapter);

        outputAdapter = new OutputAdapter(this);
        outputListview = (ListView) findViewById(R.id.main_list_outputs);
        // The footer is added before setAdapter; older platform versions reject addFooterView
        // after an adapter is set.
        outputListview.addFooterView(footerOutputs);
        outputListview.setAdapter(outputAdapter);
        outputListview.setOnItemClickListener(this);
        
        alarmAdapter = new AlarmAdapter(this);
        alarmListview = (ListView) findViewById(R.id.main_list_alarms);
        alarmListview.setAdapter(alarmAdapter);
        alarmListview.setOnItemClickListener(this);

        settingsAdapter = new SettingsAdapter(this);
        settingsListview = (ListView) findViewById(R.id.main_list_settings);
        settingsListview.setAdapter(settingsAdapter);
        settingsListview.setOnItemClickListener(this);
        registerForContextMenu(settingsListview);

        progressbar = (ProgressBar) findViewById(R.id.main_progress_bar);
        mPhoneNumHolderText = (TextView) findViewById(R.id.main_phone_num);
        statusRequestButton = (ImageButton) findViewById(R.id.main_status_button);

        bottomBar = (ViewGroup) findViewById(R.id.main_bottombar);
        bottomBar.setOnClickListener(this);

        // The true flag also delivers changes to child URIs, such as single-row updates, to each
        // observer.
        getContentResolver().registerContentObserver(RelayProvider.CONTENT_URI, true, relayObserver);
        getContentResolver().registerContentObserver(InputProvider.CONTENT_URI, true, inputObserver);
        getContentResolver().registerContentObserver(OutputProvider.CONTENT_URI, true, outputObserver);
        getContentResolver().registerContentObserver(AlarmProvider.CONTENT_URI, true, alarmObserver);

        // Only relays and alarms are loaded at start; the relay reload itself gives the input and
        // output adapters the selected relay's URI.
        handler.sendEmptyMessage(MSG_REFRESH_RELAY);
        handler.sendEmptyMessage(MSG_REFRESH_ALARM);
        
        // Paired with unregisterReceiver in onDestroy; the observers above are paired the same
        // way.
        registerReceiver(this.smsSentReceiver, new IntentFilter(ACTION_SMS_SENT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getContentResolver().unregisterContentObserver(relayObserver);
        getContentResolver().unregisterContentObserver(inputObserver);
        getContentResolver().unregisterContentObserver(outputObserver);
        getContentResolver().unregisterContentObserver(alarmObserver);

        pageLayout.removeOnPageListener(this);
        
        unregisterReceiver(this.smsSentReceiver);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only the file-browser result is handled here; the returned URI's path is treated as a
        // local file path and imported.
        if (requestCode == REQ_CODE_FILE) {
            if (resultCode == RESULT_OK) {
                final File file = new File(intent.getData().getPath());
                addNewObject(file);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        // Maps menu buttons to page indices 0 to 4 (relays, inputs, outputs, alarms, settings);
        // onPageChanged applies the inverse mapping. Checking a button that is already checked
        // does not report a change again, so the two listeners do not loop.
        if (group == radioMenu) {
            final RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
            if (checkedRadioButton.isChecked()) {
                switch (checkedId) {
                    case R.id.main_button_relays:
                        pageLayout.setCurrentScreen(0, true);
                        break;
                    case R.id.main_button_inputs:
                        pageLayout.setCurrentScreen(1, true);
                        break;
                    case R.id.main_button_outputs:
                        pageLayout.setCurrentScreen(2, true);
                        break;
                    case R.id.main_button_alarms:
                        pageLayout.setCurrentScreen(3, true);
                        break;
                    case R.id.main_button_settings:
                        pageLayout.setCurrentScreen(4, true);
                        break;
                }
            }
        }
    }

    @Override
    public void onPageChanged(final PageLayout pageLayout, final int page) {
        if (pageLayout == this.pageLayout) {
            switch (page) {
                case 0:
                    radioMenu.check(R.id.main_button_relays);
                    break;
                case 1:
                    radioMenu.check(R.id.main_button_inputs);
                    break;
                case 2:
                    radioMenu.check(R.id.main_button_outputs);
                    break;
                case 3:
                    radioMenu.check(R.id.main_button_alarms);
                    break;
                case 4:
                    radioMenu.check(R.id.main_button_settings);
                    break;
            }
        }
    }

    @Override
    public void onScroll(final PageLayout pageLayout, final int scroll) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Both lists show relays from the same relays list, so the menu position indexes it
        // directly, and the row id builds the relay URI used by edit and delete.
        if (view == settingsListview || view == relayListview) {
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                selectedRelaySettingsUri = ContentUris.withAppendedId(RelayProvider.CONTENT_URI, ((AdapterView.AdapterContextMenuInfo) menuInfo).id);
                final Relay relay = relays.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
                menu.setHeaderTitle(relay.getName());
                getMenuInflater().inflate(R.menu.settings_list_item, menu);
            }
        } else {
            super.onCreateContextMenu(menu, view, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // Edit opens Settings for the stored relay URI; delete only shows a confirmation, and the
        // row is removed in the dialog click handler.
        switch (item.getItemId()) {
            case R.id.menu_settings_list_item_edit:
                final Intent intent = new Intent(this, Settings.class);
                intent.setData(selectedRelaySettingsUri);
                startActivity(intent);
            break;
            case R.id.menu_settings_list_item_delete:
                showDialog(DIALOG_CONFIRM_DELETE);
            break;
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        // The confirm and delete items pass a null selection, so they affect every alarm row; the
        // alarm observer then reloads the list.
        switch (item.getItemId()) {
            case R.id.menu_main_add:
                showFileScannerDialog();
            break;
            case R.id.menu_main_confirm_alarms:
                final ContentValues values = new ContentValues();
                values.put("confirmed", true);
                getContentResolver().update(AlarmProvider.CONTENT_URI, values, null, null);
            break;
            case R.id.menu_main_delete_alarms:
                getContentResolver().delete(AlarmProvider.CONTENT_URI, null, null);
            break;

            case R.id.menu_main_refresh:
                requestStatus();
            break;
            case R.id.menu_main_help:
                final Intent intent = new Intent(this, Web.class);
                intent.setData(Uri.parse(getString(R.string.url_help)));
                startActivity(intent);
            break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(final View view) {
        // Each branch checks a different view, so at most one runs per click.
        if (view == addButton) {
            showFileScannerDialog();
        }
        if (view == bottomBar) {
            requestStatus();
        }
        // Calls only when the selected relay has a number; any exception from starting the call
        // activity is swallowed.
        if (view == callButtonOutputs && selectedRelay != null && !TextUtils.isEmpty(selectedRelay.getPhoneNumber())) {
            try {
                final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + selectedRelay.getPhoneNumber()));
                startActivity(callIntent);
            } catch (final Exception e) {
                // call failed
            }
        }
        // The web page is opened only when isOnline reports an active connection.
        if (view == comatLogo){
            if (isOnline()){
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.relay-vendor.example"));
                startActivity(browser);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Called once per id; later shows reuse the cached dialog, and only onPrepareDialog runs
        // again. All three dialogs route their buttons to this activity's DialogInterface onClick.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_FILE_SCANNER: {
                final AlertDialog.Builder dialogBuilderFS = new AlertDialog.Builder(this);
                dialogBuilderFS.setTitle(R.string.choose_config_file);
                dialogBuilderFS.setAdapter(configFilesAdapter, this);
                dialogBuilderFS.setNegativeButton(R.string.cancel, this);
                dialogBuilderFS.setNeutralButton(R.string.manual_search, this);
                dialogBuilderFS.setOnCancelListener(this);
                fileScannerDialog = dialogBuilderFS.create();
                dialog = fileScannerDialog;
            }
            break;
            case DIALOG_ALARM_DETAILS: {
                final AlertDialog.Builder dialogBuilderAD = new AlertDialog.Builder(this);
                dialogBuilderAD.setTitle(R.string.alarms);
                // Placeholder text, replaced with the alarm's text in onPrepareDialog each time
                // the dialog is shown.
                dialogBuilderAD.setMessage(R.string.alarms);
                dialogBuilderAD.setNegativeButton(R.string.cancel, this);
                dialogBuilderAD.setNeutralButton(R.string.delete, this);
                dialogBuilderAD.setPositiveButton(R.string.confirm, this);
                dialogBuilderAD.setOnCancelListener(this);
                alarmDetailsDialog = dialogBuilderAD.create();
                dialog = alarmDetailsDialog;
            }
            break;

            case DIALOG_CONFIRM_DELETE: {
                final AlertDialog.Builder dialogBuilderCD = new AlertDialog.Builder(this);
                dialogBuilderCD.setTitle(R.string.are_you_sure);
                dialogBuilderCD.setMessage(R.string.confirm_reley_delete);
                dialogBuilderCD.setPositiveButton(android.R.string.yes, this);
                dialogBuilderCD.setNegativeButton(android.R.string.no, this);
                confirmDeleteDialog = dialogBuilderCD.create();
                dialog = confirmDeleteDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before every show. For the file dialog it empties the list and shows a loading
        // state; the scan that refills the list starts after showDialog in showFileScannerDialog.
        switch (id) {
            case DIALOG_FILE_SCANNER:
                configFiles.clear();
                configFilesAdapter.setLoading(true);
            break;
            case DIALOG_ALARM_DETAILS:
                // Title precedence is input name, then power-up, power-down and cyclic messages;
                // if none applies, the title from the previous show stays. The confirm button is
                // hidden for alarms already confirmed.
                final Cursor c = getContentResolver().query(selectedAlarmUri, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        final Alarm alarm = new Alarm(this, c);
                        final Input input = alarm.getInput(this);
                        if (input != null) {
                            dialog.setTitle(input.getName());
                        } else if (alarm.isPowerUpAlarm()) {
                            dialog.setTitle(R.string.power_up_message);
                        } else if (alarm.isPowerDownAlarm()) {
                            dialog.setTitle(R.string.power_down_message);
                        } else if (alarm.isCyclicAlarm()) {
                            dialog.setTitle(R.string.cyclic_message);
                        }
                        AlertDialog box = (AlertDialog) dialog;
                        box.setMessage(alarm.getText());
                        box.getButton(Dialog.BUTTON_POSITIVE).setVisibility(alarm.isConfirmed() ? View.GONE : View.VISIBLE);
                    }
                    c.close();
                }
            break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling by back press or by touching outside stops a running scan or forgets the
        // selected alarm.
        if (dialog == fileScannerDialog) {
            fileScanner.cancel();
        }
        if (dialog == alarmDetailsDialog) {
            selectedAlarmUri = null;
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // A non-negative which is the tapped file's position; tapping the third file gives 2.
        // Negative values are buttons, and only the neutral one opens the file browser. The scan
        // is stopped after any choice.
        if (dialog == fileScannerDialog) {
            if (which >= 0) {
                addNewObject(configFiles.get(which));
            } else {
                // manual search button pressed
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    startActivityForResult(new Intent(this, FileBrowser.class), REQ_CODE_FILE);
                }
            }
            fileScanner.cancel();
        }

        if (dialog == alarmDetailsDialog) {
            // The alarm is re-read at click time. The positive button marks it confirmed and sends
            // a confirmation SMS with progress shown; the neutral button deletes it.
            final Cursor c = getContentResolver().query(selectedAlarmUri, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    final Alarm alarm = new Alarm(this, c);
                    // ok button
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ContentValues values = new ContentValues();
                        values.put("confirmed", true);
                        // Updates through the alarm's id-based URI built from the row just read.
                        getContentResolver().update(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarm.getId()), values, null, null);
                        // power-up, power-down and cyclic alarms have no input
                        final Input input = alarm.getInput(this);
                        // The confirmation goes to the currently selected relay; with none selected
                        // there is no number, and sendTextMessage only says so. When there is no
                        // confirmation string, a single space is sent instead: it passes the isEmpty
                        // check in sendTextMessage.
                        sendTextMessage(selectedRelay == null ? null : selectedRelay.getPhoneNumber(), input != null && input.isInputConfirmation() ? input.getInputConfirmationString() : " ", true);
                        
                        selectedAlarmUri = null;
                    }
                    // delete button
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        getContentResolver().delete(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarm.getId()), null, null);
                        selectedAlarmUri = null;
                    }
                }
                c.close();
            }
        }
        if (dialog == confirmDeleteDialog) {
            // Only the yes button deletes; the relay observer then reloads every list, and the
            // relay refresh moves the selection into the remaining range.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                getContentResolver().delete(selectedRelaySettingsUri, null, null);
                selectedRelaySettingsUri = null;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selecting a relay points the input and output adapters at that relay's URI and updates
        // the timestamp and header text.
        if (parent == relayListview) {
            selectedRelay = relays.get(position);
            selectedRelayUri = ContentUris.withAppendedId(RelayProvider.CONTENT_URI, id);
            inputAdapter.setRelayUri(selectedRelayUri);
            outputAdapter.setRelayUri(selectedRelayUri);
            updateTime();
            updateTitle();
        }

        // Acts as a toggle: an output whose value is 0 gets its on instruction, any other value
        // gets its off instruction. For example, 0.0 sends the on text and 1.0 sends the off text.
        if (parent == outputListview) {
            Output output = (Output) outputAdapter.getItem(position);
            String instruction = output.getValue() == 0F ? output.getOnInstruction() : output.getOffInstruction();

            String phoneNumber = selectedRelay.getPhoneNumber();
            sendTextMessage(phoneNumber, instruction);
        }

        if (parent == alarmListview) {
            selectedAlarmUri = ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, id);
            showDialog(DIALOG_ALARM_DETAILS);
        }
        // A single tap on a settings row opens the same context menu that a long press would.
        if (parent == settingsListview) {
            openContextMenu(view);
        }
    }

    /**
     * Checks the number first and then the body, and shows a toast for whichever is empty. The
     * sent PendingIntent uses request code 0 and no flags, so sends share one equal PendingIntent.
     * No delivery intent is passed.
     */
    private void sendTextMessage(String phoneNumber, String message, boolean showProgress){
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, R.string.no_phone_number, Toast.LENGTH_SHORT).show();
        } else {
            if (TextUtils.isEmpty(message)) {
                Toast.makeText(this, R.string.no_message_body, Toast.LENGTH_SHORT).show();
            } else {
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(phoneNumber, null, message, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_SMS_SENT), 0), null);

                Toast.makeText(this, new StringBuilder(getString(R.string.sending_message)).append(": ").append(message).append("\n").append(getString(R.string.number)).append(": ")
                        .append(phoneNumber).toString(), Toast.LENGTH_SHORT).show();
                
                // Swaps the status button for the progress bar until smsSentReceiver reports the
                // send result.
                if (showProgress){
                    statusRequestButton.setVisibility(View.GONE);
                    progressbar.setVisibility(View.VISIBLE);
                }
            }
        }
        
    }

    /**
     * Used for output commands, which do not show progress.
     */
    private void sendTextMessage(String phoneNumber, String message){
        sendTextMessage(phoneNumber, message, false);
    }
    
    /**
     * The dialog is shown first, so onPrepareDialog clears the list before the new scanner starts
     * reporting. Each call creates a new scanner over the external storage root that accepts names
     * ending in "csr"; results arrive through onFileFound and onScanCompleted.
     */
    private void showFileScannerDialog() {
        showDialog(DIALOG_FILE_SCANNER);

        fileScanner = new FileScanner(Environment.getExternalStorageDirectory(), new FilenameFilter() {

            @Override
            public boolean accept(final File dir, final String filename) {
                return filename.endsWith("csr");
            }
        }, this);
        fileScanner.scan();
    }

    /**
     * Uses -1 as the no-relay value: a null selectedRelay throws inside the try and leaves -1,
     * which gives empty text. A time of 0 shows the "never" string; any other value is shown as
     * date and time in the device's formats, joined by " @ ".
     */
    private void updateTime() {
        long time = -1;
        try {
            time = selectedRelay.getTimeUpdated();
        } catch (final Exception e) {
        }

        final TextView updatedView = (TextView) findViewById(R.id.main_last_updated);
        if (time == -1) {
            updatedView.setText("");
        } else if (time == 0) {
            updatedView.setText(new StringBuilder(getString(R.string.last_updated)).append(": ").append(getString(R.string.never)).toString());
        } else {
            updatedView.setText(new StringBuilder(getString(R.string.last_updated)).append(": ").append(DateFormat.getDateFormat(this).format(time)).append(" @ ").append(DateFormat.getTimeFormat(this).format(time)).toString());
        }
    }

    private void updateTitle() {

        // Without a relay the app name is shown. Otherwise the text is "name: number", or "name: "
        // followed by the no-number string; String.valueOf turns a null name into "null".
        final String title = selectedRelay == null ? getString(R.string.app_name) : new StringBuilder(String.valueOf(selectedRelay.getName())).append(": ").append(
                TextUtils.isEmpty(selectedRelay.getPhoneNumber()) ? getString(R.string.no_phone_number) : selectedRelay.getPhoneNumber()).toString();

        if (mPhoneNumHolderText != null) {
            mPhoneNumHolderText.setText(title);
        }
    }

    /**
     * Does nothing without a selected relay. If remote inquiry is enabled, it sends the relay's
     * inquiry string, or "?#all" when that string is empty, with progress shown.
     */
    private void requestStatus(){
        if (selectedRelay != null) {
            if (selectedRelay.isRemoteInquiry()) {
                String body = TextUtils.isEmpty(selectedRelay.getRemoteInquiryString()) ? "?#all" : selectedRelay.getRemoteInquiryString();
                String phoneNumber = selectedRelay.getPhoneNumber();
                sendTextMessage(phoneNumber, body, true);
            } else {
                Toast.makeText(this, R.string.remote_inquiry_disabled, Toast.LENGTH_SHORT).show();
            }
        }

    }
    
    /**
     * Read the CSR file and add it to the database for use by the app
     * @param file
     */
    private void addNewObject(final File file) {
        // Parses the file as INI text in ISO-8859-1, builds a Relay from it and inserts it. Any
        // exception, including a parse failure, ends in the wrong-file toast.
        try{
            Ini ini = new Ini();
            
            Config c = ini.getConfig();
            c.setFileEncoding(Charset.forName("ISO-8859-1"));
            ini.setConfig(c);
            ini.setFile(file);        
            ini.load();
    
            Relay relay = new Relay(ini);
    
            Uri uri = getContentResolver().insert(RelayProvider.CONTENT_URI, relay.toContentValues());
    
            // A null URI means the insert failed; nothing else is stored and Settings is not
            // opened.
            if (uri != null) {
                long id = ContentUris.parseId(uri);
                // The new id is set on the relay before the input and output rows are built from
                // it and bulk-inserted. After that, Settings opens for the new relay.
                relay.setId(id);
                getContentResolver().bulkInsert(InputProvider.CONTENT_URI, relay.getInputContentValues());
                getContentResolver().bulkInsert(OutputProvider.CONTENT_URI, relay.getOutputContentValues());
                Intent intent = new Intent(this, Settings.class);
                intent.setData(uri);
                startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.wrong_config_file, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onFileFound(final File file) {
        // Each file found is appended and the dialog's list is redrawn, so entries appear while
        // the scan runs.
        configFiles.add(file);
        configFilesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScanCompleted(final List<File> results) {
        // With no files found, the dialog is closed, with any dismiss failure ignored, and the
        // manual file browser opens instead. The loading state is cleared in every case.
        if (configFiles.isEmpty()) {
            try {
                fileScannerDialog.dismiss();
            } catch (final Exception e) {
            }
            Toast.makeText(this, new StringBuilder(getString(R.string.no_config_files_found)).append("\n").append(getString(R.string.use_file_browser)).toString(), Toast.LENGTH_SHORT).show();
            startActivityForResult(new Intent(this, FileBrowser.class), REQ_CODE_FILE);
        }
        configFilesAdapter.setLoading(false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_REFRESH_RELAY: {
            // Keep current selected relay
            int relayListSelectedPosition = relayListview.getCheckedItemPosition();

            relays = new ArrayList<Relay>();

            Cursor cr = this.getContentResolver().query(RelayProvider.CONTENT_URI, null, null, null, null);
            if (cr != null) {
                if (cr.moveToFirst()) {
                    do {
                        Relay relay = new Relay(cr);
                        relays.add(relay);

                    } while (cr.moveToNext());
                }
                // IMPORTANT: close the cursor
                cr.close();
            }

            // Both adapters receive the same list instance, which is also used for positions in
            // onItemClick and the context menu.
            relayAdapter.setRelays(relays);
            settingsAdapter.setRelays(relays);

            if (relays.size() > 0) {
                // Restore current selected relay
                relayListSelectedPosition = Math.max(Math.min(relayListSelectedPosition, relays.size() - 1), 0);
                relayListview.setItemChecked(relayListSelectedPosition, true);
                
                selectedRelay = relays.get(relayListSelectedPosition);
                selectedRelayUri = ContentUris.withAppendedId(RelayProvider.CONTENT_URI, selectedRelay.getId());
                inputAdapter.setRelayUri(selectedRelayUri);
                outputAdapter.setRelayUri(selectedRelayUri);
            } else {
                selectedRelay = null;
                selectedRelayUri = null;
            } 
            updateTime();
            updateTitle();
            return true;

        }

        // Reloads by handing the adapter the current relay URI again; the URI is null when no
        // relay exists.
        case MSG_REFRESH_INPUT:
            inputAdapter.setRelayUri(selectedRelayUri);
            return true;
        case MSG_REFRESH_OUTPUT:
            outputAdapter.setRelayUri(selectedRelayUri);
            return true;
        // Reads every alarm row from the provider, not only those of the selected relay.
        case MSG_REFRESH_ALARM: {

            alarms = new ArrayList<Alarm>();

            Cursor ca = this.getContentResolver().query(AlarmProvider.CONTENT_URI, null, null, null, null);
            if (ca != null) {
                if (ca.moveToFirst()) {
                    do {
                        Alarm alarm = new Alarm(this, ca);
                        alarms.add(alarm);

                    } while (ca.moveToNext());
                }
                // IMPORTANT: close the cursor
                ca.close();
            }

            alarmAdapter.setData(alarms);

            return true;

        }
        }

        // Any other message code is reported as unhandled.
        return false;
    }

    /**
     * Check if we have network access
     * @return true if we have network access, otherwise false         
     */
    private boolean isOnline() {
        // True only when an active network exists and is connected or connecting;
        // getActiveNetworkInfo returns null when there is none.
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
