/*
 * Lists the stored gateway slots and lets the user open one, add or edit one, delete one, or
 * change its remote password, each screen being a fragment placed in the activity's content area.
 * onCreate applies the saved language and shows LoginFragment. Its adapter opens
 * AddGatewayFragment for edits and new slots, and the activity hands QR scan results back to that
 * fragment through onActivityResult. Records are read and written through GatewayDAO by slot
 * position, so the position given to AddGatewayFragment decides which slot is overwritten. A
 * password change opens a tunnel, sends two HTTP requests, saves the new password locally and then
 * restarts the app.
 */
package com.ralmevex.me.home.automation.pad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralmevex.me.home.automation.pad.GatewayDAO.GatewayDTO;
import com.ralmevex.me.util.IOTCTunnel;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;

/**
 * Implements the tunnel callbacks with empty methods, so tunnel status reports have no effect on
 * this screen.
 */
public class LoginActivity extends Activity implements
		IOTCTunnel.CallbackListener {
	/**
	 * Sets a new password on the gateway in the background. It takes the new password as its
	 * single parameter and returns that password on success, or null if any step throws; callers
	 * override onPostExecute to act on the result.
	 */
	static class SetNewPasswordTask extends AsyncTask<String, Void, String> {

		/**
		 * Must be an Activity, because doInBackground casts it to one to start the tunnel.
		 */
		private final Context mCtx;
		private final GatewayDTO mDto;
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, so subclasses must call
		 * super.onPostExecute or the dialog stays on screen.
		 */
		private ProgressDialog mProgressDialog;

		SetNewPasswordTask(Context ctx, GatewayDTO dto) {
			mCtx = ctx;
			mDto = dto;
		}

		@Override
		protected String doInBackground(String... params) {
			// The tunnel is started with the admin account and the currently stored password
			// before any request is sent to NetworkManager.ip.
			try {
				IOTCTunnel p2pTunnel = new IOTCTunnel(mCtx, "admin",
						mDto.password, mDto.uid);
				p2pTunnel.startTunnel((Activity) mCtx);
				// URL-encoding keeps characters such as &, = or spaces in the new password from
				// splitting the query string; for example "a&b" is sent as "a%26b".
				String url = "http://" + NetworkManager.ip
						+ "/network.cgi?setp2ppwd="
						+ URLEncoder.encode(params[0], "UTF-8");
				HttpGet get = new HttpGet(url);
				NetworkManager.getDefaultHttpClient().execute(get);
				// The commit request is sent only after the first request returned without
				// throwing.
				String urlCommit = "http://" + NetworkManager.ip
						+ "/network.cgi?p2paccountcommit";
				NetworkManager.getDefaultHttpClient().execute(
						new HttpGet(urlCommit));
				// The sent password is returned so that onPostExecute can tell success (non-null)
				// from failure (null).
				return params[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception along the way, from the tunnel, the encoding or either request, ends
			// here with null.
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(mCtx, "",
					mCtx.getString(R.string.dialog_msg_loading));
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Form for one gateway slot. It is prefilled from the stored record at that slot, and OK
	 * writes the form back to the same slot.
	 */
	@SuppressLint("ValidFragment")
	public static class AddGatewayFragment extends Fragment {

		private EditText mUidInput;
		/**
		 * Slot index. It is also stored in the arguments, so an instance re-created through the
		 * empty constructor still knows its slot.
		 */
		private int mPosition;

		/**
		 * The framework uses this constructor when it re-creates the fragment; the position then
		 * comes from the arguments in onCreateView.
		 */
		public AddGatewayFragment() {
		}

		public AddGatewayFragment(int position) {
			mPosition = position;
			Bundle arguments = new Bundle();
			arguments.putInt("position", position);
			setArguments(arguments);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
			// Only logs the code. Scans are started on the activity, so their results reach
			// LoginActivity.onActivityResult and come back through setQRcodeResult.
			Log.e("momo", "requestCode : " + requestCode);
		}

		/**
		 * Called by LoginActivity after a scan. mUidInput exists only once onCreateView has run.
		 */
		public void setQRcodeResult(String content) {
			mUidInput.setText(content);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Read from the arguments rather than the field, because a re-created instance has
			// only its arguments.
			mPosition = getArguments().getInt("position");
			return showUIDDialog();
		}

		private View showUIDDialog() {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_uuid, null);
			this.mUidInput = (EditText) view.findViewById(R.id.editText1);
			final EditText gatewayNameEdit = (EditText) view
					.findViewById(R.id.gateway_name);
			Button qrcode = (Button) view.findViewById(R.id.button1);
			Button searchLan = (Button) view.findViewById(R.id.button2);
			final EditText usernameEdit = (EditText) view
					.findViewById(R.id.editText2);
			final EditText passwordEdit = (EditText) view
					.findViewById(R.id.editText3);

			// A null record means the slot is empty, so the fields stay blank; this is the "add"
			// case.
			GatewayDAO.GatewayDTO gatewayDTO = new GatewayDAO(getActivity())
					.getByPosition(mPosition);
			if (gatewayDTO != null) {
				mUidInput.setText(gatewayDTO.uid);
				gatewayNameEdit.setText(gatewayDTO.displayName);
				usernameEdit.setText(gatewayDTO.userName);
				passwordEdit.setText(gatewayDTO.password);
			}

			qrcode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IntentIntegrator integrator = new IntentIntegrator(
							AddGatewayFragment.this.getActivity());
					// The integrator is bound to the activity, so the scan result returns to
					// LoginActivity rather than to this fragment.
					integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
				}
			});

			searchLan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ArrayList<String> list = new ArrayList<String>();
					// Each found device's UID bytes become a string. trim removes any trailing NUL
					// or whitespace characters left in the byte field.
					st_LanSearchInfo[] arrResp = Camera.SearchLAN();
					if (arrResp != null && arrResp.length > 0) {

						for (st_LanSearchInfo resp : arrResp) {
							list.add(new String(resp.UID).trim());
						}
					}
					if (list.size() == 0) {
						Toast.makeText(getActivity(), "Not found any device",
								Toast.LENGTH_SHORT).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								AddGatewayFragment.this.getActivity());
						// -1 leaves no item preselected. Picking an entry copies its UID into the
						// field and closes the list.
						builder.setSingleChoiceItems(
								list.toArray(new String[list.size()]), -1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String uid = list.get(which);
										mUidInput.setText(uid);
										dialog.dismiss();
									}
								});
						builder.create().show();
					}

				}
			});
			
			view.findViewById(R.id.cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Returns to the list without saving anything.
							getFragmentManager().popBackStack();
						}
					});
			view.findViewById(R.id.ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							InputMethodManager imm = (InputMethodManager) AddGatewayFragment.this
									.getActivity().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mUidInput.getWindowToken(), 0);

							String gatewayName = gatewayNameEdit.getText()
									.toString();
							String uid = mUidInput.getText().toString();
							String username = usernameEdit.getText().toString();
							String password = passwordEdit.getText().toString();
							// The required-field checks run only when
							// GatewayManager.isUsingTunnel(uid) is true; otherwise the form is
							// saved as entered, even if some fields are blank. The checks go in
							// order uid, username, password, so only the first empty field is
							// reported.
							if (GatewayManager.isUsingTunnel(uid)) {
								if (uid.isEmpty()) {
									Toast.makeText(getActivity(),
											"Please input uid",
											Toast.LENGTH_SHORT).show();
								} else if (username.isEmpty()) {
									Toast.makeText(getActivity(),
											"Please input username",
											Toast.LENGTH_SHORT).show();
								} else if (password.isEmpty()) {
									Toast.makeText(getActivity(),
											"Please input password",
											Toast.LENGTH_SHORT).show();
								}else{
									updateGateway(gatewayName, uid, username,
											password);
								}
							} else {
								updateGateway(gatewayName, uid, username,
										password);
							}
						}

					});
			return view;
		}

		private void updateGateway(String gatewayName, String uid,
				String username, String password) {
			GatewayDTO gateway = new GatewayDTO();
			// A blank name defaults to the gateway label plus the 1-based slot number; for
			// example, slot 0 becomes the label followed by " 1".
			gateway.displayName = gatewayName.isEmpty() ? getString(R.string.ui_gateway)
					+ " " + (mPosition + 1)
					: gatewayName;
			gateway.uid = uid;
			gateway.userName = username;
			gateway.password = password;
			// Overwrites slot mPosition with a new record and pops back; the list's onCreateView
			// then reloads from GatewayDAO, so the change appears.
			new GatewayDAO(getActivity()).update(mPosition, gateway);
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Shows GatewayDAO.MAX_GATEWAYS rows: the stored gateways first, then one "add" row, then
	 * empty rows.
	 */
	public static class LoginFragment extends Fragment {

		/**
		 * Uid and password travel as extras, while the name goes through the static
		 * GatewayManager.name. The login activity is finished before MainActivity starts, so Back
		 * does not return here.
		 */
		private void startMainActivity(String uid, String password,
				String displayName) {
			Intent i = new Intent(getActivity(), MainActivity.class);
			Bundle b = new Bundle();
			b.putString("uid", uid);
			b.putString("password", password);
			GatewayManager.name = displayName;
			i.putExtras(b);
			getActivity().finish();
			startActivity(i);
		}

		private List<GatewayDTO> mGateways;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.phone_login_fragment,
					container, false);
			// Loaded once per view creation. Delete replaces this list, and the password change
			// saves it back as a whole.
			mGateways = new GatewayDAO(getActivity()).getAll();
			ListView listView = (ListView) view.findViewById(R.id.list);
			listView.setAdapter(new LoginEntityAdapter());

			return view;
		}

		/**
		 * Every row is inflated fresh, without reusing convertView. Click handlers capture the
		 * row's position, which is also the slot index passed to GatewayDAO.
		 */
		private class LoginEntityAdapter extends BaseAdapter {
			// Fixed number of gateway slots shown in the list
			@Override
			public int getCount() {
				return GatewayDAO.MAX_GATEWAYS;
			}

			@Override
			public Object getItem(int position) {
				// Any exception, such as a position past the end of the list, yields null. getView
				// uses that null to pick the add row or an empty row.
				Object o = null;
				try {
					o = mGateways.get(position);
				} catch (Exception e) {
				}
				return o;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = LayoutInflater.from(LoginFragment.this.getActivity()).inflate(
						R.layout.phone_login_adapter_item, parent, false);
				// Row type depends on position. With 2 gateways, positions 0 and 1 show gateways,
				// position 2 is the add row, and positions 3 and above have their gateway content
				// hidden.
				final GatewayDTO item = (GatewayDTO) getItem(position);

				if (item != null) {
					TextView title = (TextView) view.findViewById(R.id.title);
					title.setText(item.displayName);

					TextView uid = (TextView) view.findViewById(R.id.uid);
					uid.setText(item.uid);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startMainActivity(item.uid, item.password,
									item.displayName);
						}
					});

					view.findViewById(R.id.arrow).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Menu indexes 0 edit, 1 delete and 2 change password match
									// the switch cases below.
									new AlertDialog.Builder(LoginFragment.this.getActivity())
											.setItems(
													new String[] {
															getString(R.string.edit),
															getString(R.string.delete),
															getString(R.string.dialog_tittle_change_password) },
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															switch (which) {
															case 0:
																LoginFragment.this.getFragmentManager()
																		.beginTransaction()
																		.addToBackStack(
																				null)
																		.replace(
																				android.R.id.content,
																				new AddGatewayFragment(
																						position))
																		.commit();

																break;
															case 1:
																// Removes the slot, then reloads the list and
																// redraws, so the rows reflect the stored order
																// after the removal.
																GatewayDAO gatewayDAO = new GatewayDAO(
																		LoginFragment.this.getActivity());
																gatewayDAO
																		.remove(position);
																mGateways = gatewayDAO
																		.getAll();
																notifyDataSetChanged();
																break;
															case 2:
																View view = LayoutInflater
																		.from(LoginFragment.this.getActivity())
																		.inflate(
																				R.layout.dialog_modify_camera_password,
																				null);

																final EditText oldEdit = (EditText) view
																		.findViewById(R.id.editText1);
																final EditText newEdit = (EditText) view
																		.findViewById(R.id.editText2);
																final EditText comfiredEdit = (EditText) view
																		.findViewById(R.id.editText3);

																AlertDialog.Builder builder = new AlertDialog.Builder(
																		LoginFragment.this.getActivity());
																builder.setView(view);
																builder.setTitle(R.string.dialog_tittle_change_password);
																// A null listener at this point, with the real
																// listener attached after show(), keeps the dialog
																// open when validation fails; a listener set through
																// the builder would close it on every click.
																builder.setPositiveButton(
																		R.string.dialog_ok,
																		null);
																builder.setNegativeButton(
																		R.string.dialog_cancel,
																		null);
																final AlertDialog alertDialog = builder
																		.create();
																alertDialog
																		.show();
																// getButton returns the button only after the dialog
																// has been shown, which is why show() comes first.
																alertDialog.getButton(
																		DialogInterface.BUTTON_POSITIVE)
																		.setOnClickListener(
																				new View.OnClickListener() {
																					@Override
																					public void onClick(
																							View v) {
																						final GatewayDAO gatewayDAO = new GatewayDAO(
																								LoginFragment.this.getActivity());
																						// dto is the same object held in mGateways, so
																						// setting dto.password later changes the list that
																						// save writes out.
																						final GatewayDTO dto = mGateways
																								.get(position);

																						final String oldPassword = oldEdit
																								.getText()
																								.toString();
																						final String newPassword = newEdit
																								.getText()
																								.toString();
																						String comfired = comfiredEdit
																								.getText()
																								.toString();
																						// Checked in order: any empty field, then an old
																						// password that differs from the stored one, then a
																						// new password that differs from its confirmation.
																						// The task runs only if all three pass.
																						if (oldPassword
																								.isEmpty()
																								|| newPassword
																										.isEmpty()
																								|| comfired
																										.isEmpty()) {
																							Toast.makeText(
																									LoginFragment.this.getActivity(),
																									R.string.toast_error_cant_empty,
																									Toast.LENGTH_SHORT)
																									.show();
																						} else if (!oldPassword
																								.equals(dto.password)) {
																							Toast.makeText(
																									LoginFragment.this.getActivity(),
																									R.string.toast_error_password_not_correct,
																									Toast.LENGTH_SHORT)
																									.show();
																						} else if (!newPassword
																								.equals(comfired)) {
																							Toast.makeText(
																									LoginFragment.this.getActivity(),
																									R.string.toast_error_password_not_matched,
																									Toast.LENGTH_SHORT)
																									.show();
																						} else {
																							new SetNewPasswordTask(
																									LoginFragment.this.getActivity(), dto) {
																								@Override
																								protected void onPostExecute(
																										String s) {
																									super
																											.onPostExecute(s);
																									// On failure the stored password stays unchanged and
																									// the change dialog stays open, so the user can try
																									// again.
																									if (s == null) {
																										Toast.makeText(LoginFragment.this.getActivity(), "Failed setting password", Toast.LENGTH_SHORT).show();
																										return;
																									}
																									// The local password is updated only after the
																									// device call succeeded, which keeps the stored
																									// value in line with the one the tunnel logs in with
																									// next time.
																									dto.password = newPassword;
																									gatewayDAO
																											.save(mGateways);
																									alertDialog
																											.dismiss();
																									new AlertDialog.Builder(LoginFragment.this.getActivity())
																											.setMessage(
																													R.string.dialog_msg_success_modify_password)
																											.setPositiveButton(
																													R.string.dialog_ok,
																													new DialogInterface.OnClickListener() {
																														@Override
																														public void onClick(
																																DialogInterface dialog,
																																int which) {
																															// Schedule a relaunch of the login screen, then exit the process
																															Intent mStartActivity = new Intent(
																																	LoginFragment.this.getActivity(),
																																	LoginActivity.class);
																															// Request code for the PendingIntent. With
																															// FLAG_CANCEL_CURRENT, any earlier pending intent
																															// with this code and target is replaced instead of
																															// reused.
																															int mPendingIntentId = 123456;
																															PendingIntent mPendingIntent = PendingIntent
																																	.getActivity(
																																			LoginFragment.this.getActivity(),
																																			mPendingIntentId,
																																			mStartActivity,
																																			PendingIntent.FLAG_CANCEL_CURRENT);
																															AlarmManager mgr = (AlarmManager) LoginFragment.this.getActivity()
																																	.getSystemService(
																																			Context.ALARM_SERVICE);
																															// Fires 100 ms from now. System.exit then ends the
																															// process, and the alarm brings the login screen
																															// back in a new process.
																															mgr.set(
																																	AlarmManager.RTC,
																																	System.currentTimeMillis() + 100,
																																	mPendingIntent);
																															System.exit(0);
																														}
																													})
																											.show();
																								}
																							}
																									.execute(newPassword);
																						}
																					}
																				});
																break;
															default:
																break;
															}
														}
													}).show();
								}
							});
				} else if (position == mGateways.size()) {
					// The row right after the last gateway becomes the add row, and tapping it
					// opens AddGatewayFragment for that empty slot.
					view.findViewById(R.id.gateway_item).setVisibility(
							View.GONE);
					view.findViewById(R.id.gateway_add).setVisibility(
							View.VISIBLE);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LoginFragment.this.getFragmentManager().beginTransaction()
									.addToBackStack(null)
									.replace(android.R.id.content,
											new AddGatewayFragment(position))
									.commit();
						}
					});
				} else {
					// Rows beyond the add row keep their layout but hide the gateway content, so
					// they show as blank.
					view.findViewById(R.id.gateway_item).setVisibility(
							View.GONE);
				}
				return view;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is applied before the first fragment is inflated, so its strings come out in
		// the chosen language.
		changeLocale();
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new LoginFragment()).commit();
	}

	/**
	 * Get the scanner result if uuid is scaned.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode,
				resultCode, intent);
		// parseActivityResult returns null for requests that are not scans, and a cancelled scan
		// has null contents; both cases are ignored.
		if (result != null && result.getContents() != null) {
			// The fragment in the content area is cast to AddGatewayFragment, the fragment whose
			// button started the scan.
			Fragment fragment = getFragmentManager().findFragmentById(
					android.R.id.content);
			((AddGatewayFragment) fragment).setQRcodeResult(result
					.getContents());
		}
	}

	private void changeLocale() {
		SharedPreferences settings = getSharedPreferences("home.automation", Context.MODE_PRIVATE);
		Locale locale;
		// "default-lang" marks that no language has been saved, and in that case the current
		// configuration's locale is kept. Otherwise the saved language is combined with the saved
		// region, which may be empty.
		String lang = settings.getString("lang", "default-lang");
		if (lang.equals("default-lang")) {
			locale = getResources().getConfiguration().locale;
		} else {
			locale = new Locale(lang, settings.getString("region", ""));
		}
		// Only the locale is set on the new Configuration before updateConfiguration.
		// Locale.setDefault makes the process default match it too.
		Configuration config = new Configuration();
		Locale.setDefault(locale);
		config.locale = locale;
		Resources resources = getResources();
		resources.updateConfiguration(config,
				resources.getDisplayMetrics());

	}

	@Override
	public void onTunnelStatusChanged(int errorCode) {
	}

	@Override
	public void successConnected() {
	}

}
