/*
 * Drives the login screen through Robolectric, against the saved-gateway store and the test
 * gateway. Each test seeds GatewayDAO through start, builds and sets up LoginActivity, then runs
 * the main looper briefly so posted work settles. The helpers click rows, the option arrow, OK and
 * dialog items, and idle again before any assertion. The list shows three texts per saved gateway
 * (name, uid and Options), followed by one add row. installScanner, scanResult and get are
 * package-visible statics that MainScreenTest reuses for its camera form and gateway requests.
 */
package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralmevex.me.home.automation.pad.GatewayDAO.GatewayDTO;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen's jobs: the saved gateways, their form, QR scan, LAN search, password, login. */
public class LoginActivityTest extends AppTestBase {
	/**
	 * Kept so that a test can recreate the activity; the activity field is then replaced by the
	 * recreated instance.
	 */
	private ActivityController<LoginActivity> screen;
	private LoginActivity activity;

	/** Makes a QR scanner app known to the package manager, so the zxing integration starts it. */
	static void installScanner() throws Exception {
		// The activity and a filter for the SCAN action in the DEFAULT category are both
		// registered, so the SCAN intent resolves to this activity.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android",
				"com.google.zxing.client.android.CaptureActivity");
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
	}

	/** Hands the scanner's result (null: cancelled) back to the activity that started the scan. */
	static void scanResult(Activity activity, String contents) {
		// Takes the next activity started for result and checks that it is the scan. The result
		// goes back with that same intent, so it matches the request. A null contents becomes
		// RESULT_CANCELED, still carrying a null SCAN_RESULT extra.
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		shadowOf(activity).receiveResult(scan.intent, contents == null ? Activity.RESULT_CANCELED
				: Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
	}

	/** A plain GET to the gateway stand-in. */
	static String get(int port, String request) throws Exception {
		InputStream in = new URL("http://localhost:" + port + request).openStream();
		try {
			// The \A delimiter makes next() return the whole body as one token. An empty body
			// would throw NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	/**
	 * The user name is always admin; only the name, uid and password vary between saved gateways.
	 */
	private static GatewayDTO gateway(String name, String uid, String password) {
		GatewayDTO dto = new GatewayDTO();
		dto.displayName = name;
		dto.uid = uid;
		dto.userName = "admin";
		dto.password = password;
		return dto;
	}

	private void start(GatewayDTO... saved) {
		// Saving before the activity is built means onCreate already finds these gateways. With no
		// arguments the store holds an empty list, so only the add row shows.
		new GatewayDAO(RuntimeEnvironment.getApplication()).save(new java.util.LinkedList<GatewayDTO>(Arrays.asList(saved)));
		screen = Robolectric.buildActivity(LoginActivity.class).setup();
		activity = screen.get();
		idle();
	}

	private static void idle() {
		// Runs the tasks due within 100 ms on the paused main looper, so posted list refreshes and
		// dialog work finish before an assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private View row(int position) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// getChildAt indexes the views currently laid out, so a position equals the adapter
		// position only while the first row is at the top.
		return list.getChildAt(position);
	}

	private List<String> rows() {
		return texts(activity.findViewById(R.id.list));
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private void options(int position, int item) {
		// The arrow opens an options dialog. As the tests below use it, item 0 edits, 1 deletes
		// and 2 changes the password.
		row(position).findViewById(R.id.arrow).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private void ok() {
		activity.findViewById(R.id.ok).performClick();
		idle();
	}

	@Test
	public void listsTheSavedGatewaysWithAnAddRowAfterThem() {
		start(gateway("Home", "GATEWAY0000000000001", "admin"), gateway("Office", "office.example:8080", "1234"));
		// Three texts per saved gateway, in saved order, then the add row last.
		assertEquals(Arrays.asList("Home", "GATEWAY0000000000001", "Options", "Office", "office.example:8080", "Options",
				"+ Add gateway"), rows());
	}

	@Test
	public void addsAGatewayAfterTheEmptyFieldToasts() {
		start();
		// With nothing saved, the add row is row 0; clicking it opens the gateway form.
		row(0).performClick();
		idle();
		// OK with empty fields is refused one field at a time, in uid, username, password order,
		// each with its own toast.
		ok();
		assertEquals("Please input uid", ShadowToast.getTextOfLatestToast());
		field(R.id.editText1).setText("GATEWAY0000000000001");
		ok();
		assertEquals("Please input username", ShadowToast.getTextOfLatestToast());
		field(R.id.editText2).setText("admin");
		ok();
		assertEquals("Please input password", ShadowToast.getTextOfLatestToast());
		field(R.id.editText3).setText("admin");
		ok();
		// back on the list, the nameless gateway is named after its row
		assertEquals(Arrays.asList("Gateway 1", "GATEWAY0000000000001", "Options", "+ Add gateway"), rows());

		// an address needs no account
		row(1).performClick();
		idle();
		field(R.id.gateway_name).setText("Office");
		field(R.id.editText1).setText("office.example:8080");
		ok();
		// The new gateway is position 1 in the store. Its address is list text 4, after the first
		// gateway's three texts and the name Office.
		assertEquals("Office", new GatewayDAO(activity).getByPosition(1).displayName);
		assertEquals("office.example:8080", rows().get(4));
	}

	@Test
	public void editsAGatewayFromItsRow() {
		start(gateway("Home", "GATEWAY0000000000001", "admin"));
		// Item 0 opens the form already filled from the saved gateway.
		options(0, 0);
		assertEquals("GATEWAY0000000000001", field(R.id.editText1).getText().toString());
		assertEquals("admin", field(R.id.editText3).getText().toString());
		field(R.id.gateway_name).setText("Cottage");
		ok();
		assertEquals(Arrays.asList("Cottage", "GATEWAY0000000000001", "Options", "+ Add gateway"), rows());
		// Editing replaces the stored entry rather than adding a second one.
		assertEquals(1, new GatewayDAO(activity).getAll().size());

		// the screen is built anew, as on turning the tablet, while the form shows
		options(0, 0);
		// recreate destroys this instance and builds a new one. The field must point at the new
		// activity before rows() reads its list.
		activity = screen.recreate().get();
		idle();
		assertEquals(Arrays.asList("Cottage", "GATEWAY0000000000001", "Options", "+ Add gateway"), rows());
	}

	@Test
	public void deletesAGatewayAndTheLaterOnesMoveUp() {
		start(gateway("Home", "GATEWAY0000000000001", "admin"), gateway("Office", "office.example:8080", "1234"));
		// Deleting position 0 moves Office to position 0, both in the list and in GatewayDAO.
		options(0, 1);
		assertEquals(Arrays.asList("Office", "office.example:8080", "Options", "+ Add gateway"), rows());
		assertEquals("Office", new GatewayDAO(activity).getByPosition(0).displayName);
	}

	@Test
	public void qrScanFillsTheUidAndACancelledScanKeepsIt() throws Exception {
		installScanner();
		start();
		row(0).performClick();
		idle();
		// button1 starts the scan; scanResult then checks that the started intent carried the SCAN
		// action.
		activity.findViewById(R.id.button1).performClick();
		scanResult(activity, "GATEWAY0000000000001");
		assertEquals("GATEWAY0000000000001", field(R.id.editText1).getText().toString());
		activity.findViewById(R.id.button1).performClick();
		// A cancelled scan delivers RESULT_CANCELED, and the field keeps the uid from the first
		// scan.
		scanResult(activity, null);
		assertEquals("GATEWAY0000000000001", field(R.id.editText1).getText().toString());
	}

	@Test
	public void lanSearchFillsTheUid() {
		start();
		row(0).performClick();
		idle();
		// button2 runs the LAN search, whose dialog lists every uid found, cameras included.
		activity.findViewById(R.id.button2).performClick();
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> uids = Arrays.asList(shadowOf(found).getItems());
		assertTrue(uids.contains("CAMERA00000000000001"));
		// Choosing an item copies its uid into the form and closes the dialog.
		shadowOf(found).clickOnItem(uids.indexOf("GATEWAY0000000000001"));
		assertEquals("GATEWAY0000000000001", field(R.id.editText1).getText().toString());
		assertTrue(!found.isShowing());
	}

	@Test
	public void changesAGatewaysPasswordOnTheGatewayAndInTheList() throws Exception {
		start(gateway("Home", "GATEWAY0000000000001", "admin"));
		options(0, 2);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Each row holds the old password, the new one, the repeated new one, and the name of the
		// string resource the toast must show. The three cases are empty fields, a wrong old
		// password, and a repeat that does not match.
		String[][] cases = { { "", "", "", "toast_error_cant_empty" }, { "wrong", "new", "new", "toast_error_password_not_correct" },
				{ "admin", "new", "other", "toast_error_password_not_matched" } };
		for (String[] c : cases) {
			((EditText) dialog.findViewById(R.id.editText1)).setText(c[0]);
			((EditText) dialog.findViewById(R.id.editText2)).setText(c[1]);
			((EditText) dialog.findViewById(R.id.editText3)).setText(c[2]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Looks the resource up by name, so the expected text follows the app's own strings in
			// any locale.
			int id = activity.getResources().getIdentifier(c[3], "string", activity.getPackageName());
			assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
		}
		((EditText) dialog.findViewById(R.id.editText3)).setText("new");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The change goes to the gateway asynchronously; the dialog closes once it has succeeded.
		waitFor(() -> !dialog.isShowing());
		assertEquals(activity.getString(R.string.dialog_msg_success_modify_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("new", new GatewayDAO(activity).getByPosition(0).password);
		// The gateway itself now reports the new password, with a trailing <br> in its reply.
		assertEquals("new<br>", get(gateway.getPort(), "/network.cgi?getp2ppwd"));
	}

	@Test
	public void aPasswordChangeThatDoesNotReachTheGatewayKeepsTheOldPassword() {
		start(gateway("Home", "GATEWAY0000000000001", "admin"));
		// With the gateway stopped, the change request cannot reach it.
		gateway.stop();
		options(0, 2);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("admin");
		((EditText) dialog.findViewById(R.id.editText2)).setText("new");
		((EditText) dialog.findViewById(R.id.editText3)).setText("new");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Failed setting password".equals(ShadowToast.getTextOfLatestToast()));
		// On failure the dialog stays open and the saved password is left unchanged.
		assertTrue(dialog.isShowing());
		assertEquals("admin", new GatewayDAO(activity).getByPosition(0).password);
	}

	@Test
	public void logsInByAddressFromTheListRow() {
		start(gateway("Home", address(), "admin"));
		row(0).performClick();
		// Clicking a saved gateway's row logs in directly: the screen starts MainActivity,
		// finishes itself and sets GatewayManager.name.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals("Home", GatewayManager.name);
		// Robolectric does not launch the started activity, so login builds MainActivity from the
		// same uid and password extras the login screen put in the intent.
		MainActivity main = login(started.getStringExtra("uid"), started.getStringExtra("password"));
		assertEquals(1, main.getInterface().uid);
		assertTrue(main.getSensorListView().getSensors().size() > 5);
	}
}
