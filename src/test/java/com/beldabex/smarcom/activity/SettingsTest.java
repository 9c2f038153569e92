/*
 * Drives the relay Settings screen under Robolectric and checks what it writes to the relay, input
 * and output providers. Each test seeds the database through Fixtures.importRelay and opens
 * Settings on a relay row URI. It then clicks through the pages and reads the stored columns back
 * with Fixtures.get and count. The pages run in order: relay name and number, input names, output
 * names. On the last page the next button reads Save, and pressing it stores everything and
 * finishes the activity.
 */
package com.beldabex.smarcom.activity;

import static com.beldabex.smarcom.Fixtures.await;
import static com.beldabex.smarcom.Fixtures.count;
import static com.beldabex.smarcom.Fixtures.csr;
import static com.beldabex.smarcom.Fixtures.get;
import static com.beldabex.smarcom.Fixtures.idle;
import static com.beldabex.smarcom.Fixtures.importRelay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.beldabex.smarcom.R;
import com.beldabex.smarcom.provider.InputProvider;
import com.beldabex.smarcom.provider.OutputProvider;
import com.beldabex.smarcom.provider.RelayProvider;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Opens Settings with the relay's row URI as intent data. setup() runs the activity up to
	 * resumed, so anything it decides while starting has already happened when this returns.
	 */
	private static Settings settings(long id) {
		Intent intent = new Intent().setData(ContentUris.withAppendedId(RelayProvider.CONTENT_URI, id));
		return Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	@Test
	public void longPressEditSavesTheNamesAndNumberOnTheLastPage() throws Exception {
		// Reaches Settings by the same path a user takes: a long press on the first relay row
		// opens a menu dialog, and the first item of that menu starts the edit intent.
		long id = importRelay("1");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		((ListView) main.findViewById(R.id.main_list_relays)).getChildAt(0).performLongClick();
		// The long press shows an AlertDialog, and item 0 of its list is the edit entry this test
		// relies on.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		menu.performItemClick(null, 0, 0);
		idle();
		// Robolectric does not launch the started activity. getNextStartedActivity hands back its
		// intent, so Settings can be built from it here.
		Intent edit = shadowOf(main).getNextStartedActivity();

		Settings settings = Robolectric.buildActivity(Settings.class, edit).setup().get();
		Button next = settings.findViewById(R.id.settings_button_next);
		assertEquals("Relay", settings.getTitle());
		((EditText) settings.findViewById(R.id.settings_relay_name)).setText("Gate");
		((EditText) settings.findViewById(R.id.settings_relay_phone_number)).setText("+41790000000");
		next.performClick();
		assertEquals("Input names", settings.getTitle());
		((EditText) ((ViewGroup) settings.findViewById(R.id.settings_input_layout)).getChildAt(0)).setText("Front door");
		next.performClick();
		assertEquals("Output names", settings.getTitle());
		assertEquals("Save", next.getText().toString());
		// Going back and then forward must keep the text already typed, because the input name is
		// only checked after the final save.
		settings.findViewById(R.id.settings_button_back).performClick();
		assertEquals("Input names", settings.getTitle());
		next.performClick();
		((EditText) ((ViewGroup) settings.findViewById(R.id.settings_output_layout)).getChildAt(1)).setText("Pump");
		// Children of the input and output layouts are counted from 0, while the indx column
		// starts at 1. So child 1 of the output layout is stored as output indx=2, and child 0 of
		// the input layout as input indx=1.
		next.performClick();

		assertTrue(settings.isFinishing());
		// Selection null reads the only relay row, since only one relay was imported.
		assertEquals("Gate", get(RelayProvider.CONTENT_URI, null, "name"));
		assertEquals("+41790000000", get(RelayProvider.CONTENT_URI, null, "phoneNumber"));
		assertEquals("Front door", get(InputProvider.CONTENT_URI, "relayId=" + id + " AND indx=1", "name"));
		assertEquals("Pump", get(OutputProvider.CONTENT_URI, "relayId=" + id + " AND indx=2", "name"));
	}

	@Test
	public void emptyNameShowsAnErrorAndStops() throws Exception {
		Settings settings = settings(importRelay("1"));
		EditText name = settings.findViewById(R.id.settings_relay_name);

		// An empty relay name must be refused before anything moves: the field gets an error, the
		// flipper stays on child 0 and the stored name keeps the imported value Garage.
		name.setText("");
		settings.findViewById(R.id.settings_button_next).performClick();

		assertNotNull(name.getError());
		assertEquals(0, ((ViewFlipper) settings.findViewById(R.id.settings_viewflipper)).getDisplayedChild());
		assertFalse(settings.isFinishing());
		assertEquals("Garage", get(RelayProvider.CONTENT_URI, null, "name"));
	}

	@Test
	public void relayThatIsGoneClosesSettings() {
		// No relay was imported, so id 1 has no row, and Settings is expected to finish itself
		// during setup.
		assertTrue(settings(1).isFinishing());
	}

	@Test
	public void configFileFieldFindsCsrIniAndCfgFilesAndImportsTheChosenOne() throws Exception {
		Settings settings = settings(importRelay("1"));
		// Of these three files only the .csr and the .ini in a subfolder match, so the first
		// search must settle at two entries and leave d.txt out.
		csr("a.csr");
		csr("more/b.ini");
		csr("d.txt");

		settings.findViewById(R.id.settings_relay_config_filename).performClick();
		// The search finishes some time after the click, so the test polls the dialog's adapter
		// count instead of checking it at once.
		await(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() == 2);
		// A second click lists what the search finds then.
		csr("c.cfg");
		settings.findViewById(R.id.settings_relay_config_filename).performClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		ListAdapter files = list.getAdapter();
		await(() -> files.getCount() == 3);
		// The search gives no fixed order. The names are therefore sorted in a TreeSet for the
		// check, and the position of b.ini is remembered for the click.
		Set<String> names = new TreeSet<String>();
		int ini = 0;
		for (int i = 0; i < files.getCount(); i++) {
			names.add(((File) files.getItem(i)).getName());
			ini = ((File) files.getItem(i)).getName().equals("b.ini") ? i : ini;
		}
		assertEquals("[a.csr, b.ini, c.cfg]", names.toString());
		// Choosing a file imports it as a new relay instead of changing the open one. Two relays
		// then exist, the new one has id 2, its configFilePath ends with b.ini and it brings four
		// inputs.
		list.performItemClick(null, ini, ini);
		idle();

		assertEquals(2, count(RelayProvider.CONTENT_URI, null));
		assertTrue(get(RelayProvider.CONTENT_URI, "id=2", "configFilePath").endsWith("b.ini"));
		assertEquals(4, count(InputProvider.CONTENT_URI, "relayId=2"));
	}
}
