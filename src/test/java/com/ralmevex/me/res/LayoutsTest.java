/*
 * Checks, for each entry of a fixed table, that the named layout inflates under the app theme and
 * that every listed name resolves to a view inside it. Each entry is one string: the layout's
 * name, a colon, then names separated by single spaces. A plain name is looked up as an id
 * resource, while "type/name" is looked up in that resource type, so a colour's id is searched for
 * as a view id. Ids are resolved by name at run time through getIdentifier, and a missing view
 * fails with a message naming the layout and the entry.
 */
package com.ralmevex.me.res;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ralmevex.me.home.automation.pad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Inflates each layout the code names, and finds in it each view the code looks up there. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
	// layout: the ids looked up in it ("color/x" where the code looks a view up by a colour's id)
	private static final String[] LAYOUTS = {
		"phone_fragment_main: breath_view setting_button sensor room scene macro schedule pager container",
		"loading_indicator: countdown_text bg_img",
		"dialog_add_camera: editText1 editText2 button1 button2",
		"dialog_uuid: editText1 gateway_name button1 button2 editText2 editText3 cancel ok",
		"phone_login_fragment: list",
		"phone_login_adapter_item: title uid arrow gateway_item gateway_add",
		"dialog_modify_camera_password: editText1 editText2 editText3",
		"view_camera_sensor_view: snapshotImg monitor breath_view parent",
		"item_sensor: relativeLayout1 imageView1 textView1 textView2 textView3 imageView2 color/secondary_text_default_material_dark",
		"view_sensor_list: viewPager indicator listView pagerLayout",
		"ralmevex_selector_item: title ic_indicator",
		"dialog_modify_apmode: countdown editText1 editText2",
		"fragment_room: ralmevex_selector room_container",
		"view_room_info: room_ipcam_preview_img gridview",
		"fragment_macro: list",
		"view_macro_info: macro_info_title textView1 imageView3 imageView1 gridview content_discard content_discard_2 content_play"
				+ " event iconViews time showtimetext add_device_layout count_time_layout switch_bt",
		"view_number_picker: numberPicker",
		"dialog_schedule_choose_scene: item1 item2 item3 item4 item5 item6",
		"dialog_single_edit: editText1",
		"phone_macro_item: title icon toggle left_icon",
		"view_add_macro_info: imageView1",
		"dialog_scene_switch_siren: icon1 icon2 icon3 icon4 icon5 icon6 mute",
		"dialog_choose_tirgger_sensor_value: numberPicker1 numberPicker2 ok cancel",
		"dialog_scene_switch: switch1",
		"fragment_scene: gridview alarm_toggle ic_lock cameraViewPager",
		"fragment_phone_sensor: gridview alarm_toggle ic_lock",
		"view_scene_first_icon: imageView1 textView1",
		"fragment_schedule: list",
		"view_add_schdule_info: imageView1",
		"view_schedule_info: schedule_info_title textView1 imageView3 imageView1 gridview content_discard content_discard_2"
				+ " content_play item1 item2 item3 item4 title content sence marco toggle",
		"dialog_date_and_time_picker: datePicker1 timePicker1",
		"dialog_ipcam_setting: title checkBox1",
		"fragment_setting: user_name_edit_text email_edit_text password_edit_text language_edit_text app_ver_edit_text"
				+ " gateway_ver_edit_text gateway_time_edit_text gateway_time_img check_firmware_img wifi_mode_edit_text"
				+ " connect_info_text_view btn_pppoe btn_reboot btn_back_settings btn_restore_settings btn_advance_settings"
				+ " gateway_name gcm_id btn_logout",
		"pppoe_setting: username password",
		"dialog_modify_stmmode: editText1 editText2",
		"dialog_gateway_time: editText1 editText2 editText3 ic_ntp_ic_sever_choose",
		"dialog_sensor_setting: param value btn_done btn_read btn_write",
		"dialog_sensor_change_name: editText1",
		"fragment_siren: imageView2 imageView3 imageView4 imageView5 imageView6 imageView7 textView1 listView1",
		"fragment_dimmer: listView1 imageView3 imageView4 light seekBar1 percent color/material_grey_850",
		"fragment_pir: listView1 seekBar1 imageView1 status",
		"fragment_currtain: listView1 imageView3 imageView4 value seekBar1 imageView2 imageView2_blue",
		"fragment_meter: listView1 imageView1 imageView2 value",
		"abc_action_menu_item_layout: color/common_plus_signin_btn_text_light_pressed color/default_circle_indicator_stroke_color"
				+ " color/default_circle_indicator_fill_color color/default_circle_indicator_page_color",
		"notification_template_part_time: gridview alarm_toggle ic_lock",
		"abc_screen_content_include: color/foreground_material_light color/highlighted_text_material_dark"
				+ " color/highlighted_text_material_light color/hint_foreground_material_dark color/hint_foreground_material_light"
				+ " color/material_blue_grey_800 color/material_blue_grey_900",
		"abc_action_mode_bar: color/default_line_indicator_unselected_color color/default_title_indicator_footer_color"
				+ " color/default_title_indicator_selected_color",
		"abc_popup_menu_item_layout: color/foreground_material_dark",
	};

	/**
	 * One test walks every entry, so the first missing view ends the run, and its message says
	 * which layout and which name.
	 */
	@Test
	public void eachLayoutHoldsTheViewsTheCodeLooksUp() {
		// Inflating under R.style.AppTheme gives the layouts' theme attribute references the app's
		// theme to resolve against.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		// Every getIdentifier call below looks names up in this package.
		String pkg = context.getPackageName();
		for (String entry : LAYOUTS) {
			// The layout name is the text before the first colon, e.g. "fragment_meter" from
			// "fragment_meter: listView1 imageView1 imageView2 value".
			String layout = entry.substring(0, entry.indexOf(':'));
			// getIdentifier returns 0 for an unknown name, and inflating resource 0 throws, so a
			// misspelt layout name fails the test here.
			int layoutId = context.getResources().getIdentifier(layout, "layout", pkg);
			// A throwaway FrameLayout parent with attachToRoot false lets the root take its layout
			// params from the XML while staying detached; nothing is shown.
			View root = LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
			// The text after the colon is trimmed and split on single spaces, so the table must
			// separate names with exactly one space.
			for (String name : entry.substring(entry.indexOf(':') + 1).trim().split(" ")) {
				// A name with a slash takes its resource type from the part before it, so
				// "color/material_grey_850" gives "color"; every other name defaults to "id".
				String type = name.contains("/") ? name.substring(0, name.indexOf('/')) : "id";
				// indexOf('/') is -1 for a plain name, so substring(0) keeps the whole name; for
				// "color/material_grey_850" it keeps "material_grey_850".
				int id = context.getResources().getIdentifier(name.substring(name.indexOf('/') + 1), type, pkg);
				// findViewById searches the inflated root and all its descendants and returns null
				// when none carries the id.
				assertNotNull(layout + " has no " + name, root.findViewById(id));
			}
		}
	}
}
