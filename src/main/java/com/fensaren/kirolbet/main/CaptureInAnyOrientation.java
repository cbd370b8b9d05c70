/*
 * Extends the barcode scanner's CaptureActivity without changes, giving it a separate activity
 * class of its own.
 */
package com.fensaren.kirolbet.main;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureInAnyOrientation extends CaptureActivity {
}
