// Stand-in for the FancyCoverFlow library (at.technikum.mti.fancycoverflow): a cover flow is a
// Gallery here; its LayoutParams are the Gallery's.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

	public FancyCoverFlow(Context context) {
		super(context);
	}

	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
