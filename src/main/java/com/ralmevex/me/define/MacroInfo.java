/*
 * Plain data holder for a macro, with its title, icon strings, trigger, notification settings and
 * attached scene. It also has static lookups that report whether a list already holds a macro,
 * matching on exact, case-sensitive title equality.
 */
package com.ralmevex.me.define;

import java.util.ArrayList;
import java.util.List;

public class MacroInfo {

	public String title;
	public String icon;
	public String iconName;
	
	public boolean isUsedScene;

	public int enabled;
	public int priority;
	public int duration;
	public String user_notification_message;
	public Trigger trigger;
	public ArrayList<String> enabled_notifications;
	
	public SceneInfo sceneInfo;
	
	
	public MacroInfo() {
		this("","","");
	}
	public MacroInfo(String title) 
	{
		this(title, "", "");
	}
	/**
	 * The other two constructors delegate here, so every instance starts with a new Trigger, a new
	 * SceneInfo, an empty notification list, priority 0 and isUsedScene false.
	 */
	public MacroInfo(String title, String icon, String iconName) 
	{
		trigger = new Trigger();
		this.title = title;
		this.icon = icon;
		this.iconName = iconName;
		this.priority = 0;
		this.user_notification_message = "";
		this.enabled_notifications = new ArrayList<String>();
		this.sceneInfo = new SceneInfo();
		this.isUsedScene = false;
	}

	public static boolean isMacroExisted(List<MacroInfo> macros, MacroInfo macro) {

		return isMacroExisted(macros, macro.title);
	}

	public static boolean isMacroExisted(List<MacroInfo> macros,
			String macroTitle) {

		for (MacroInfo macro : macros)
			if (macro.title.equals(macroTitle))
				return true;

		return false;
	}

}
