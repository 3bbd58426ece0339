/*
 * Wraps one channel of a device as a home-automation sensor: it keeps the Interface, Device and
 * Channel it was built from, draws a small tile whose icon and status text depend on the channel's
 * function type, and picks a detail fragment for that type. The constructor stores these objects,
 * creates the tile, creates an EventLogger for the channel, draws the tile through a per-type
 * setter, applies a display name and, for normal sensors, registers with MainActivity's
 * observable. Static helpers format values and units, redraw tiles when fresh channel data
 * arrives, and start a drag with a translucent snapshot of a view. Incoming events flash the tile
 * red and, for PIR channels, blink the icon.
 */
package com.ralmevex.me.define;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.BlankSensorFragment;
import com.ralmevex.me.sensor.CurrtainSensorFragment;
import com.ralmevex.me.sensor.DefaultSensorFragment;
import com.ralmevex.me.sensor.DimmerSensorFragment;
import com.ralmevex.me.sensor.DoorLockSensorFragment;
import com.ralmevex.me.sensor.DoorWindowSensorFragment;
import com.ralmevex.me.sensor.IlluminationSensorFragment;
import com.ralmevex.me.sensor.MeterSensorFragment;
import com.ralmevex.me.sensor.PIRSensorFragment;
import com.ralmevex.me.sensor.RemoteSensorFragment;
import com.ralmevex.me.sensor.SirenSensorFragment;
import com.ralmevex.me.sensor.SmokeFragment;
import com.ralmevex.me.sensor.TemperatureSensorFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Implements Observer so instances can be added to MainActivity.sSensorObservable; the functype
 * constants below choose the view setter, default name and detail fragment, and the unit constants
 * are matched against channel.sensorunit.
 */
public class Sensor implements Observer {

	// camera sensor (no sensor view)
	public final static int CameraSensor = -1;

	// sensor unit
	public final static int Unknow = 0;
	/**
	 * Unit codes compared against channel.sensorunit in getUnit; Celsius versus Fahrenheit also
	 * decides which way getValue converts temperatures.
	 */
	public final static int Celsius = 1;
	public final static int Fahrenheit = 2;
	public final static int Percentage = 3;
	public final static int Lux = 4;
	public final static int Watt = 5;
	public final static int Voltage = 6;
	public final static int Current = 7;
	public final static int Power = 8;
	public final static int Kilowatt = 9;

	// sensor type
	public final static int Temperature = 11;
	public final static int Illumination = 12;
	public final static int DoorWindow = 13;
	public final static int PIR = 14;
	public final static int Humidity = 15;
	public final static int GPIO = 16;
	public final static int Smoke =17;
	public final static int CO = 18;
	public final static int CO2 = 19;
	public final static int Flood = 20;
	public final static int Glass = 21;
	public final static int Meter = 22;
	public final static int Switch = 23;
	public final static int Dimmer = 24;
	public final static int Siren = 25;
	public final static int Currtain = 26;
	public final static int Remote = 27;
	public final static int SmartButton = 28;
	public final static int Meter2 = 29;
	/**
	 * Value 30 has no constant, so a channel with functype 30 falls to the unknown view, name and
	 * fragment.
	 */
	public final static int DoorLock = 31;



	/**
	 * Flipped on every PIR blink tick to alternate the two icons; it is not reset when the blink
	 * ends, so the next blink may start on either icon.
	 */
	boolean isRunning;
	/**
	 * Kept so that a new PIR event can cancel the running blink before starting another.
	 */
	private CountDownTimer pirTimer;
	protected Channel channel;
	protected Context ctx;
	protected Device device;
	protected Interface currentInterface;

	/**
	 * Null only for CameraSensor channels; most view setters dereference it without a check.
	 */
	protected SensorView sensorView;
	protected BasicSensorFragment detailFragment;
	protected EventLogger logger;
	
	/**
	 * Non-static inner class, so each tile holds a reference to its Sensor, and the Sensor setters
	 * reach its package-private child views directly.
	 */
	public class SensorView extends FrameLayout {
		RelativeLayout background;
		ImageView icon, roomIcon;
		TextView title, status, unknowText;

		public SensorView(Context context) {
			super(context);
			initView(context);
		}

		public SensorView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public SensorView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			initView(context);
		}
		
		private void initView(Context context) {
			// Inflated with attachToRoot false and then added explicitly, so the layout root
			// becomes the only child of this FrameLayout.
			View view = LayoutInflater.from(context).inflate(R.layout.item_sensor, this, false);
			background = (RelativeLayout)view.findViewById(R.id.relativeLayout1);
			icon = (ImageView)view.findViewById(R.id.imageView1);
			title = (TextView)view.findViewById(R.id.textView1);
			status = (TextView)view.findViewById(R.id.textView2);
			unknowText = (TextView)view.findViewById(R.id.textView3);
			roomIcon = (ImageView)view.findViewById(R.id.imageView2);
			// Room icon and unknown-device text start hidden; showRoomIcon and setUnknowDevice
			// reveal them.
			roomIcon.setVisibility(View.INVISIBLE);
			unknowText.setVisibility(View.INVISIBLE);
			addView(view);
		}
		
