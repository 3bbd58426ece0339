/*
 * Handles OK in the add-macro dialog. It builds a MacroInfo from the typed name and appends it to
 * the list shared through MacroFragment.getMacroInfos(). When MacroInfo.isMacroExisted reports a
 * match, only a toast is shown and nothing is added.
 */
package com.ralmevex.me.fragment;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

class AddMacroClickListener implements DialogInterface.OnClickListener{
	final MacroFragment fragment;
	final EditText nameEdit;
	
	AddMacroClickListener(MacroFragment fragment, EditText nameEdit){
		this.fragment = fragment;
		this.nameEdit = nameEdit;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name=nameEdit.getText().toString();
		MacroInfo macroInfo=new MacroInfo(name);
		if(MacroInfo.isMacroExisted(MacroFragment.getMacroInfos(), macroInfo)){
			Toast.makeText(fragment.getActivity(), R.string.toast_error_duplicate_name, Toast.LENGTH_LONG).show();
		}else{
			// Appending puts the new macro just before the trailing add card of the cover flow,
			// and the cover flow is then redrawn.
			MacroFragment.getMacroInfos().add(macroInfo);
			NetworkManager.sendNewInfosToServer(fragment.getActivity());
			fragment.getCoverflowAdapter().notifyDataSetChanged();
		}
	}
}
