/*
 * Drives the Main activity under Robolectric through its user paths: switching tabs and pages,
 * importing config files by search or through the file browser, and showing a relay's inputs and
 * outputs. It also covers sending SMS instructions and status requests, handling alarms, deleting
 * relays and opening help and web links. Each test stores data through the Fixtures provider
 * helpers before start(), which builds the activity and idles the looper, and afterwards checks
 * both the screen and the stored rows. Sent messages come from the shadow SmsManager, dialogs from
 * ShadowDialog's latest one, and started activities from the activity shadow.
 */
package com.beldabex.smarcom.activity;

import static com.beldabex.smarcom.Fixtures.alarm;
import static com.beldabex.smarcom.Fixtures.await;
import static com.beldabex.smarcom.Fixtures.count;
import static com.beldabex.smarcom.Fixtures.csr;
import static com.beldabex.smarcom.Fixtures.get;
import static com.beldabex.smarcom.Fixtures.idle;
import static com.beldabex.smarcom.Fixtures.importRelay;
import static com.beldabex.smarcom.Fixtures.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beldabex.android.ui.PageLayout;
import com.beldabex.smarcom.R;
import com.beldabex.smarcom.adapter.AlarmAdapter;
import com.beldabex.smarcom.entry.Alarm;
import com.beldabex.smarcom.provider.AlarmProvider;
import com.beldabex.smarcom.provider.InputProvider;
import com.beldabex.smarcom.provider.OutputProvider;
import com.beldabex.smarcom.provider.RelayProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.ShadowShowDialog.class)
public class MainTest {

