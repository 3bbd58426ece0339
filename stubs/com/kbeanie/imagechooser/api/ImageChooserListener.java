// Stand-in for the ImageChooser library (com.kbeanie.imagechooser.api): what the chooser reports.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
