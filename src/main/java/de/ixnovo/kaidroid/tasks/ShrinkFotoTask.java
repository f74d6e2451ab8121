/*
 * Turns an image Uri into a byte array in the background, as a singleton task built on
 * KaiDroidAsyncTask. It passes on a number scaled by 1024, and any failure comes back inside the
 * result instead of being thrown.
 */
package de.ixnovo.kaidroid.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import de.ixnovo.kaidroid.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ShrinkFotoTask extends KaiDroidAsyncTask<Object, Void, KaiDroidAsyncTaskResult<byte[]>> {

    private static ShrinkFotoTask instance;

    public synchronized static ShrinkFotoTask getInstance() {
        if (instance == null)
            instance = new ShrinkFotoTask();
        return instance;
    }

    private ShrinkFotoTask() {
        super();
    }

    private byte[] convertBitmapToByteArray(Bitmap bitmap) throws IOException {
        try( ByteArrayOutputStream bos = new ByteArrayOutputStream( (int)( bitmap.getByteCount() * 1.5 )) ) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            return bos.toByteArray();
        }
    }

    @Override
    protected KaiDroidAsyncTaskResult<byte[]> doInBackground(Object... args) {
        try {
            // Arguments are positional: a Context, a Uri and a Long. A wrong type or count throws
            // here, and that exception is returned as the error. Example: a third argument of 500L
            // is passed on as 512000.
            byte[] out = ImageUtils.decodeSampledBitmapToByteArray((Context)args[0], (Uri)args[1], 1024 * (long)args[2]);
            return new KaiDroidAsyncTaskResult<>(out);
        } catch (Exception e) {
            return new KaiDroidAsyncTaskResult<>(e);
        }
    }

    @Override
    protected synchronized void reset() {
        instance = null;
    }
}
