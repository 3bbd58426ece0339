// Stand-in for the ImageChooser library (com.kbeanie.imagechooser.api): a picture copied into the
// app's storage, with its thumbnail.
package com.kbeanie.imagechooser.api;

public class ChosenImage {

	private final String mFileThumbnail;

	ChosenImage(String fileThumbnail) {
		mFileThumbnail = fileThumbnail;
	}

	/** path of the thumbnail file */
	public String getFileThumbnail() {
		return mFileThumbnail;
	}
}