		public void showRoomIcon(){
			roomIcon.setVisibility(View.VISIBLE);
		}
		
		public void hideRoomIcon(){
			roomIcon.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Hides the normal content and shows the unknown-device text; nothing in this class clears
		 * unknowDevice again.
		 */
		public void setUnknowDevice(){
			icon.setVisibility(View.INVISIBLE);
			title.setVisibility(View.INVISIBLE);
			status.setVisibility(View.INVISIBLE);
			roomIcon.setVisibility(View.INVISIBLE);
			unknowText.setVisibility(View.VISIBLE);
			unknowDevice = true;
		}
		
		boolean unknowDevice;
		
		public boolean isUnknowDevice(){
			return unknowDevice;
		}
		
		public void setTitle(String titleString) {
			title.setText(titleString);
		}
		
		public String getStatus() {
			return status.getText().toString();
		}
		
		public void setStatusText(String status) {
			this.status.setText(status);
		}

		public void setStatusColor(int color) {
			status.setTextColor(color);
		}
		
		public void setImageToBackground(int resourceId) {
			background.setBackgroundResource(resourceId);
		}
	}

	/**
	 * Reuses the other sensor's Interface, Channel and Device objects as its getters return them,
	 * so both sensors share one Channel and the changeSensorName call in the constructor rewrites
	 * the name seen by both.
	 */
	public Sensor(Context ctx, Sensor sensor, boolean isNormalSensor) {
		this(ctx, sensor.getInterface(), sensor.getChannel(), sensor.getDevice(), isNormalSensor);
	}


	public Sensor(Context ctx, Sensor sensor) {
		this(ctx, sensor.getInterface(), sensor.getChannel(), sensor.getDevice());
	}


	/**
	 * Builds a sensor around a fresh Interface and Device and a Channel of the given type,
	 * registered as a normal observer.
	 */
	public Sensor(Context ctx, int type) {
		this(ctx, new Interface(), new Channel(type), new Device());
	}

	public Sensor(Context ctx, Interface currentInterface, Channel channel, Device device) {
		this(ctx, currentInterface, channel, device, true);
	}

	/**
	 * Fields must be set before the view setters run because those read channel values, and
	 * changeSensorName runs after them so its title replaces the one setTemperatureView writes.
	 */
	public Sensor(Context ctx, Interface currentInterface, Channel channel, Device device, boolean isNormalSensor) {

		this.ctx = ctx;
		this.channel = channel;
		this.device = device;
		this.currentInterface = currentInterface;


		/*
		 * create SensorView
		 */
		if(channel.functype != CameraSensor){
			// CameraSensor channels (functype -1) get no tile; they reach only setUnknowView,
			// which checks for null.
			sensorView = new SensorView(ctx);
		}
		
		// Log name is device uid and channel id joined by an underscore, e.g. device 5 channel 2
		// gives "5_2"; sensors built on the same channel share it.
		logger = new EventLogger(ctx, this.device.uid + "_" + this.channel.chid);

		// Any functype without a case, including CameraSensor, goes to setUnknowView.
		switch (channel.functype) {
		case Temperature:
			setTemperatureView(ctx);
			break;
		case Illumination:
			setIlluminationView(ctx);
			break;
		case DoorWindow:
			setDoorStatusView(ctx);
			break;
		case PIR:
			setPIRView(ctx);
			break;
		case Humidity:
			setHumidityView(ctx);
			break;
		case GPIO:
			setGPIOView(ctx);
			break;
		case Smoke:
			setSmokeView(ctx);
			break;
		case CO:
			setCOView(ctx);
			break;
		case CO2:
			setCO2View(ctx);
			break;
		case Flood:
			setFloodView(ctx);
			break;
		case Glass:
			setGlassView(ctx);
			break;
		case Meter:
			setPlugSatusView(ctx);
			break;
		case Switch:
			setSwitchView(ctx);
			break;
		case Dimmer:
			setDimmerView(ctx);
			break;
		case Siren:
			setSirenView(ctx);
			break;
		case Currtain:
			setCurtainView(ctx);
			break;
		case Remote:
			setRemoteView(ctx);
			break;
		case SmartButton:
			setSmartButton(ctx);
			break;
		case Meter2:
			setMeterView(ctx);
			break;
		case DoorLock:
			setDoorLock();
			break;
		default:
			setUnknowView();
		}
		
	    changeSensorName();

		// Sensors built with false, such as those from composeSensor, are never registered.
		if(isNormalSensor){
			MainActivity.sSensorObservable.addObserver(this);
		}
	}
	
