/*
 * Shows the settings screen. onCreate puts a preference fragment in the content area, and the
 * fragment binds its preferences to MainActivity.SHARED_PREFS before inflating them from
 * R.xml.preferences. The output folder is not typed in but picked with the system's document-tree
 * picker. The picked URI is saved as it is, and the preference summary shows its decoded
 * file-system path through PathConvertor.
 */
package com.ixritix.cern.rhinorhinoceros.ui.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ixritix.cern.rhinorhinoceros.R;
import com.ixritix.cern.rhinorhinoceros.utils.PathConvertor;

/**
 * The recorder settings, stored in MainActivity's preference file under the string-resource keys.
 * MainActivity reads them again in onStart.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding another one
        // would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        //folder picker, the tree URI it returns is stored as the encoded output path
        private final ActivityResultLauncher<Uri> mFolderPicker = registerForActivityResult(
                new ActivityResultContracts.OpenDocumentTree(), this::onFolderPicked);

        private Preference mPathPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must come before setPreferencesFromResource, or the inflated preferences would read
            // and write the default preference file.
            getPreferenceManager().setSharedPreferencesName(MainActivity.SHARED_PREFS);
            setPreferencesFromResource(R.xml.preferences, rootKey);
            mPathPreference = findPreference(getString(R.string.path_key));
            mPathPreference.setSummary(PathConvertor.getFilesDirectory(getPreferenceManager().getSharedPreferences()
                    .getString(getString(R.string.path_key), getString(R.string.path_default_value))));
            mPathPreference.setOnPreferenceClickListener(preference -> {
                // A null initial URI lets the picker open at its own starting location; returning
                // true marks the click as handled.
                mFolderPicker.launch(null);
                return true;
            });
        }

        private void onFolderPicked(Uri treeUri) {
            // null when the picker was left without a choice
            if (treeUri != null) {
                // The encoded tree URI is stored, not the decoded path; apply writes it in the
                // background.
                getPreferenceManager().getSharedPreferences().edit()
                        .putString(getString(R.string.path_key), treeUri.toString()).apply();
                mPathPreference.setSummary(PathConvertor.getFilesDirectory(treeUri.toString()));
            }
        }
    }
}
