/*
 * Keeps its own list of Sensor objects and sends device changes and Event objects to every Sensor
 * whose device uid and channel chid match. For each match it updates the channel's stored values,
 * refreshes the Sensor's view through Sensor methods, and writes a log entry. The three change
 * methods handle direct value updates for curtains, dimmers and sirens.
 * showEventOnSensorFragmentAndWriteEventToLogger picks the matching Sensors for an Event and
 * passes each one to hadleSensorEvent, which switches on the event code. Codes it does not list go
 * to handleEventWithUpdateSensor. Several paths also send LocalBroadcastManager intents, all
 * through the Context given to the constructor.
 */
package com.ralmevex.me.define;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;

import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class SensorObservable extends Observable {

	/**
	 * Static reference that starts as null; nothing in this class assigns it.
	 */
	public static SensorObservable sSensorObservable = null;
	private CallbackListener listener;

	/**
	 * Used by hadleSensorEvent, the change methods and handleEventWithUpdateSensor for strings,
	 * resources and broadcasts; the Context parameters some methods take are separate values.
	 */
	private Context ctx;

	/**
	 * Plain list with no duplicate check, so a Sensor added twice is matched, updated and logged
	 * twice.
	 */
	private List<Sensor> observers = new ArrayList<Sensor>();

	public interface OnSensorUpdated {
		public void onUpdate(Sensor sensor);
	}

	public interface CallbackListener{
		public void removedFromNetworkAndRemoveAllSensor();

		public void includedIntoNetwork();
	}

	public SensorObservable(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * This overload takes a Sensor, so Sensors added here go into this class's list and not the
	 * one java.util.Observable keeps; notifyObservers does not reach them.
	 */
	public void addObserver(Sensor observer) {
		observers.add(observer);
	}

	/**
	 * ArrayList.remove(Object) drops only the first equal entry and does nothing if the Sensor is
	 * absent.
	 */
	public void removeObserver(Sensor observer) {
		observers.remove(observer);
	}

	/**
	 * Change the curtainer 's value
	 */
	public void changeCurrtainerValue(int uid, int chid, int value) {
		// Every observer is checked, so any number of Sensors with the same uid and chid each get
		// the update.
		for (int i = 0; i < observers.size(); i++) {
			Sensor observer = observers.get(i);
			if (uid == observer.getDevice().uid
					&& chid == observer.getChannel().chid) {
				// The value is stored before the view refresh and the log, so both run with the
				// new value already in the channel.
				observer.channel.basicvalue = value;
				observer.setCurtainView(ctx);

				String change = ctx.getString(R.string.event_change_to) + " ";
				// The log text is read from the view after setCurtainView has run; the timestamp
				// is in whole seconds, for example 12,345 ms becomes 12.
				observer.recievieEventAndRecodToLogger((System.currentTimeMillis() / 1000), change + observer.getSensorView().getStatus(),observer);
				// One broadcast is sent per matching Sensor, carrying the raw value rather than
				// the view text.
				Intent intent2 = new Intent("curtain_event");
				intent2.putExtra("value", value);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent2);
			}
		}
	}

	/**
	 * Unlike the curtain path, this writes no log entry and sends no broadcast.
	 */
	public void changeDimmerValue(int uid, int chid, int value) {
		for (int i = 0; i < observers.size(); i++) {
			Sensor observer = observers.get(i);
			if (uid == observer.getDevice().uid
					&& chid == observer.getChannel().chid) {
				observer.channel.basicvalue = value;
				observer.setDimmerView(ctx);
			}
		}
	}

	/**
	 * Same matching as the dimmer path; only the stored value and the siren view change.
	 */
	public void changeSirenValue(int uid, int chid, int value) {
		for (int i = 0; i < observers.size(); i++) {
			Sensor observer = observers.get(i);
			if (uid == observer.getDevice().uid
					&& chid == observer.getChannel().chid) {
				observer.channel.basicvalue = value;
				observer.setSirenView(ctx);
			}
		}
	}

	public void showEventOnSensorFragmentAndWriteEventToLogger(Context ctx, Event event,int seq) {
		int uid = event.getUid();
		int chid = event.getChid();

		// A Sensor matches on uid plus chid, or on uid alone when the code is TamperTrigger, so a
		// tamper reaches every channel of the device.
		for (int i = 0; i < observers.size(); i++) {
			Sensor observer = observers.get(i);
			// code 4001 applies to every channel of the device
			if ((uid == observer.getDevice().uid && chid == observer
					.getChannel().chid)
					|| (event.getCode() == Event.TamperTrigger && uid == observer
							.getDevice().uid)) {
				hadleSensorEvent(observer, event);
			}
		}
	}

	/**
	 * Dispatches one event to one Sensor, using the field ctx for strings and broadcasts. Most
	 * branches call getEvent with a status text and a color, then recievieEventAndRecodToLogger
	 * with the log text.
	 */
	public void hadleSensorEvent(Sensor sensor, Event event) {
		String changedTo = ctx.getString(R.string.event_change_to) + " ";
		String trigger = ctx.getString(R.string.macro_status_trigger);
		// Computed once for every code, including the codes that ignore it.
		String sensorString = Sensor.getValue(event.getSensor());
		// Created for every event but sent only by the PIR and door/window branches.
		Intent intent = new Intent("Event");
		switch (event.getCode()) {

		// These codes leave the Sensor, the log and the broadcasts untouched.
		case Event.FoundOneDevice:
		case Event.IncludedIntoNetwork:
		case Event.RemovedFromNetwork:
		case Event.SystemPartialArm1:
		case Event.SystemPartialArm2:
		case Event.SystemPartialArm3:
		case Event.SystemPartialArm4:
		case Event.SystemPartialArm5:
		case Event.SystemReset:
			break;
		// Arm and disarm change no Sensor and log nothing; they only ask NetworkManager for an
		// alarm update.
		case Event.SystemDisarm:
			NetworkManager.getAlarmUpdate(ctx);
			break;
		case Event.SystemArm:
			NetworkManager.getAlarmUpdate(ctx);
			break;
		case Event.TamperTrigger:
			String text = ctx.getString(R.string.event_tampered);
			// The view is given an empty status text, while the log gets the tamper string.
			sensor.getEvent(event, "", Color.parseColor("#EE2C2C"));
			sensor.recievieEventAndRecodToLogger(event, text);
			break;
		
		case Event.LowBattery:
			text = ctx.getString(R.string.event_low_battery);
			
			// The current view status is kept in front of the battery text; a status "S" with text
			// "T" shows as "S / T".
			sensor.getEvent(event,
					sensor.getSensorView().getStatus() + " / " + text,
					Color.parseColor("#EE2C2C"));
			sensor.recievieEventAndRecodToLogger(event, text);
			break;
			

		case Event.PIRTrigger:
			sensor.getEvent(event, trigger, ctx.getResources()
					.getColor(R.color.red_alert));
			sensor.recievieEventAndRecodToLogger(event, changedTo + trigger);
			intent.putExtra("event_code", event.getCode());
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

			break;

		case Event.DoorWindowOpen:
			text = ctx.getString(R.string.macro_status_open);
			// Open stores 255 and close stores 0 in basicvalue, so the stored value follows the
			// door state before the view is updated.
			sensor.channel.basicvalue = 255;
			sensor.getEvent(event, text, Color.parseColor("#EE2C2C"));
			sensor.recievieEventAndRecodToLogger(event, changedTo + text);
			intent.putExtra("event_code", event.getCode());
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
			break;
		case Event.DoorWindowClose:
			text = ctx.getString(R.string.macro_status_close);
			sensor.channel.basicvalue = 0;
			sensor.getEvent(event, text, Color.parseColor("#1874CD"));
			sensor.recievieEventAndRecodToLogger(event, changedTo + text);
			intent.putExtra("event_code", event.getCode());
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
			break;
		case Event.SmokeTrigger:
			Sensor eventSensor = event.getSensor();
			// Codes 4104, 4107, 4108, 4119, 4122 and 4123 copy basicvalue from the event's sensor.
			// 4122 logs sensorvalue instead, so it copies that field as well.
			sensor.channel.basicvalue = eventSensor.channel.basicvalue;
			// The status text is set directly and is then passed again to getEvent with the same
			// string.
			sensor.sensorView.status.setText(sensorString);
			sensor.getEvent(event, sensorString, Color.parseColor("#EE2C2C"));
			// The three-argument logger form also receives the event's own Sensor.
			sensor.recievieEventAndRecodToLogger(event, changedTo + sensorString, event.getSensor());
			break;
		case Event.COTrigger:
			// No stored value is copied; the view keeps its current status text and only the color
			// and log change.
			sensor.getEvent(event, sensor.sensorView.status.getText()
					.toString(), Color.parseColor("#EE2C2C"));
			sensor.recievieEventAndRecodToLogger(event, changedTo + trigger);
			break;
		case Event.CO2Trigger:
			sensor.getEvent(event, sensor.sensorView.status.getText()
					.toString(), Color.parseColor("#EE2C2C"));
			sensor.recievieEventAndRecodToLogger(event, changedTo + trigger);
			break;
		case Event.FloodTrigger:
			eventSensor = event.getSensor();
			sensor.channel.basicvalue = eventSensor.channel.basicvalue;
			// Recomputes the same value string that sensorString already holds.
			sensor.sensorView.status.setText(Sensor.getValue(event.getSensor()));
			sensor.getEvent(event, Sensor.getValue(eventSensor), Color.parseColor("#EE2C2C"));
			sensor.recievieEventAndRecodToLogger(event, changedTo + sensorString, event.getSensor());
			break;
		case Event.GlassBreak:
			eventSensor = event.getSensor();
			// basicvalue is copied, but the view keeps its old status text.
			sensor.channel.basicvalue = eventSensor.channel.basicvalue;
			sensor.getEvent(event, sensor.sensorView.status.getText()
					.toString(), Color.parseColor("#EE2C2C"));
			sensor.recievieEventAndRecodToLogger(event, changedTo + trigger);
			break;

		case 4119:
			eventSensor = event.getSensor();
			sensor.channel.basicvalue = eventSensor.channel.basicvalue;
			sensor.sensorView.status.setText(sensorString);
			// This code passes -1 as the color instead of a parsed color.
			sensor.getEvent(event, sensorString, -1);
			sensor.recievieEventAndRecodToLogger(event, changedTo + sensorString, event.getSensor());
			break;

		case Event.PanicTrigger:
			eventSensor = event.getSensor();
			sensor.channel.basicvalue = eventSensor.channel.basicvalue;
			// Both fields are copied, so the log below reads the event's sensorvalue from the
			// observer's own channel.
			sensor.channel.sensorvalue = eventSensor.channel.sensorvalue;
			sensor.getEvent(event, sensor.sensorView.status.getText()
					.toString(), Color.parseColor("#EE2C2C"));
			sensor.recievieEventAndRecodToLogger(event, changedTo
					+ sensor.channel.sensorvalue + " "
					+ Sensor.getUnit(sensor));
			break;

		case Event.SonicTrigger:
			eventSensor = event.getSensor();
			sensor.channel.basicvalue = eventSensor.channel.basicvalue;
			sensor.getEvent(event, sensor.sensorView.status.getText()
					.toString(), Color.parseColor("#EE2C2C"));
			sensor.recievieEventAndRecodToLogger(event, changedTo
					+ Sensor.getValue(sensor) + " " + Sensor.getUnit(sensor));
			break;

		default:
			// 44xx codes are remote buttons, the last digits give the button number
			if ((event.getCode() / 100) == 44) {
				String sensorState = ctx.getString(R.string.sensor_remote_button);
				sensorState += (event.getCode() % 4400);
				// This branch logs before updating the view, the reverse of the other branches.
				sensor.recievieEventAndRecodToLogger(event, sensorState);
				sensor.getEvent(event, sensorState, Color.parseColor("#1874CD"));
			}else{
				// Any code not listed above and outside the 44xx range goes to the value-report
				// handler.
				handleEventWithUpdateSensor(ctx, event, sensor, changedTo, trigger);
			}
			break;

		}
	}

	public void showRoomIcon(Context ctx, Sensor sensor) {
		for (int i = 0; i < observers.size(); i++) {
			// Matching uses isTheSameSensor, not uid and chid; every match has its icon shown.
			if (observers.get(i).isTheSameSensor(sensor))
				observers.get(i).getSensorView().showRoomIcon();
		}

	}

	public void hideRoomIcon(Context ctx, Sensor sensor) {
		for (int i = 0; i < observers.size(); i++) {
			if (observers.get(i).isTheSameSensor(sensor))
				observers.get(i).getSensorView().hideRoomIcon();
		}
	}

	/**
	 * Renames every observer, whatever its device or channel.
	 */
	public void changeAllSensorName() {
		for (int i = 0; i < observers.size(); i++) {
			Sensor observer = observers.get(i);
			observer.changeSensorName();
		}
	}

	/**
	 * Replaces any listener set before.
	 */
	public void setListener(CallbackListener listener) {
		this.listener = listener;
	}
 

	/**
	 * Handles value-carrying events; the caller passes its already-built changedTo and trigger
	 * strings.
	 */
	private void handleEventWithUpdateSensor(Context ctx, Event event, Sensor sensor, String changedTo,String trigger){
		Sensor eventSensor = event.getSensor();
		// Copied before the switch, so sensorvalue changes for every code that reaches here,
		// including codes the switch ignores.
		sensor.channel.sensorvalue = eventSensor.channel.sensorvalue;
		switch(event.getCode()){
		
		case Event.GPIOON:
			sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);
			sensor.recievieEventAndRecodToLogger(event, changedTo + trigger);
			break;	
		case Event.GPIOOFF:
			sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);
			sensor.recievieEventAndRecodToLogger(event, changedTo + trigger);
			break;	
		case Event.TemperatureBelow:
			sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);
			// Logs the view's current status text instead of the event value.
			sensor.recievieEventAndRecodToLogger(event, changedTo + sensor.getSensorView().getStatus() );
			break;
		case Event.IlluminationOver:
			sensor.getEvent(event,Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);
			sensor.recievieEventAndRecodToLogger(event, changedTo + Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor));
			break;
		case Event.IlluminationBelow:
			sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);
			sensor.recievieEventAndRecodToLogger(event, changedTo + Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor));
			break;
		case Event.HumidityOver:
			sensor.getEvent(event,Sensor.getValue(eventSensor)  + " " + Sensor.getUnit(eventSensor),-1);
			sensor.recievieEventAndRecodToLogger(event, changedTo +  Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor));
			break;
		case Event.HumidityBelow:
			sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);
			sensor.recievieEventAndRecodToLogger(event, changedTo + Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor));
			break;
		case Event.PowerOverload:
			sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);
			sensor.recievieEventAndRecodToLogger(event, changedTo + Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor));
			break;
		case Event.MeterChanged:
			sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);
			// No space goes between value and unit in this log text, so a value "12" with unit "W"
			// logs as "12W".
			sensor.recievieEventAndRecodToLogger(event,changedTo + Sensor.getValue(eventSensor) + Sensor.getUnit(eventSensor));
			break;
		case Event.TemperatureReport:
			// The view text here has no unit appended.
			sensor.getEvent(event,Sensor.getValue(eventSensor),-1);
			sensor.recievieEventAndRecodToLogger(event, changedTo + sensor.getSensorView().getStatus() , eventSensor );
			break;
		case Event.IlluminationReport:
			sensor.getEvent(event, Sensor.getValue(eventSensor) + Sensor.getUnit(eventSensor),-1);
			sensor.recievieEventAndRecodToLogger(event, changedTo + Sensor.getValue(eventSensor) + Sensor.getUnit(eventSensor), eventSensor );
			break;                      
		case Event.HumidityReport:
			sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);
			sensor.recievieEventAndRecodToLogger(event,
					changedTo + Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor), eventSensor);
			break;
		case Event.MeterReport:
			sensor.channel.sensorvalue = eventSensor.channel.sensorvalue;
			// The functype picks the view to refresh: Meter uses the plug view, Meter2 the meter
			// view, and any other functype neither.
			if (sensor.getChannel().functype == Sensor.Meter) {
				sensor.setPlugSatusView(ctx);
			}
			if (sensor.getChannel().functype == Sensor.Meter2) {
				sensor.setMeterView(ctx);
			}
			sensor.getEvent(event,
					Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);

			sensor.recievieEventAndRecodToLogger(event,
					changedTo + Sensor.getValue(eventSensor) + Sensor.getUnit(eventSensor));
			// The broadcast carries sensorvalue, while StatusUpdate broadcasts carry basicvalue.
			Intent intent = new Intent("Event");
			intent.putExtra("event_code", event.getCode());
			intent.putExtra("value", eventSensor.channel.sensorvalue);
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
			break;
		case Event.GotControl:
			sensor.getEvent(event, Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);
			sensor.recievieEventAndRecodToLogger(event,
					changedTo + Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor));
			break;
		case Event.StatusUpdate:
			// StatusUpdate also copies basicvalue, on top of the sensorvalue copied before the
			// switch, and then branches on functype.
			sensor.channel.basicvalue = eventSensor.channel.basicvalue;
			if (sensor.getChannel().functype == Sensor.Meter
					|| sensor.getChannel().functype == Sensor.Meter2
					|| sensor.getChannel().functype == Sensor.Switch) {
				// Functypes 22, 29 and 23 share the plug path, and the broadcast is sent before
				// the view is refreshed (the meter view for 29, the plug view otherwise). Functype 26
				// sends only a "curtain_event" broadcast
				// and refreshes no view and writes no log entry.
				Intent intent2 = new Intent("Event");
				intent2.putExtra("event_code", event.getCode());
				intent2.putExtra("value", eventSensor.channel.basicvalue);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent2);
								
				if (sensor.getChannel().functype == Sensor.Meter2) {
					sensor.setMeterView(ctx);
				} else {
					sensor.setPlugSatusView(ctx);
				}
			} else if (sensor.getChannel().functype == Sensor.Currtain) {
				// The curtain branch sends only the broadcast.
				Intent intent2 = new Intent("curtain_event");
				intent2.putExtra("value", eventSensor.channel.basicvalue);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent2);
			
			
			} else if(sensor.getChannel().functype == Sensor.DoorLock){
				// The door lock state is set before the log reads the view status, and its
				// broadcast carries only "value" with no event code.
				sensor.setDoorLock();
				sensor.recievieEventAndRecodToLogger(event, changedTo + sensor.getSensorView().getStatus());	
				Intent intent2 = new Intent("Event");
				intent2.putExtra("value", eventSensor.channel.basicvalue);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent2);	
			} else if(sensor.getChannel().functype == Sensor.Dimmer){
				// Dimmer updates go to a separate action, sent before the view is refreshed and
				// the log is written.
				Intent intent2 = new Intent("DimmerSensorFragment_event");
				intent2.putExtra("event_code", event.getCode());
				intent2.putExtra("value", eventSensor.channel.basicvalue);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent2);	
				sensor.setDimmerView(ctx);	
				sensor.recievieEventAndRecodToLogger(event, changedTo + sensor.getSensorView().getStatus() );	
			} else {
				// Any other functype shows and logs the value plus unit, passing the event's
				// Sensor to the logger.
				sensor.getEvent(event,
						Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),-1);

				sensor.recievieEventAndRecodToLogger(event,
						changedTo + Sensor.getValue(eventSensor) + " " + Sensor.getUnit(eventSensor),eventSensor);
			}

			break;
		// Unlisted codes keep only the sensorvalue copy made before the switch; nothing is shown
		// or logged.
		default:
			break;
		}
		

	}
}
