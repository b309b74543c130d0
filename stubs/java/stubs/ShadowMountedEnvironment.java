package stubs;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the device's SD card (a device, not rebuilt here): Robolectric reports external
 * storage as removed, a phone with a card reports it mounted. Everything else, the storage folder
 * included, stays Robolectric's.
 */
@Implements(Environment.class)
public class ShadowMountedEnvironment extends ShadowEnvironment {

	@Implementation
	protected static String getExternalStorageState() {
		// Always mounted here; Android's Environment reports the real card state.
		return Environment.MEDIA_MOUNTED;
	}
}
