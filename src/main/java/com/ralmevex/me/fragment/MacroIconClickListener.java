/*
 * Applies an icon chosen in IconSelectPopup to a macro. It empties the Base64 icon field, so the
 * macro is drawn from iconName when its card is bound again. It also sets the shown image at once
 * and then calls NetworkManager.sendNewInfosToServer.
 */
package com.ralmevex.me.fragment;

import android.widget.ImageView;

import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.view.IconSelectPopup;

class MacroIconClickListener implements IconSelectPopup.OnClick{
	final MacroFragment fragment;
	final MacroInfo macroInfo;
	final ImageView iconImg;
	
	MacroIconClickListener(MacroFragment fragment, MacroInfo macroInfo, ImageView iconImg){
		this.fragment 			= fragment;
		this.macroInfo 			= macroInfo;
		this.iconImg 			= iconImg;
	}
	
	@Override
	public void onClick(String iconName, int iconId) {
		macroInfo.icon = "";
		macroInfo.iconName = iconName;
		iconImg.setImageResource(iconId);
		NetworkManager.sendNewInfosToServer(fragment.getActivity());
	}
}