	/**
	 * Notifications are ignored in this class, so registration alone changes nothing on screen.
	 */
	@Override
	public void update(Observable observable, Object data) {

	}

	/**
	 * Returns the display value without a unit, except temperature, which embeds both scales; raw
	 * Temperature, Meter and Meter2 values are in tenths.
	 */
	public static String getValue(Sensor sensor){
		String value;
		switch (sensor.channel.functype) {
		case DoorLock:
		case SmartButton:
		case Currtain:
			value = String.valueOf(sensor.channel.basicvalue);
			break;
		case CO2:
			value = String.valueOf(sensor.channel.sensorvalue);
			break;
		case Smoke:
		case Flood:
			int basicvalue = sensor.channel.basicvalue;
			// Only the exact value 255 counts as alarm; any other value, including 1, reads as
			// alarm off.
			value = basicvalue == 255 ? sensor.ctx.getString(R.string.sensor_status_alarm_on) : sensor.ctx.getString(R.string.sensor_status_alarm_off);
			break;
		case Temperature:
			float valueC, valueF;
			// Example: unit Fahrenheit with sensorvalue 740 gives 74.0 °F and (74.0-32)*5/9 = 23.3
			// ℃; any other unit treats the value as Celsius, so 235 gives 23.5 ℃ and 23.5*9/5+32 =
			// 74.3 °F.
			if(sensor.channel.sensorunit == Fahrenheit){
				valueF = (float)sensor.channel.sensorvalue/(float)10;
				valueC = (valueF-32)*5/9;
			}else{
				valueC = (float)sensor.channel.sensorvalue/(float)10;
				valueF = valueC*9/5+32;
			}
			// String.format uses the default locale, so the decimal separator can be a comma on
			// some devices.
			value = String.format("%.1f ℃ / %.1f °F", valueC, valueF);
			break;
		case Meter2:
		case Meter:
			// Example: sensorvalue 1234 becomes "123.4".
			value = String.valueOf((float)sensor.channel.sensorvalue/(float)10);
			break;
			
		default:
			value = String.valueOf(sensor.channel.sensorvalue);
			break;
		}
		return value;
	}
	
	/**
	 * Maps the unit code first, then lets the function type override it for CO2, curtain and
	 * meters; e.g. a Meter channel with unit Kilowatt still returns "W". Unknown codes give an
	 * empty string.
	 */
	public static String getUnit(Sensor sensor){
		String unit = "";
		switch (sensor.channel.sensorunit) {
		case Celsius:
		case Fahrenheit:
			// Empty because getValue already puts both temperature symbols into the value text.
			unit = "";
			break;
		case Percentage:
			unit = "%";
			break;
		case Lux:
			unit = "lx";
			break;
		case Watt:
			unit = "W";
			break;
		case Voltage:
			unit = "V";
			break;
		case Current:
			unit = "mA";
			break;
		case Power:
			unit = "%";
			break;
		case Kilowatt:
			unit = "kWh";
			break;
		default:
			break;
		}
		
		switch (sensor.channel.functype) {
		case CO2:
			unit = "ppm";
			break;
		case Currtain:
			unit = "%";
			break;
		case Meter:
		case Meter2:
			unit = "W";
			break;
		default:
			break;
		}
		return unit;
	}
	public Channel getChannel() {
		return channel;
	}
	
	public Device getDevice() {
		return device;
	}
	
	public Interface getInterface() {
		return currentInterface;
	}
	
	public EventLogger getLogger() {
		return logger;
	}
	
	public SensorView getSensorView() {
		return sensorView;
	}
	
	/*
	 * WARNING : do not use any observer after create
	 * this method will create a copy of this sensor but without observer
	 */
	public SensorView createSensorView(){		
		// The copy is built with the one-argument-less constructor path, so it is registered with
		// MainActivity.sSensorObservable, the same instance as SensorObservable.sSensorObservable,
		// and is then removed from it.
		Sensor sensor = new Sensor(ctx, this);
		SensorObservable.sSensorObservable.removeObserver(sensor);
		return sensor.getSensorView();
	}

	/**
	 * Identity is the triple of interface uid, device uid and channel id; function type and values
	 * are not compared, and the argument must be non-null because its getters are called.
	 */
	public boolean isTheSameSensor(Sensor sensor){
		Log.d("kk", "" + sensor);
		return sensor.getInterface().uid == currentInterface.uid
				&& sensor.getDevice().uid == device.uid
				&& sensor.getChannel().chid == channel.chid;
    }

