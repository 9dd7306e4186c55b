package de.quavatra.realtime.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.smartcardreader.CardreaderFragment;
import de.quavatra.smartcardreader.IntentHandlerFragment;

/**
 * Fragment for 'Card Reading' screen (i.e. fragment_nfc_card_reader.xml)
 *
 */
public class NfcCardReaderFragment extends SwipeNavigationFragment {

	/** Tag used for logging and as fragment identification **/
	private static final String TAG = NfcCardReaderFragment.class.getName();

	/** Fragment responsible for receiving Intents and processing them **/
	private IntentHandlerFragment cardReaderFragment;

	/**
     * Instantiates a new NfcCardReaderFragment
     */
    public NfcCardReaderFragment() {
    	// The reader child is created with every instance of this fragment. It is added to the
    	// child manager only when no child tagged TAG exists yet; otherwise the restored child
    	// takes its place.
    	this.cardReaderFragment = new CardreaderFragment();
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	if (Log.V) Log.v(TAG, "onCreate()");
    	super.onCreate(savedInstanceState);
    	
        // After the fragment is recreated, the child manager has already restored its children.
        // Looking the child up by TAG keeps a second reader child from being added on top.
        Fragment readerFragment = getChildFragmentManager().findFragmentByTag(TAG);

        /* Insert IntentHandlerFragment into ChildFragmentManager */
        if(readerFragment == null) {
            getChildFragmentManager().beginTransaction().add(R.id.cardReaderFragment, cardReaderFragment, TAG).commit();
        } else {
            cardReaderFragment = (IntentHandlerFragment) readerFragment;
            getChildFragmentManager().beginTransaction().replace(R.id.cardReaderFragment, readerFragment, TAG).commit();
        }

        /* Handle first Intent when Activity is created for the first time */
        if (savedInstanceState == null && getActivity() != null) {
            // The launching intent is only passed on at first creation. After a restore it is not
            // processed a second time.
            cardReaderFragment.setIntent(getActivity().getIntent());
        }
    }

    
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
    	if (Log.V) Log.v(TAG, "onCreateView()");
		View v = inflater.inflate(R.layout.fragment_nfc_card_reader, container, false);
		
		return v;
	}

	
    /**
     * Called by associated Activity when a new Intent from a scanned card arrives.
     * 
     * @param intent Intent with data from scanned card
     */
    public void handleNewIntent(Intent intent) {
    	if (Log.D) Log.d(TAG, "handleNewIntent()");
        // Forwards to the reader child attached to the child manager, which is the restored child
        // after a recreation.
        cardReaderFragment.handleIntent(intent);
    }
    
}
