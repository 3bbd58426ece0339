/*
 * Shows one sensor in a dialog. The title shows the channel name and can be tapped to rename it. A
 * clear button sits above the log list, and a settings button opens a form that reads or writes
 * one configuration key on the device over HTTP. Subclasses inflate their own layouts. This
 * class's onActivityCreated then looks up the title and list in that view, so the setup below is
 * skipped when the layout has no title view. A rename is stored in MainActivity.targetNames under
 * a key built from the interface, device and channel ids; observers are then told and the names
 * are sent to the server.
 */
package com.ralmevex.me.sensor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicSensorFragment extends DialogFragment{
	/**
	 * Read without a null check in onActivityCreated and in the rename and config handlers, so
	 * setSensor must be called before the dialog's activity is created.
	 */
	private Sensor sensor;
	protected TextView titleText;

	public Sensor getSensor() {
		return sensor;
	}

	public void setSensor(Sensor sensor) {
		this.sensor = sensor;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// These window calls come before super.onActivityCreated, which attaches the fragment view
		// to the dialog; requestFeature throws once content has been set.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		super.onActivityCreated(savedInstanceState);
		// The id comes from the support design library's R, not the app's, so the layout must use
		// that id for the title.
		titleText = (TextView) getView().findViewById(android.support.design.R.id.title);

		if(titleText != null) {
			titleText.setText(getSensor().getChannel().name);
			titleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeTitleName(titleText);
				}
			});

			final LoggerListView listView = (LoggerListView) getView().findViewById(R.id.listView1);

			ImageView btnClear = getClearButton();
			ViewGroup viewGroup = (ViewGroup) getView();
			// Inserting at the list's index puts the button directly above the list and shifts the
			// list down one slot; if the list is not a direct child, indexOfChild gives -1 and
			// addView appends the button at the end instead.
			viewGroup.addView(btnClear, viewGroup.indexOfChild(listView));

			btnClear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The list is emptied and then refreshed so the cleared state is drawn.
					listView.clear();
					listView.updateLogger();
				}
			});

			// The settings button goes into the parent of the fragment view, not into the fragment
			// view itself, and is added only after its click handler is set.
			final ViewGroup parent = (ViewGroup) viewGroup.getParent();
			ImageView settingButton = getSettingButton();
			settingButton.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("InflateParams")
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sensor_setting, null);
					final EditText param = (EditText) view.findViewById(R.id.param);
					final EditText value = (EditText) view.findViewById(R.id.value);
					builder.setView(view);

					final AlertDialog alertDialog = builder.create();
					view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});

					view.findViewById(R.id.btn_read).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A key made only of whitespace counts as empty and sends nothing.
							if(TextUtils.getTrimmedLength(param.getText()) == 0)	return;
							
							// The query parameter json carries the URI-encoded object
							// {"control":{"cmd":"getconfig","uid":…,"chid":…,"datas":[{"key":…}]}}.
							final String host = "http://" + NetworkManager.ip + "/sdk.cgi";
							final String key = "json";
							JSONObject object = new JSONObject();
							try {
								JSONObject control = new JSONObject();
								control.put("cmd", "getconfig");
								control.put("uid", getSensor().getDevice().uid);
								control.put("chid", getSensor().getChannel().chid);

								JSONObject data = new JSONObject();
								data.put("key", param.getText().toString());
								control.put("datas", new JSONArray().put(data));
								object.put("control", control);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							String encodedJson = Uri.encode(object.toString());
							// The random rand parameter makes repeated reads of the same key use
							// different URLs.
							final String url = host + "?" + key + "=" + encodedJson + "&rand=" + Math.abs(new Random().nextInt());

							
							new AsyncTask<Void, Void, String>() {
								@Override
								protected String doInBackground(Void... params) {
									// Runs off the UI thread; the reply is expected to have its
									// value at control.datas[0].val.
									String responseString = "";
									try {
										HttpClient client = NetworkManager.getDefaultHttpClient();
										HttpGet httpget = new HttpGet(url);

										HttpResponse response = client.execute(httpget);

										responseString = EntityUtils.toString(response.getEntity());
										Log.e("response_sabonis", responseString);


										JSONObject responseObject = new JSONObject(responseString);
										JSONObject control = responseObject.getJSONObject("control");
										JSONArray datas = control.getJSONArray("datas");
										JSONObject data = datas.getJSONObject(0);
										responseString = data.getString("val");
										
									} catch(Exception e) {
										e.printStackTrace();
										// Any network, parse or missing-field failure yields an
										// empty string, so a failed read clears the value field
										// rather than keeping the old text.
										responseString = "";
									}
									return responseString;
								}

								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									// Runs on the UI thread, so the EditText can be written
									// directly.
									value.setText(result);
								}
							}.execute();
						}
					});

					view.findViewById(R.id.btn_write).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(TextUtils.getTrimmedLength(param.getText()) == 0)	return;
							// Writing needs both a non-blank key and a non-blank value.
							if(TextUtils.getTrimmedLength(value.getText()) == 0)	return;

							final String host = "http://" + NetworkManager.ip + "/sdk.cgi";
							final String key = "json";
							JSONObject object = new JSONObject();
							try {
								JSONObject control = new JSONObject();
								// Same request shape as the read, with cmd setconfig and the new
								// val added beside the key.
								control.put("cmd", "setconfig");
								control.put("uid", getSensor().getDevice().uid);
								control.put("chid", getSensor().getChannel().chid);

								JSONObject data = new JSONObject();
								data.put("key", param.getText().toString());
								data.put("val", value.getText().toString());
								control.put("datas", new JSONArray().put(data));
								object.put("control", control);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							String encodedJson = Uri.encode(object.toString());
							final String url = host + "?" + key + "=" + encodedJson + "&rand=" + Math.abs(new Random().nextInt());

							
							new AsyncTask<Void, Void, String>() {
								@Override
								protected String doInBackground(Void... params) {
									String responseString = "";
									try {
										HttpClient client = NetworkManager.getDefaultHttpClient();
										HttpGet httpget = new HttpGet(url);

										HttpResponse response = client.execute(httpget);
										// The reply body is only logged, not parsed.
										responseString = EntityUtils.toString(response.getEntity());
										Log.e("response_sabonis", responseString);
										
									} catch(Exception e) {
										e.printStackTrace();
										// Only an exception produces null; any body the device
										// returns, whatever it says, is reported as completed.
										responseString = null;
									}
									return responseString;
								}

								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									// A request that failed (null) is told as not completed. The
									// dialog's context stays usable when this fragment has been
									// closed before the reply.
									Toast.makeText(alertDialog.getContext(), result == null ? R.string.toast_error_not_completed : R.string.toast_completed, Toast.LENGTH_LONG).show();
								}
							}.execute();
						}
					});
					
					// The form stays open after read or write; only the done button dismisses it.
					alertDialog.show();
				}
			});
			
			parent.addView(settingButton);
		}
	}

	/**
	 * Builds a 45dp square clear icon with a 20dp right margin and end gravity for a LinearLayout
	 * parent; at density 2.0 that is 90 px square with a 40 px margin, the float from
	 * applyDimension being truncated by the cast.
	 */
	public ImageView getClearButton() {
		ImageView btnClear = new ImageView(getActivity());
		btnClear.setImageResource(R.drawable.ic_clear);
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px,px);
		params.setMargins(0,0, margin,0);
		params.gravity = Gravity.END;
		btnClear.setLayoutParams(params);
		return btnClear;
	}
	
	/**
	 * Same 45dp size as the clear button, but with FrameLayout params and 20dp top and right
	 * margins, which place the icon in the top end corner of its parent.
	 */
	public ImageView getSettingButton() {
		ImageView btnSetting = new ImageView(getActivity());
		btnSetting.setImageResource(R.drawable.ic_setting_white);
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px,px);
		params.setMargins(0,margin, margin,0);
		params.gravity = Gravity.END;
		btnSetting.setLayoutParams(params);
		return btnSetting;
	}

	/**
	 * The edit box starts with the current title and the cursor at its end.
	 */
	public void changeTitleName(final TextView titleText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		@SuppressLint("InflateParams")
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sensor_change_name, null);
		final EditText titleEdit = (EditText) view.findViewById(R.id.editText1);
		CharSequence text = titleText.getText();
		titleEdit.setText(text);
		titleEdit.setSelection(text.length());
		builder.setView(view);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = titleEdit.getText().toString();
				// Only an exactly empty string is rejected; whitespace-only names are accepted.
				if(value.equals("")) {
					Toast.makeText(getActivity(), R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
				} else {
					titleText.setText(value);
					// The map key combines the interface uid, device uid and channel id, so a
					// sensor's name is stored per channel.
					MainActivity.targetNames.put(NetworkManager.composeTargetName(
							sensor.getInterface().uid, 
							sensor.getDevice().uid, 
							sensor.getChannel().chid), value);
					// Observers refresh every shown sensor name before the updated names are sent
					// to the server.
					MainActivity.sSensorObservable.changeAllSensorName();
					NetworkManager.sendNewInfosToServer(getActivity());
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.create().show();
	}
}