	/**
	 * Shows a dialog as Android does: its views are created once, and it is prepared at every
	 * showing. Robolectric's own prepares it only once, before its views exist.
	 */
	@Implements(Activity.class)
	public static class ShadowShowDialog extends ShadowActivity {
		@RealObject
		private Activity activity;
		/**
		 * Dialogs are cached per id for one activity, so a second showDialog with the same id
		 * reuses the dialog whose views already exist.
		 */
		private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				// onCreateDialog is protected, so it is reached by reflection. create() builds the
				// dialog's views before onPrepareDialog can touch them.
				dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id));
				dialog.create();
				dialogs.put(id, dialog);
			}
			// Prepare runs at every showing, after creation, as it does on a device.
			ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog));
			dialog.show();
			return true;
		}
	}

	/**
	 * The destination that assertSms expects for every message.
	 */
	private static final String NUMBER = "+41791234567";

	private Main main;

	private void start() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		// Idling after setup lets the posted and delayed work of Main's first refresh run before
		// any check.
		idle();
	}

	/**
	 * The view type is inferred from the assignment, so callers need no cast.
	 */
	private <T extends View> T view(int id) {
		return main.findViewById(id);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(ListView list, int position) {
		// A null view is passed, and the click reaches the list's item listener with the adapter's
		// id for that position. The looper then runs.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		idle();
	}

	private static ShadowSmsManager.TextSmsParams sms() {
		// This is null until a message is sent, and again after clearLastSentTextMessageParams.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private static void assertSms(String text) {
		assertEquals(NUMBER, sms().getDestinationAddress());
		assertEquals(text, sms().getText());
	}

	/**
	 * Performs a horizontal drag at y 100 with a midpoint move, so the page layout sees motion
	 * before the release. All four events share one timestamp.
	 */
	private static void swipe(View view, float from, float to) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, to, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, to, 100, 0));
		idle();
	}

	@Test
	public void opensOnAlarmsAndKeepsTabsAndPagesInStep() {
		start();
		RadioGroup tabs = view(R.id.main_menu);
		PageLayout pages = view(R.id.main_page_layout);
		assertEquals(R.id.main_button_alarms, tabs.getCheckedRadioButtonId());
		// The alarms page is page 3 of five, so the scroll offset must equal that page's left
		// edge.
		assertEquals(pages.getChildAt(3).getLeft(), pages.getScrollX());

		int[] tabIds = { R.id.main_button_relays, R.id.main_button_inputs, R.id.main_button_outputs,
				R.id.main_button_alarms, R.id.main_button_settings };
		// Tab i scrolls to page i, in the order of tabIds.
		for (int page = 0; page < tabIds.length; page++) {
			view(tabIds[page]).performClick();
			idle();
			assertEquals(pages.getChildAt(page).getLeft(), pages.getScrollX());
		}

		// From the settings page, a drag to the right settles on the alarms page.
		swipe(pages, 20, 300);
		assertEquals(pages.getChildAt(3).getLeft(), pages.getScrollX());
		assertEquals(R.id.main_button_alarms, tabs.getCheckedRadioButtonId());
	}

	@Test
	public void addButtonListsTheFoundFilesAndImportsTheChosenOne() throws Exception {
		// A disabled message or confirmation without text still reads, and so does all after it.
		File file = csr("garage.csr");
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()))
				.replace("true,cyclic message", "false,").replace("true,Pump on", "false,").getBytes());
		// A second file in a subfolder checks that the search goes into folders, so two files must
		// be listed.
		csr("more/other.csr");
		start();

		view(R.id.main_add).performClick();
		ListAdapter files = dialog().getListView().getAdapter();
		// The search runs off the main thread. It is done when there are two rows and the second
		// holds a file rather than the status row.
		await(() -> files.getCount() == 2 && files.getItem(1) != null);
		// The order in which the search finds files isn't fixed, so the position of garage.csr is
		// looked up.
		int garage = ((File) files.getItem(0)).getName().equals("garage.csr") ? 0 : 1;
		click(dialog().getListView(), garage);

		assertEquals("Garage", get(RelayProvider.CONTENT_URI, null, "name"));
		long id = Long.parseLong(get(RelayProvider.CONTENT_URI, null, "id"));
		assertEquals(4, count(InputProvider.CONTENT_URI, "relayId=" + id));
		assertEquals(2, count(OutputProvider.CONTENT_URI, "relayId=" + id));
		// The disabled cyclic message is stored as empty text.
		assertEquals("", get(RelayProvider.CONTENT_URI, null, "cyclicString"));
		assertEquals("1", get(OutputProvider.CONTENT_URI, "indx=2", "timer"));
		// After the import, Main opens Settings on the new relay's row URI.
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(RelayProvider.CONTENT_URI, id), settings.getData());
	}

	@Test
	public void fileThatIsNoConfigFileShowsAToast() throws Exception {
		File file = csr("notes.csr");
		Files.write(file.toPath(), "just some notes".getBytes());
		start();

		view(R.id.main_add).performClick();
		// The search is done when its only row holds a file, here notes.csr.
		await(() -> dialog().getListView().getAdapter().getCount() == 1 && dialog().getListView().getAdapter().getItem(0) != null);
		click(dialog().getListView(), 0);

		assertEquals(main.getString(R.string.wrong_config_file), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(RelayProvider.CONTENT_URI, null));
	}

	@Test
	public void noFileFoundShowsAToastAndOpensTheFileBrowser() throws Exception {
		start();

		view(R.id.main_add).performClick();
		// With no file on storage, the search ends in a toast rather than a list.
		await(() -> ShadowToast.getLatestToast() != null);

		assertEquals(main.getString(R.string.no_config_files_found) + "\n" + main.getString(R.string.use_file_browser),
				ShadowToast.getTextOfLatestToast());
		assertEquals(FileBrowser.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/**
	 * Clicks the row whose item equals the file, and fails the test when no row holds it.
	 */
	private static void click(ListView list, File file) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (file.equals(list.getAdapter().getItem(i))) {
				click(list, i);
				return;
			}
		}
		fail(file + " is not listed");
	}

	@Test
	public void manualSearchBrowsesToTheFileAndImportsIt() throws Exception {
		File file = csr("relays/garage.csr");
		start();
		view(R.id.main_add).performClick();
		// The neutral button leaves the search and starts the file browser for a result.
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent browse = shadowOf(main).getNextStartedActivityForResult().intent;

		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, browse).setup().get();
		ListView list = (ListView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		List<File> path = new ArrayList<File>();
		// Collects the folders from just below the filesystem root down to the file. Every entry
		// but the last is then clicked, which ends inside relays.
		for (File f = file; f.getParentFile() != null; f = f.getParentFile()) {
			path.add(0, f);
		}
		for (File f : path.subList(0, path.size() - 1)) {
			click(list, f);
		}
		assertEquals("relays", browser.getTitle());
		// Back goes up one folder instead of closing the browser, so the title becomes the
		// parent's name.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(file.getParentFile().getParentFile().getName(), browser.getTitle());
		// Entering relays again and picking the file finishes the browser with a result.
		click(list, file.getParentFile());
		click(list, file);

		assertTrue(browser.isFinishing());
		// The two activities are built separately, so the browser's result is handed to Main
		// directly.
		shadowOf(main).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		idle();
		assertEquals(file.getPath(), get(RelayProvider.CONTENT_URI, null, "configFilePath"));
		assertEquals(4, count(InputProvider.CONTENT_URI, null));

		// Started on a folder, the browser lists its parent first, then its own entries.
		csr("relays/0/other.csr");
		browser = Robolectric.buildActivity(FileBrowser.class, new Intent().setData(Uri.fromFile(file.getParentFile()))).setup().get();
		ListAdapter entries = ((ListView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getAdapter();
		// With the parent at position 0 and the file at 2, the new folder 0 takes position 1,
		// before the file.
		assertEquals(file.getParentFile().getParentFile(), entries.getItem(0));
		assertEquals(file, entries.getItem(2));
	}

	@Test
	public void pickedRelayShowsItsInputsOutputsAndBottomBar() throws Exception {
		// A first relay with another number puts the relay under test at list position 1.
		importRelay("+41790000000");
		// Inputs 1 and 3 and output 2 of this relay are then set: 1 marks a high digital state,
		// and 21.5 is the analog value.
		long id = importRelay(NUMBER);
		set(InputProvider.CONTENT_URI, "relayId=" + id + " AND indx=1", "value", 1);
		set(InputProvider.CONTENT_URI, "relayId=" + id + " AND indx=3", "value", 21.5);
		set(OutputProvider.CONTENT_URI, "relayId=" + id + " AND indx=2", "value", 1);
		start();

		// Picking the second relay switches the input list, output list and bottom bar to it.
		click((ListView) view(R.id.main_list_relays), 1);

		ListView inputs = view(R.id.main_list_inputs);
		View high = inputs.getAdapter().getView(0, null, inputs);
		assertEquals("Door open", text(high, R.id.signal_list_item_digital_summary));
		assertTrue(((CheckBox) high.findViewById(R.id.signal_list_item_digital_checkbox)).isChecked());
		View low = inputs.getAdapter().getView(1, null, inputs);
		assertEquals("Window closed", text(low, R.id.signal_list_item_digital_summary));
		assertFalse(((CheckBox) low.findViewById(R.id.signal_list_item_digital_checkbox)).isChecked());
		View analog = inputs.getAdapter().getView(2, null, inputs);
		assertEquals("21.5 C", text(analog, R.id.signal_list_item_analog_value));
		ProgressBar range = analog.findViewById(R.id.signal_list_item_analog_rangebar);
		// 21.5 appears as 215 out of 500, ten steps per unit.
		assertEquals(215, range.getProgress());
		assertEquals(500, range.getMax());

		ListView outputs = view(R.id.main_list_outputs);
		View off = outputs.getAdapter().getView(0, null, outputs);
		assertEquals("Light off", text(off, R.id.signal_list_item_digital_summary));
		assertEquals(View.GONE, off.findViewById(R.id.signal_list_item_digital_alarm).getVisibility());
		View on = outputs.getAdapter().getView(1, null, outputs);
		assertEquals("Pump on", text(on, R.id.signal_list_item_digital_summary));
		assertTrue(((CheckBox) on.findViewById(R.id.signal_list_item_digital_checkbox)).isChecked());
		assertEquals(View.VISIBLE, on.findViewById(R.id.signal_list_item_digital_alarm).getVisibility());

		assertEquals("Garage: " + NUMBER, ((TextView) view(R.id.main_phone_num)).getText().toString());
		// No status has arrived for this relay yet.
		assertEquals("Last updated: never", ((TextView) view(R.id.main_last_updated)).getText().toString());
	}

	@Test
	public void clickOnAnOutputSendsItsSwitchInstruction() throws Exception {
		long id = importRelay(NUMBER);
		set(OutputProvider.CONTENT_URI, "relayId=" + id + " AND indx=2", "value", 1);
		start();
		ListView outputs = view(R.id.main_list_outputs);

		// Each click sends the instruction for the opposite state. The light is off, so ON is
		// sent; the pump is on, so OFF is sent.
		click(outputs, 0);
		assertSms("LIGHT ON");
		click(outputs, 1);
		assertSms("PUMP OFF");

		// Without a phone number nothing is sent.
		set(RelayProvider.CONTENT_URI, null, "phoneNumber", "");
		// Idling lets the provider change reach Main before the next click.
		idle();
		// The last message is cleared, so a null from sms() proves that nothing new was sent.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		click(outputs, 0);
		assertNull(sms());
		assertEquals(main.getString(R.string.no_phone_number), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusRequestSendsTheInquiryAndWaitsForTheSentResult() throws Exception {
		importRelay(NUMBER);
		start();
		View bottomBar = view(R.id.main_bottombar);

		// A tap on the bottom bar requests the status, and the progress bar replaces the status
		// button until the sent result comes back.
		bottomBar.performClick();
		assertSms("STATUS?");
		assertEquals(View.VISIBLE, view(R.id.main_progress_bar).getVisibility());
		assertEquals(View.GONE, view(R.id.main_status_button).getVisibility());

		// Stands in for the SMS-sent broadcast by carrying an error result code.
		main.sendOrderedBroadcast(new Intent(Main.ACTION_SMS_SENT), null, null, null,
				SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
		idle();
		assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(R.id.main_progress_bar).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.main_status_button).getVisibility());

		set(RelayProvider.CONTENT_URI, null, "remoteInquiryString", "");
		// With the relay's inquiry text empty, "?#all" is sent instead.
		idle();
		bottomBar.performClick();
		assertSms("?#all");

		set(RelayProvider.CONTENT_URI, null, "remoteInquiry", 0);
		// With remoteInquiry set to 0, a tap only shows a toast saying inquiries are off.
		idle();
		bottomBar.performClick();
		assertEquals(main.getString(R.string.remote_inquiry_disabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callButtonDialsTheRelay() throws Exception {
		importRelay(NUMBER);
		start();

		view(R.id.call_button).performClick();

		// ACTION_CALL places the call directly rather than opening the dialer.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:" + NUMBER), call.getData());
	}

	@Test
	public void alarmsListUnconfirmedAndNewestFirstAndAreConfirmedOrDeleted() throws Exception {
		long id = importRelay(NUMBER);
		// Four alarms with times 100, 200, 300 and 250: two are confirmed and two are not.
		alarm(id, "Window open", 100, true);
		alarm(id, "Door open", 200, false);
		alarm(id, "power fail message", 300, true);
		alarm(id, "Temperature high 40", 250, false);
		// An empty power up text marks no alarm as a power up.
		set(RelayProvider.CONTENT_URI, null, "startupString", "");
		start();
		ListView alarms = view(R.id.main_list_alarms);

		// Unconfirmed alarms come first, and each group is newest first: 250 before 200, then 300
		// before 100.
		String[] order = { "Temperature high 40", "Door open", "power fail message", "Window open" };
		for (int i = 0; i < order.length; i++) {
			View row = alarms.getAdapter().getView(i, null, alarms);
			assertEquals(order[i], text(row, R.id.alarm_list_item_summary));
			// The relay name is red (0xffff0000) on the two unconfirmed rows and black on the
			// rest.
			assertEquals(i < 2 ? 0xffff0000 : 0xff000000,
					((TextView) row.findViewById(R.id.alarm_list_item_relay_name)).getCurrentTextColor());
		}
		// Given the list it already shows, the adapter keeps it.
		AlarmAdapter adapter = (AlarmAdapter) alarms.getAdapter();
		List<Alarm> shown = new ArrayList<Alarm>();
		for (int i = 0; i < adapter.getCount(); i++) {
			shown.add((Alarm) adapter.getItem(i));
		}
		// Setting the same list twice checks that the count is not doubled.
		adapter.setData(shown);
		adapter.setData(shown);
		assertEquals(4, adapter.getCount());

		// The door alarm is titled by its input; Confirm sends that input's confirmation.
		click(alarms, 1);
		assertEquals("Input_1", shadowOf(dialog()).getTitle());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertSms("ACK DOOR");
		// Confirming also stores the alarm as confirmed in the table.
		assertEquals(0, count(AlarmProvider.CONTENT_URI, "confirmed=0 AND text='Door open'"));

		// Now confirmed, the power fail alarm is the newest after the unconfirmed one.
		click(alarms, 1);
		assertEquals(main.getString(R.string.power_down_message), shadowOf(dialog()).getTitle());
		// The neutral button deletes the alarm, so four rows become three.
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(3, alarms.getAdapter().getCount());

		// The menu first confirms all alarms, then deletes them all.
		shadowOf(main).clickMenuItem(R.id.menu_main_confirm_alarms);
		idle();
		assertEquals(0, count(AlarmProvider.CONTENT_URI, "confirmed=0"));
		shadowOf(main).clickMenuItem(R.id.menu_main_delete_alarms);
		idle();
		assertEquals(0, alarms.getAdapter().getCount());
	}

	@Test
	public void longPressDeleteRemovesTheRelayWithItsRows() throws Exception {
		long id = importRelay(NUMBER);
		alarm(id, "Door open", 1, false);
		start();
		ListView relays = view(R.id.main_list_relays);

		// A long press opens a choice list, and item 1 asks to delete the relay.
		relays.getChildAt(0).performLongClick();
		click(dialog().getListView(), 1);
		assertEquals(main.getString(R.string.confirm_reley_delete), shadowOf(dialog()).getMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(0, relays.getAdapter().getCount());
		// The relay's inputs, outputs and alarms are removed with it.
		for (Uri uri : new Uri[] { InputProvider.CONTENT_URI, OutputProvider.CONTENT_URI, AlarmProvider.CONTENT_URI }) {
			assertEquals(0, count(uri, null));
		}
	}

	@Test
	public void helpOpensTheHelpPage() {
		start();

		shadowOf(main).clickMenuItem(R.id.menu_main_help);

		Intent help = shadowOf(main).getNextStartedActivity();
		// The help intent carries the address as data and is then given to Web, which must load
		// exactly that address.
		assertEquals(main.getString(R.string.url_help), help.getDataString());
		Web web = Robolectric.buildActivity(Web.class, help).setup().get();
		WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(main.getString(R.string.url_help), shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void logoOpensTheMakersSiteOnlyWhenOnline() {
		start();

		view(R.id.comat_logo).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http", browser.getData().getScheme());

		// With no active network, a tap on the logo starts nothing.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		view(R.id.comat_logo).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