	/**
	 * Starts from the localized default name for the function type, then applies a custom name
	 * from MainActivity.targetNames; if several keys match, the last one iterated wins.
	 */
	public void changeSensorName(){
        channel.name = ctx.getString(getNameResId());
        Set<String> keys = MainActivity.targetNames.keySet();
        for(String key : keys){
            // key format: "<interface uid>.<device uid>.<channel id>"
            String[] keyString = key.split("\\.");
            // A key with fewer than three dot-separated parts throws
            // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException;
            // the Integer results are unboxed, so comparison is by value.
            if (getInterface().uid == Integer.valueOf(keyString[0])
                    && getDevice().uid == Integer.valueOf(keyString[1])
                    && getChannel().chid == Integer.valueOf(keyString[2])){
                channel.name = MainActivity.targetNames.get(key);
            }
        }

        // Camera sensors have no tile, so only the channel name changes for them.
        if(sensorView != null){
            sensorView.setTitle(channel.name);
        }
         
    }


	/**
	 * Function types without a case, such as CameraSensor or Unknow, keep sensor_unknown.
	 */
	public int getNameResId(){
        int nameResID = R.string.sensor_unknown;
        switch (channel.functype){
            case Sensor.Temperature:
                nameResID = R.string.sensor_name_temperature;
                break;
            case Sensor.Humidity:
                nameResID = R.string.sensor_name_humidity;
                break;
            case Sensor.DoorWindow:
                nameResID = R.string.sensor_name_door;
                break;
            case Sensor.PIR:
                nameResID = R.string.sensor_name_pir;
                break;
            case Sensor.GPIO:
                nameResID = R.string.sensor_name_gpio;
                break;
            case Sensor.Smoke:
                nameResID = R.string.sensor_name_smoke;
                break;
            case Sensor.Flood:
                nameResID = R.string.sensor_name_flood;
                break;
            case Sensor.CO:
                nameResID = R.string.sensor_name_co;
                break;
            case Sensor.CO2:
                nameResID = R.string.sensor_name_co2;
                break;
            case Sensor.Glass:
                nameResID = R.string.sensor_name_glassbreak;
                break;
            case Sensor.Meter:
            case Sensor.Meter2:
                nameResID = R.string.sensor_name_meter;
                break;
            case Sensor.Illumination:
                nameResID = R.string.sensor_name_illumination;
                break;
            case Sensor.Dimmer:
                nameResID =R.string.sensor_name_dimmer;
                break;
            case Sensor.Switch:
                nameResID =R.string.sensor_name_switch;
                break;
            case Sensor.Remote:
                nameResID =R.string.sensor_name_remote;
                break;
            case Sensor.Siren:
                nameResID = R.string.sensor_name_siren;
                break;
            case Sensor.Currtain:
                nameResID = R.string.sensor_name_curtain;
                break;
			case Sensor.DoorLock:
				nameResID = R.string.sensor_name_doorlock;
				break;
            case Sensor.SmartButton:
                nameResID = R.string.sensor_name_smartbutton;
                break;
        }

        return nameResID;

    }

