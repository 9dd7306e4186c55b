package de.quavatra.smartcardreader;

import android.support.v4.app.Fragment;

/**
 * Developer screen of the card reader. CardreaderFragment2 only keeps a field of this type; the
 * screen itself is not part of the app.
 */
public class DevReaderFragment extends Fragment {
}
