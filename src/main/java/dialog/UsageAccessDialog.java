/*
 * Shows a one-button alert whose button opens the usage access settings. Closing the dialog any
 * other way starts nothing.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.soltara.security.applock.R;

/** Asks for usage access and opens its settings screen. */
public class UsageAccessDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.usage_access_text)
                .setPositiveButton(R.string.permission_open_settings,
                        (d, which) -> startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)))
                .create();
    }
}