	/**
	 * Placeholder fragment; no sensor is attached to it.
	 */
	public static BasicSensorFragment getBlankFragment() {
		return new BlankSensorFragment();
	}
    /**
     * Chooses a detail fragment by function type, passes starting values either as Bundle
     * arguments or through DefaultSensorFragment setters, and attaches the sensor on every path
     * before returning.
     */
    public static BasicSensorFragment getSensorFragment(Sensor sensor) {

        BasicSensorFragment fragment;
		Bundle bundle = new Bundle();
        switch (sensor.getChannel().functype) {
            case Sensor.Temperature:
                fragment = new TemperatureSensorFragment();
                break;
            case Sensor.DoorWindow:
                fragment = new DoorWindowSensorFragment();
				// Door fragment receives the raw basicvalue under the key "door_status".
				bundle.putInt("door_status", sensor.getChannel().basicvalue);
				fragment.setArguments(bundle);
                break;
            case Sensor.PIR:
                fragment = new PIRSensorFragment();
				// PIR receives the still-empty bundle created above.
				fragment.setArguments(bundle);
                break;
            case Sensor.Glass:
				fragment = new DefaultSensorFragment();
				((DefaultSensorFragment) fragment).changeIcon(R.drawable.ic_glassbreak);
				((DefaultSensorFragment) fragment).changeValue(Sensor.getValue(sensor));
                break;
            case Sensor.Smoke:
                fragment = new SmokeFragment();
				((DefaultSensorFragment) fragment).changeValue(Sensor.getValue(sensor));
                break;
            case Sensor.CO:
                fragment = new DefaultSensorFragment();
				((DefaultSensorFragment) fragment).changeIcon(R.drawable.ic_co);
				((DefaultSensorFragment) fragment).changeValue(Sensor.getValue(sensor));
                break;
            case Sensor.CO2:
                // CO2 and humidity show the raw sensorvalue followed by the unit with no space,
                // e.g. CO2 450 gives "450ppm".
                fragment = new DefaultSensorFragment();
				((DefaultSensorFragment) fragment).changeIcon(R.drawable.ic_co2);
				((DefaultSensorFragment) fragment).changeValue(sensor.getChannel().sensorvalue + Sensor.getUnit(sensor));
                break;
            case Sensor.Humidity:
                fragment = new DefaultSensorFragment();
				((DefaultSensorFragment) fragment).changeIcon(R.drawable.ic_humidity);
				((DefaultSensorFragment) fragment).changeValue(sensor.getChannel().sensorvalue + Sensor.getUnit(sensor));
                break;
            case Sensor.Meter:
            case Sensor.Meter2:
                fragment = new MeterSensorFragment();
                break;
            case Sensor.Illumination:
                fragment = new IlluminationSensorFragment();
                break;
            case Sensor.Dimmer:
                fragment = new DimmerSensorFragment();
                // Dimmer uses the same "currtain_value" key as the curtain fragment, carrying
                // basicvalue.
                Bundle b = new Bundle();
                b.putInt("currtain_value",sensor.getChannel().basicvalue);
                fragment.setArguments(b);
                break;
            case Sensor.Switch:
                // Switch channels share the meter fragment, as does any type without a case.
                fragment = new MeterSensorFragment();
                break;
            case Sensor.Siren:
                fragment = new SirenSensorFragment();
                break;
            case Sensor.Currtain:
                fragment = new CurrtainSensorFragment();
                Bundle sendBundle = new Bundle();
                sendBundle.putInt("currtain_value",sensor.getChannel().basicvalue);
                fragment.setArguments(sendBundle);
                break;
            case Sensor.Remote:
                fragment = new RemoteSensorFragment();
                break;
			case Sensor.Flood:
				fragment = new DefaultSensorFragment();
				((DefaultSensorFragment) fragment).changeIcon(R.drawable.ic_flood);
				((DefaultSensorFragment) fragment).changeValue(Sensor.getValue(sensor));
				break;
			case Sensor.GPIO:
				fragment = new DefaultSensorFragment();
				((DefaultSensorFragment) fragment).changeIcon(R.drawable.ic_gpio);
				((DefaultSensorFragment) fragment).changeValue(Sensor.getValue(sensor));
				break;
            case Sensor.SmartButton:
                fragment = new DefaultSensorFragment();
                ((DefaultSensorFragment) fragment).changeIcon(R.drawable.ic_smartbutton);
				((DefaultSensorFragment) fragment).changeValue(String.valueOf(sensor.getChannel().basicvalue));
                break;
			case DoorLock:
				fragment = new DoorLockSensorFragment();
				break;
            default:
                fragment = new MeterSensorFragment();
                break;
        }
        fragment.setSensor(sensor);
        return fragment;
    }
    
    
	/**
	 * Starts a drag of the given view with its numeric id, as a string, used as both clip label
	 * and text, with no local state and no flags.
	 */
	public static void showShadow(View view) {
		
		/*
		 * Build the shadow from a snapshot of the view
		 */
		View.DragShadowBuilder keyShadow = new SensorDragShadowBuilder(view); 
		
		/*
		 * Get the ID for the view to convert it into a String
		 */
		String viewId = String.valueOf(view.getId()); 

		/*
		 * Create the clipdata object that is essential for the drag and drop
		 */
		ClipData dragData = ClipData.newPlainText(viewId, viewId);

		// Debug log of whether the view is attached at the moment the drag starts.
		Log.d("kk", String.valueOf(view.isAttachedToWindow()));

		/*
		 * Start the drag and drop
		 */
		view.startDrag(dragData, keyShadow, null, 0);

	}
	
	 /**
	  * Drag shadow that draws a half-transparent snapshot of the dragged view, enlarged by a
	  * factor of 1.2 and centred on the touch point.
	  */
	 private static class SensorDragShadowBuilder  extends View.DragShadowBuilder {

	        // The drag shadow image, defined as a drawable object
	        private static Drawable shadow;

	        /**
	         * Start as the view's size and are scaled in onProvideShadowMetrics.
	         */
	        private int width;   
	        private int height;

	        public SensorDragShadowBuilder(View view) {

	            // Stores the View parameter passed to SensorDragShadowBuilder.
	            super(view);
	            // The color drawable is replaced two lines later by a bitmap of the view; because
	            // shadow is static, a newer builder also replaces the drawable an older one would
	            // draw.
	            shadow = new ColorDrawable(Color.LTGRAY); 
				// Building the cache first makes getDrawingCache return a current snapshot of the
				// view.
				view.buildDrawingCache();
	            shadow = new BitmapDrawable(view.getContext().getResources(), view.getDrawingCache());
	            width = getView().getWidth(); 
	            height = getView().getHeight(); 
	        }

