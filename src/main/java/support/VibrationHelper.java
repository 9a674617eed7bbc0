package support;

import android.os.VibrationEffect;

public final class VibrationHelper {
    private VibrationHelper() {
    }

    // A short tap at the device's default strength.
    public static VibrationEffect defaultEffect() {
        return VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
