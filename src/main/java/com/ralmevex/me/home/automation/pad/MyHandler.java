package com.ralmevex.me.home.automation.pad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns a camera snapshot into Base64 text for storage and back.
 */
public class MyHandler {

    public static String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * An empty string, stored when there is no snapshot, gives null.
     */
    public static Bitmap StringToBitMap(String encoded) {
        if (encoded == null || encoded.isEmpty())
            return null;
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        // Gives null when the bytes do not decode to an image. Text that is not valid Base64 makes
        // the decode above throw instead.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