	        // Defines a callback that sends the drag shadow dimensions and touch point back to the
	        // system.
	        @Override
	        public void onProvideShadowMetrics (@NonNull Point size, @NonNull Point touch) {
	            // Enlarges the shadow to 1.2 times the size of the original View
	            width = (int) (width * 1.2);
	            // Example: a 200 x 100 view gives a 240 x 120 shadow with the touch point at 120,
	            // 60; the int cast drops any fraction.
	            height = (int) (height * 1.2);
	            shadow.setBounds(0, 0, width, height);

	            // Sets the size parameter's width and height values. These get back to the system
	            // through the size parameter.
	            size.set(width, height);		   

	            // 127 out of 255 is about half opacity.
	            shadow.setAlpha(127);

	            // Sets the touch point's position to be in the middle of the drag shadow
	            touch.set(size.x/2, size.y/2);
	        }

	        // Defines a callback that draws the drag shadow in a Canvas that the system constructs
	        // from the dimensions passed in onProvideShadowMetrics().
	        @Override
	        public void onDrawShadow(@NonNull Canvas canvas) {

	            // Draws the snapshot drawable in the Canvas passed in from the system.
	            shadow.draw(canvas);
	            // Releases the cache built in the constructor once the snapshot has been drawn.
	            getView().destroyDrawingCache();
	        }
	    }


