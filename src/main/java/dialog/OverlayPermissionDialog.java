/*
 * Shows a one-button alert whose button opens the system page for the overlay permission. The
 * dialog itself changes nothing, so the permission has to be checked again once the user comes
 * back.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.soltara.security.applock.R;

/** Asks for the "display over other apps" permission and opens its settings screen. */
public class OverlayPermissionDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.overlay_permission_text)
                .setPositiveButton(R.string.permission_open_settings, (d, which) -> startActivity(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + requireContext().getPackageName()))))
                .create();
    }
}
