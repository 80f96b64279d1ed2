/*
 * Runs a two-step passcode entry. The button hands the field's text to onOk, which keeps the first
 * 4-character entry, asks for it again and, when both match, stores it through
 * AppLockUtils.setPasscode, opens MainActivity and finishes the host activity. firstEntry is the
 * only state kept between presses.
 */
package fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.soltara.applock.activity.MainActivity;
import com.soltara.security.applock.R;

import utils.AppLockUtils;

/**
 * First-open setup: the user enters a 4-digit passcode twice; it is stored for the lock pads and
 * the main screen opens.
 */
public class SetupFragment extends Fragment {
    /**
     * Null until a valid first entry; reset to null on a mismatch so the user starts over.
     */
    private String firstEntry;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup, container, false);
        TextView title = view.findViewById(R.id.setup_title);
        EditText passcode = view.findViewById(R.id.setup_passcode);
        view.findViewById(R.id.setup_ok).setOnClickListener(v -> onOk(title, passcode));
        return view;
    }

    private void onOk(TextView title, EditText passcode) {
        String code = passcode.getText().toString();
        // The field is cleared on every press, whatever the outcome.
        passcode.setText("");
        // Only the length is checked; for example, a 3-character entry leaves firstEntry as it
        // was, so a pending confirmation still waits for its match.
        if (code.length() != 4) {
            title.setText(R.string.setup_four_digits);
        } else if (firstEntry == null) {
            firstEntry = code;
            title.setText(R.string.setup_confirm);
        } else if (!firstEntry.equals(code)) {
            firstEntry = null;
            title.setText(R.string.setup_mismatch);
        } else {
            AppLockUtils.setPasscode(requireContext(), code);
            startActivity(new Intent(requireContext(), MainActivity.class));
            // Finishing the host activity means going back from MainActivity does not return to
            // setup.
            requireActivity().finish();
        }
    }
}