	/**
	 * Glass and CO tiles show triggered only for basicvalue 255 and closed for anything else.
	 */
	private void setGlassView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_glassbreak));
		int value = channel.basicvalue;
		sensorView.status.setText(value == 255 ? R.string.macro_status_trigger : R.string.macro_status_close);//show text
	}


	private void setCOView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_co));
		int value = channel.basicvalue;
		sensorView.status.setText(value == 255 ? R.string.macro_status_trigger : R.string.macro_status_close );//show text
	}
	
	private void setCO2View(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_co2));
		// e.g. sensorvalue 800 shows "800ppm".
		sensorView.status.setText(getChannel().sensorvalue + getUnit(this));
	}

	private void setGPIOView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_gpio));
		int value = channel.basicvalue;
		// GPIO shows on only for 255; every other value shows off.
		sensorView.status.setText(value == 255 ? R.string.sensor_status_on : R.string.sensor_status_off);

	}

	private void setFloodView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_flood));
		int value = channel.basicvalue;
		sensorView.status.setText(value == 255 ? R.string.sensor_status_alarm_on : R.string.sensor_status_alarm_off);
	}

	private void setSmartButton(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_smartbutton));
		int value = channel.basicvalue;
		// Shows the raw basicvalue as text, with no mapping.
		sensorView.status.setText(String.valueOf(value));//show text
	}

	public void setDoorLock(){
		// Any positive basicvalue counts as locked; zero or negative counts as unlocked.
		if(channel.basicvalue > 0){
			sensorView.icon.setImageResource(R.drawable.ic_doorlock_on);
			sensorView.status.setText(R.string.macro_status_doorlock_lock);
		}else{
			sensorView.icon.setImageResource(R.drawable.ic_doorlock_off);
			sensorView.status.setText(R.string.macro_status_doorlock_unlock);
		}
	}
	
	private void setRemoteView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_binary));
	}
	
	private void setSmokeView(Context ctx) {
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_smoke));
		int value = channel.basicvalue;
		sensorView.status.setText(value == 255 ? R.string.sensor_status_alarm_on : R.string.sensor_status_alarm_off);//show text
	}
	/**
	 * Icon follows basicvalue (positive means on) while the text shows sensorvalue in tenths with
	 * its unit, e.g. 1234 gives "123.4W".
	 */
	public void setPlugSatusView(Context ctx){
		if(channel.basicvalue > 0){
			sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_plug_01));//ic_plug_01
		}else{
			sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_plug_02));//ic_plug_02
		}
		
		String s = String.format("%s%s", getValue(this), getUnit(this));
		sensorView.status.setText(s);
	}
	/**
	 * Same value text as the plug view, with a fixed meter icon.
	 */
	public void setMeterView(Context ctx){
		sensorView.icon.setImageResource(R.drawable.ic_meter);

		String s = String.format("%s%s", getValue(this), getUnit(this));
		sensorView.status.setText(s);
	}
	public void setDoorStatusView(Context ctx){
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_door_close));//ic_door_close
		// Draws the closed state in blue first and switches to open in red only for basicvalue
		// exactly 255.
		sensorView.status.setText(R.string.macro_status_close);//close
		sensorView.status.setTextColor(Color.parseColor("#1874CD"));
		if(channel.basicvalue == 255)
		{
			sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_door_open));//ic_door_open
			sensorView.status.setText(R.string.macro_status_open);//open
			sensorView.status.setTextColor(Color.parseColor("#EE2C2C"));
		}
	}
	public void setIlluminationView(Context ctx){
		sensorView.icon.setImageResource(R.drawable.ic_illumination);
		int value = channel.sensorvalue;
		String unit = getUnit(this);
		// e.g. 300 with unit Lux gives "300 lx"; here a space separates value and unit, unlike
		// CO2.
		sensorView.status.setText(String.valueOf(value)+" "+unit);
	}
	public void setTemperatureView(Context ctx){
		sensorView.icon.setImageResource(R.drawable.ic_temperature);
		sensorView.status.setText(getValue(this));
		// This title is replaced by changeSensorName during construction.
		sensorView.title.setText(channel.name);
	}
	public void setDimmerView(Context ctx){//ic_dimmer
		sensorView.icon.setImageResource(R.drawable.ic_dimmer);
		int value = channel.basicvalue;
		// basicvalue shown directly as a percentage, e.g. 60 shows "60%".
		sensorView.status.setText(String.valueOf(value)+"%");
	}

	public void setCurtainView(Context ctx){//ic_roller_shotter
		sensorView.icon.setImageResource(R.drawable.ic_roller_shotter);
		int value = channel.basicvalue;
		sensorView.status.setText(String.valueOf(value)+"%");
	}
	public void setPIRView(Context ctx){
		sensorView.icon.setImageResource(R.drawable.ic_pir_01);
	}
	public void setSwitchView(Context ctx){
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_plug_02));
		// Reads sensorvalue rather than basicvalue; only 255 shows the on icon, and the status
		// text is left unchanged.
		if(channel.sensorvalue == 255){
			sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_plug_01));
		}
	}
	public void setHumidityView(Context ctx){
		sensorView.icon.setImageResource(R.drawable.ic_humidity);
		int value = channel.sensorvalue;
		String unit = getUnit(this);
		// e.g. 55 with the Percentage unit gives "55 %".
		sensorView.status.setText(String.valueOf(value)+" "+unit);//show text
	}

	public void setSirenView(Context ctx){
		sensorView.icon.setImageResource(R.drawable.ic_siren);
		switch (channel.basicvalue) {
		case 255:
			break;
		case 0:
		default:
			break;
		}
	}

	/**
	 * Used for types without their own view and for camera sensors; the null check covers the
	 * camera case, which has no tile. The GPIO view supplies the on/off text, then the icon is
	 * swapped.
	 */
	public void setUnknowView() {
		if(sensorView != null){
			setGPIOView(ctx);
			sensorView.icon.setImageResource(R.drawable.ic_binary_2);
		}
	}

	/**
	 * Order: flash the background, show the given status, blink the PIR icon; door/window channels
	 * are then redrawn from basicvalue, which replaces the status text and color just set.
	 */
	public void getEvent(Event event, String status, int color) {
		alertBG();
		setStatus(status, color);
		startAnimator();
		if(getChannel().functype == DoorWindow){
			setDoorStatusView(ctx);
		}
	}
	
	/**
	 * All three overloads write through the per-channel EventLogger created in the constructor.
	 */
	public void recievieEventAndRecodToLogger(Event event, String message) {
		logger.writeToLogsAndStorageToFile(event, message);
	}
	
	public void recievieEventAndRecodToLogger(Event event, String message, Sensor sensor) {
		logger.writeToLogsAndStorageToFile(event, message, sensor);
	}
	
	public void recievieEventAndRecodToLogger(long timeStamp, String message, Sensor sensor) {
		logger.writeToLogsAndStorageToFile(timeStamp, message, sensor);		
	}
	
	private void setStatus(String status, int color) {
		if (sensorView != null) {
			sensorView.status.setText(status);
			sensorView.status.setTextColor(color);
		}
	}
	
	// flash the background red for one second
	private void alertBG() {
		// After one second the background becomes button_grey_dark whatever it was before;
		// overlapping events each start their own timer.
		if (sensorView != null) {
			sensorView.background.setBackgroundResource(R.drawable.bg_sensor_red);
			// Interval equals duration, so onTick does nothing useful and only onFinish matters.
			new CountDownTimer(1000, 1000) {				
				@Override
				public void onTick(long millisUntilFinished) {					
				}
				
				@Override
				public void onFinish() {
					sensorView.background.setBackgroundResource(R.drawable.button_grey_dark);
				}
			}.start();
		}
	}

	// blink the PIR icon for ten seconds
	private void startAnimator() {
		if (channel.functype == PIR && sensorView != null) {
			// The icon toggles every 500 ms for 10 s, which is about 20 ticks. At the end the icon
			// is reset and the status text is cleared. A new event restarts the ten seconds.
			if (pirTimer != null) {
				pirTimer.cancel();
			}
			pirTimer = new CountDownTimer(10000, 500) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Alternates ic_pir_run and ic_pir_01 on each 500 ms tick.
					if(isRunning) {
						sensorView.icon.setImageResource(R.drawable.ic_pir_run);
					}else{
						sensorView.icon.setImageResource(R.drawable.ic_pir_01);
					}
					isRunning = !isRunning;
				}
				@Override
				public void onFinish() {
					sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_pir_01));
					// Clears the icon tag; this class never sets one.
					sensorView.icon.setTag(null);
					sensorView.status.setText("");
				}
			}.start();
		}
	}

	/*
	 * Factory method(s)
	 */
	public static Sensor composeSensor(Context ctx,int basicValue ,int sensorValue, int dataUnit, int funcType) {
		// The sensor is built with a fresh Interface and Device and is not registered as an observer.
		// Its view is drawn before the values are assigned, so the view reflects the default channel
		// values, not these arguments.
		Sensor sensor = new Sensor(ctx, new Interface(), new Channel(funcType), new Device(), false);
		sensor.getChannel().sensorunit = dataUnit;
		sensor.getChannel().sensorvalue = sensorValue;
		sensor.getChannel().basicvalue = basicValue;
		
		return sensor;
	}

	/**
	 * For every channel of the fresh device and every sensor in the list, copies five live fields
	 * into sensors with the same device uid, channel id and function type, then redraws their
	 * tiles. Work grows as channels times sensors, and names and Interface objects are left as
	 * they are.
	 */
	public static void updateSensorListAndRoomDeviceInfo(Context ctx, Device device, List<Sensor> oldSensors) {
		/*
		 * update device to each sensorList
		 */
		for (Channel ch : device.channels) {
			for (Sensor sensor : oldSensors) {
				if (device.uid == sensor.getDevice().uid && ch.chid == sensor.getChannel().chid
						&& ch.functype == sensor.getChannel().functype) {
					// The sensor's Channel is changed in place, so any other sensor sharing that
					// Channel object sees the new values too.
					sensor.getChannel().basicvalue = ch.basicvalue;
					sensor.getChannel().lastbeattime = ch.lastbeattime;
					sensor.getChannel().sensorstate = ch.sensorstate;
					sensor.getChannel().sensorvalue = ch.sensorvalue;
					sensor.getChannel().sensorunit = ch.sensorunit;
					
					switch (ch.functype) {
					case Temperature:
						sensor.setTemperatureView(ctx);
						break;
					case Illumination:
						sensor.setIlluminationView(ctx);
						break;
					case DoorWindow:
						sensor.setDoorStatusView(ctx);
						break;
					case PIR:
						sensor.setPIRView(ctx);
						break;
					case Humidity:
						sensor.setHumidityView(ctx);
						break;
					case GPIO:
						sensor.setGPIOView(ctx);
						break;
					case Smoke:
						sensor.setSmokeView(ctx);
						break;
					case CO:
						sensor.setCOView(ctx);
						break;
					case CO2:
						sensor.setCO2View(ctx);
						break;
					case Flood:
						sensor.setFloodView(ctx);
						break;
					case Glass:
						sensor.setGlassView(ctx);
						break;

					case Meter:
					case Meter2:
						// Meter2 gets the meter view and Meter the plug view; both then send the
						// broadcast below.
						if (ch.functype == Meter2) {
							sensor.setMeterView(ctx);
						} else {
							sensor.setPlugSatusView(ctx);
						}
						/*
						 * broadcast the plug's current on/off value
						 */
						Intent intent2 = new Intent("Event");
						// Sent through LocalBroadcastManager with action "Event", so only
						// receivers inside this app registered for that action get the meter's
						// basicvalue.
						intent2.putExtra("event_code", Event.MeterChanged);
						intent2.putExtra("value", sensor.channel.basicvalue);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent2);
						break;
					case Switch:
						sensor.setSwitchView(ctx);
						break;
					case Dimmer:
						sensor.setDimmerView(ctx);
						break;
					case Siren:
						sensor.setSirenView(ctx);
						break;
					case Currtain:
						sensor.setCurtainView(ctx);
						break;
					case SmartButton:
						sensor.setSmartButton(ctx);
						break;
					case DoorLock:
						sensor.setDoorLock();
						break;
					case Remote:
						sensor.setRemoteView(ctx);
						break;
					default:
						// setUnknowView checks for a missing tile, while the other setters here
						// assume one exists.
						sensor.setUnknowView();
						break;

					}
				}
			}
		}

	}
}
