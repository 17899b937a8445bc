/*
 * Checks whether the app holds the location and Bluetooth permissions that the running Android
 * version calls for. It returns an ErrorCodeException with a numeric code for the first missing
 * permission, or null when nothing is missing. checkAvailability runs the location check first and
 * runs the Bluetooth check only if the location check passes. The open methods let subclasses
 * change which checks apply.
 */
package app.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import errors.ErrorCodeException

open class PermissionChecker(val context: Context) {
    open fun isLocationRequired(): Boolean {
        // Location is checked only below API 31 (S), and only when LocationUtils reports it as
        // both enabled and supported.
        return isLocationAvailable() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    }

    fun checkLocationPermission(): ErrorCodeException? {
        if (!isLocationRequired()) return null
        // Q and later versions check fine location and earlier versions check coarse location, and
        // the returned code tells them apart: 504 or 501.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            Manifest.permission.ACCESS_FINE_LOCATION
        else
            Manifest.permission.ACCESS_COARSE_LOCATION
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ErrorCodeException(504)
            else
                ErrorCodeException(501)
        }
        return null
    }

    open fun isLocationAvailable(): Boolean {
        return LocationUtils.isLocationEnabled(context) && LocationUtils.isLocationSupported()
    }

    open fun checkAvailability(): ErrorCodeException? {
        // A location error takes precedence, so Bluetooth permissions are checked only when the
        // location check returns null.
        return checkLocationPermission()?: checkPermissions()
    }

    open fun checkPermissions(): ErrorCodeException? {
        // From S on, scan and connect are checked separately and yield 506 or 507. Older versions
        // need both BLUETOOTH and BLUETOOTH_ADMIN, and fail with 404 otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return ErrorCodeException(506);
            }
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return ErrorCodeException(507);
            }
        } else if (!((context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) && (context.checkCallingOrSelfPermission(
                Manifest.permission.BLUETOOTH_ADMIN
            ) == PackageManager.PERMISSION_GRANTED))
        ) {
            return ErrorCodeException(404)
        }
        return null
    }
}
