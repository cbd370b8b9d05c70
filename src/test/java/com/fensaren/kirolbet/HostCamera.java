package com.fensaren.kirolbet;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for a device's camera, used by the start command (AppHost) alone. With -Dscan=CODE (-Dscanformat=QR_CODE,
 * else CODE_128) the camera sees that code: when the scanner's barcode view turns its camera on, the view is handed
 * the code as its decoder hands what it reads, and the scanner's own result path goes on from there. Without -Dscan
 * the device has no camera, and the camera fails to open as before.
 */
@Implements(CameraPreview.class)
public class HostCamera extends ShadowViewGroup {
    @RealObject
    private CameraPreview preview;

    @Implementation
    protected void resume() {
        String code = System.getProperty("scan", "");
        if (code.isEmpty() || !(preview instanceof BarcodeView)) {
            reflector(CameraPreviewReflector.class, preview).resume();
            return;
        }
        Result read = new Result(code, null, null, BarcodeFormat.valueOf(System.getProperty("scanformat", "CODE_128")));
        Handler decoded = ReflectionHelpers.getField(preview, "resultHandler");
        Message.obtain(decoded, com.google.zxing.client.android.R.id.zxing_decode_succeeded, new BarcodeResult(read, null)).sendToTarget();
    }

    @ForType(CameraPreview.class)
    interface CameraPreviewReflector {
        @Direct
        void resume();
    }
}
