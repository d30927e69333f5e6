// Device admin receiver for advanced protection: while active, the app cannot be uninstalled.
package calculator.applock.gallery.vault.locks;

import android.app.admin.DeviceAdminReceiver;

public class DeviceAdminSampleReceiver extends DeviceAdminReceiver {
}
