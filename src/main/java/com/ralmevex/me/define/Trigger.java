package com.ralmevex.me.define;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.MyChromeHelpPopup;

import net.simonvt.numberpicker.NumberPicker;

/**
 * The event that starts a macro: the gateway compares the named field of the sensor's channel
 * with threshold using op, and the condition must hold for duration seconds.
 */
public class Trigger {

	private static final String[] OPS = { ">", "<" };

	// op and field are never null, because a null value drops its key from the saved macro and
	// the macro is then lost on reload.
	public String op = "=";
	public int duration;
	public String field = "basicvalue";
	public int threshold;

	private Sensor sensor;


	public Sensor getSensor() {
		return sensor;
	}

	public void setSensor(Sensor sensor) {
		this.sensor = sensor;
	}

	/**
	 * Lets the user pick the condition for the trigger sensor's type in a popup under the event
	 * slot: a comparison and a value for temperature (11), illumination (12) and humidity (15),
	 * open or closed for a door (13). Any other type has only one condition, its trigger (255),
	 * which is set at once. Nothing happens while the slot has no sensor.
	 */
	public void showChooseDialog(final Context ctx, final MacroFragment.CoverFlowAdapter adapter, RelativeLayout eventLayout) {
		if (sensor == null)
			return;

		final int functype = sensor.getChannel().functype;
		if (functype != Sensor.Temperature && functype != Sensor.Illumination && functype != Sensor.DoorWindow && functype != Sensor.Humidity) {
			op = "=";
			field = "basicvalue";
			threshold = 255;
			adapter.notifyDataSetChanged();
			NetworkManager.sendNewInfosToServer(ctx);
			return;
		}

		final MyChromeHelpPopup helpPopup = new MyChromeHelpPopup(ctx, "", R.layout.dialog_choose_tirgger_sensor_value);
		View chooseView = helpPopup.getView();
		final NumberPicker numberPicker1 = (NumberPicker) chooseView.findViewById(R.id.numberPicker1);
		final NumberPicker numberPicker2 = (NumberPicker) chooseView.findViewById(R.id.numberPicker2);
		Button ok = (Button) chooseView.findViewById(R.id.ok);
		Button cancel = (Button) chooseView.findViewById(R.id.cancel);

		numberPicker1.setMinValue(0);
		numberPicker1.setMaxValue(1);
		numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		if (functype == Sensor.DoorWindow) {
			// 0 is closed and 255 open, as the door reports it in basicvalue.
			numberPicker1.setDisplayedValues(new String[] {
					ctx.getString(R.string.macro_status_close),
					ctx.getString(R.string.macro_status_open) });
			numberPicker1.setValue(threshold == 0 ? 0 : 1);
			numberPicker2.setVisibility(View.GONE);
		} else {
			numberPicker1.setDisplayedValues(OPS);
			numberPicker1.setValue(op.equals(OPS[1]) ? 1 : 0);
			// °C for temperature, % for illumination and humidity.
			numberPicker2.setMinValue(0);
			numberPicker2.setMaxValue(100);
			numberPicker2.setValue(threshold);
			numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		}

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (functype == Sensor.DoorWindow) {
					op = "=";
					field = "basicvalue";
					threshold = numberPicker1.getValue() == 0 ? 0 : 255;
				} else {
					op = OPS[numberPicker1.getValue()];
					field = "sensorvalue";
					threshold = numberPicker2.getValue();
				}
				adapter.notifyDataSetChanged();
				NetworkManager.sendNewInfosToServer(ctx);
				helpPopup.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpPopup.dismiss();
			}
		});

		helpPopup.show(eventLayout);
	}
}
