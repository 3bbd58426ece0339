package com.ralmevex.me.define;

import java.util.LinkedList;
import java.util.List;

public class SceneInfo {

	public String title;
	public String icon;
	public String iconName;
	
	public LinkedList<SensorComps> sensorComps;
	

	public SceneInfo() 
	{
		// The strings start empty rather than null, so title.equals on a default scene does not
		// throw.
		this("");
	}
	public SceneInfo(String title) 
	{
		this.title = title;
		this.icon = "";
		this.iconName = "";
		
		sensorComps = new LinkedList<SensorComps>();
	}

	public static boolean isSceneExisted(List<SceneInfo> sceneInfos, SceneInfo sceneInfo) {

		return isSceneExisted(sceneInfos, sceneInfo.title);
	}

	public static boolean isSceneExisted(List<SceneInfo> sceneInfos,
			String sceneTitle) {

		for (SceneInfo sceneInfo : sceneInfos)
			if (sceneInfo.title.equals(sceneTitle))
				return true;

		return false;
	}

}
