/*
 * Reads a card over NFC, keeps the resulting card data model, and shows it in a header and two
 * list views, with an option to share the model as an XML file. onAttach stores the host activity,
 * and onCreate uses it to build the translator, the interpreter and the NfcHandler; the translator
 * and model come from the saved bundle on restore. onCreateView binds the views and adapters, and
 * onResume turns on foreground dispatch, redraws the kept model and handles any intent stored by
 * setIntent. handleIntent reads the tag with a LimaIsoDepReader and, on success, replaces the
 * model and calls fillView. The model and translator go into the bundle under the two public keys.
 */
package de.quavatra.smartcardreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.quavatra.smartcardreader.backend.model.datamodels.LimaSmartCardDataModel;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Contract;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Event;
import de.quavatra.smartcardreader.backend.persistance.ConvertToXml;
import de.quavatra.smartcardreader.backend.reader.LimaIsoDepReader;
import de.quavatra.smartcardreader.backend.reader.SmartCardReader;
import de.quavatra.smartcardreader.cardinterpreter.HighLevelInterpreter;
import de.quavatra.smartcardreader.limacardreaderview.ContractListAdapter;
import de.quavatra.smartcardreader.limacardreaderview.EventListAdapter;
import de.quavatra.smartcardreader.nfc.NfcHandler;
import de.quavatra.smartcardreader.settings.SettingsActivity;
import de.quavatra.smartcardreader.translator.LocalizingTranslator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fragment for reading Lima-Smartcards.
 */
@SuppressWarnings("checkstyle:MagicNumber")
public class CardreaderFragment extends IntentHandlerFragment {

    /**
     * Header text views; fillView writes each value after a ": " prefix.
     */
    private TextView textCardNr;
    private TextView textProfile;
    private TextView textSaldo;
    /**
     * Stays null when no activity was attached at onCreate; onResume then does nothing, and
     * onPause skips the dispatch call.
     */
    private NfcHandler nfcHandler;
    /**
     * Set in onAttach before onCreate runs, which needs it; the cast throws ClassCastException if
     * the context is not an Activity.
     */
    private Activity parentActivity;
    private EventListAdapter eventListAdapter;
    private ContractListAdapter contractListAdapter;
    private LocalizingTranslator translator;
    private ListView eventList;
    private ListView contractList;
    /**
     * Built in onCreate only with an attached activity; fillView uses it to turn raw card fields
     * into the profile and balance text.
     */
    private HighLevelInterpreter hli;
    /**
     * Last successfully read card; a failed read leaves it unchanged, and a null value makes
     * fillView and shareXmlFile return early.
     */
    private LimaSmartCardDataModel mLimaSmartCardDataModel;
    private TextView emptyView;
    private RelativeLayout informationLayout;
    private LinearLayout eventContractLayout;
    private ScrollView scrollView;
    private ImageView infoButton;
    private LoadCardFragment loadCardFragment;

    /**
     * Bundle key for the card data model; the translator uses the key below.
     */
    public static String limaScDataObjectId = "LIMA_SC_DATA_OBJECT";
    public static String limaScLocTrans = "LIMA_SC_LOCALIZING_TRANSLATOR";

    //if no NFC tab is on the top of the app, the current intent will be saved here
    private Intent currIntent = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreate, so onCreate and onCreateView can already use the activity.
        this.parentActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Are we restoring from a previous configuration?
        if (savedInstanceState != null) {
            // Then get the data from it or use a default
            mLimaSmartCardDataModel = savedInstanceState.getParcelable(limaScDataObjectId);
            // On restore, the translator comes only from the bundle; no new one is built in this
            // branch.
            translator = savedInstanceState.getParcelable(limaScLocTrans);
        } else {
            translator = new LocalizingTranslator(parentActivity);
        }

        // Without an activity, hli and nfcHandler stay null, and the NFC path in onResume is
        // skipped.
        if (parentActivity != null) {
            hli = new HighLevelInterpreter(translator);
            nfcHandler = new NfcHandler(parentActivity, translator);
            // Setup must run before onResume calls setForegroundDispatch on this handler.
            nfcHandler.setup();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        View mockup = inflater.inflate(R.layout.mockup, container, false);

        textCardNr = (TextView) mockup.findViewById(R.id.textCardNr);
        textProfile = (TextView) mockup.findViewById(R.id.textProfile);
        textSaldo = (TextView) mockup.findViewById(R.id.textSaldo);
        infoButton = (ImageView) mockup.findViewById(R.id.infoButton);

        // New adapters are made for each created view, so the lists stay empty until fillView
        // runs.
        eventListAdapter = new EventListAdapter(parentActivity, translator);
        eventList = (ListView) mockup.findViewById(R.id.eventList);

        contractListAdapter = new ContractListAdapter(parentActivity, translator);
        contractList = (ListView) mockup.findViewById(R.id.contractList);

        informationLayout = (RelativeLayout) mockup.findViewById(R.id.informationLayout);
        eventContractLayout = (LinearLayout) mockup.findViewById(R.id.eventContractLayout);
        emptyView = (TextView) mockup.findViewById(R.id.emptyView);
        scrollView = (ScrollView) mockup.findViewById(R.id.scrollView);

        eventList.setAdapter(eventListAdapter);
        contractList.setAdapter(contractListAdapter);

        return mockup;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clear all menu items in order to avoid duplicate menu items
        menu.clear();

        inflater.inflate(R.menu.menu_cardreader, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the three menu ids and returns true for each; any other item goes to the
        // superclass.
        if (item.getItemId() == R.id.save_xml) {
            shareXmlFile();
            return true;
        } else if (item.getItemId() == R.id.load_smartcard) {
            // The cast needs the host to be an AppCompatActivity.
            FragmentManager fragmentManager = ((AppCompatActivity) parentActivity)
                    .getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            loadCardFragment = new LoadCardFragment();
            fragmentTransaction.replace(R.id.fragment_container, loadCardFragment);
            // Adding the replace to the back stack lets Back return to this fragment.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            return true;
        } else if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(parentActivity, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // A null model is stored as null, so a restore before any read gives no data.
        super.onSaveInstanceState(savedInstanceState);
        // Save the current card data and translator
        savedInstanceState.putParcelable(limaScDataObjectId, mLimaSmartCardDataModel);
        savedInstanceState.putParcelable(limaScLocTrans, translator);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restore state members from saved instance
        if (savedInstanceState != null) {
            // Reassigns the same bundle values that onCreate already read, after the view exists.
            mLimaSmartCardDataModel = savedInstanceState.getParcelable(limaScDataObjectId);
            translator = savedInstanceState.getParcelable(limaScLocTrans);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nfcHandler != null) {
            // Tells a FragmentChanger host that this fragment is the current one.
            if (parentActivity instanceof FragmentChanger) {
                ((FragmentChanger) parentActivity).setFragment(this);
            }
            // Foreground dispatch is only enabled when the device reports an NFC adapter.
            if (nfcHandler.getmNFCAdapter() != null) {
                nfcHandler.setForegroundDispatch(true);
            }

            // Redraws the kept model; fillView returns at once when it is null.
            fillView(mLimaSmartCardDataModel);

            // currIntent is cleared only after a successful read, so an intent that fails to read
            // is tried again on each resume.
            handleIntent(currIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcHandler != null && nfcHandler.getmNFCAdapter() != null) {
            nfcHandler.setForegroundDispatch(false);
        }

    }

    @Override
    public void setIntent(Intent currIntent) {
        this.currIntent = currIntent;
    }

    /**
     * Reads the smartcard from a discovered NFC tag intent and shows its data.
     *
     * @param intent which was detected
     */
    @Override
    public void handleIntent(Intent intent) {


        // A null intent, such as currIntent when nothing is stored, does nothing.
        if (intent != null) {
            if (parentActivity == null) {
                Log.w(this.getClass().getName(), "Received intent, but no activity bound");
                return;
            }
            Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // Only ACTION_TECH_DISCOVERED intents that carry a Tag extra are read; everything else
            // is logged and dropped.
            if (tagFromIntent == null
                    || !intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                Log.i(this.getClass().getName(), "Ignoring intent");
                return;
            }

            // A fresh reader is made for each intent, and its model is fetched after
            // readDataFromNfcTag returns.
            SmartCardReader smartCardReader = new LimaIsoDepReader();

            smartCardReader.readDataFromNfcTag(tagFromIntent);

            // obtain datamodel from smartcardreader
            LimaSmartCardDataModel readModel = (LimaSmartCardDataModel) smartCardReader
                    .getSmartCardDataModel();

            // A failed read keeps any earlier model, so the views and sharing still match it.
            if (readModel == null) {
                // if smartcard could not be read
                Toast.makeText(parentActivity, translator.getLocalizedString(R.string.readFail),
                        Toast.LENGTH_LONG).show();
            } else {
                // if smartcard was read successfully
                Toast.makeText(parentActivity,
                        translator.getLocalizedString(R.string.readSuccess), Toast.LENGTH_LONG)
                        .show();

                // Clearing the stored intent keeps onResume from reading the same tag again.
                currIntent = null;

                mLimaSmartCardDataModel = readModel;

                // initialize list items with current datamodel data
                fillView(mLimaSmartCardDataModel);
            }
        }
    }


    /**
     * Writes the model as XML to a new temp file in the external cache, named with the "carddata"
     * prefix and ".xml", and offers it through an ACTION_SEND chooser. An IOException is printed,
     * and nothing is shared.
     */
    private void shareXmlFile() {
        if (mLimaSmartCardDataModel == null) {
            Log.e(this.getClass().getName(), "mLimaSmartCardDataModel is null");
            return;
        }
        File tempFile;
        try {
            tempFile = File.createTempFile("carddata",
                    ".xml", parentActivity.getExternalCacheDir());
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            try {
                // getBytes uses the platform default charset.
                byte[] xmlAsByteArray = ConvertToXml
                        .fromLimaSCDataModel(mLimaSmartCardDataModel).getBytes();
                fileOutputStream.write(xmlAsByteArray);
                fileOutputStream.flush();
            } finally {
                // Closing in finally frees the stream even if the conversion or the write throws.
                fileOutputStream.close();
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("application/xml");
            Uri uri = Uri.fromFile(tempFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "Share using"));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the header and both lists from the model, and resizes the lists so the outer
     * ScrollView shows every row. Fewer than 8 contracts or 3 event logs only shows a warning
     * toast; the rest still renders.
     */
    private void fillView(final LimaSmartCardDataModel dataModel) {

        //no Datamodel available - do nothing
        if (parentActivity == null || dataModel == null) {
            return;
        }

        //if datamodel is too uncomplete log errors
        if (dataModel.getContracts().size() < 8 || dataModel.getEventLogs().size() < 3) {
            Toast.makeText(parentActivity,
                    translator.getLocalizedString(R.string.readFailWrongData),
                    Toast.LENGTH_LONG).show();
            Log.e(this.getClass().getName(), "Error, data not complete");
        }

        //obtain data
        String card = dataModel.getSelectApplication().getCardNr().getData();
        // Assumes the select application, the environment/holder and the SV head are present in
        // the model.
        String profil = hli.interpret(dataModel.getEnvironmentAndHolder().getHolderProf1Code());
        String saldo = translator.getLocalizedString(R.string.currency) + " " + hli.interpretAsCurrency(dataModel.getSvHead().getCurrentBalance());

        //update header view
        textCardNr.setText(": " + card);
        textProfile.setText(": " + profil);
        textSaldo.setText(": " + saldo);

        //clear all list views
        eventListAdapter.clear();
        contractListAdapter.clear();

        for (Event e : dataModel.getEventLogs()) {
            eventListAdapter.addItem(e);
        }
        // The contract adapter is given the event logs before the contracts are added.
        contractListAdapter.setEvents(dataModel.getEventLogs());
        for (Contract c : dataModel.getContracts()) {
            contractListAdapter.addItem(c);
        }

        //make whole ui visible
        informationLayout.setVisibility(View.VISIBLE);
        eventContractLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);

        //expands the list size to show all items
        ViewGroup.LayoutParams params = eventList.getLayoutParams();
        // set height
        params.height = convertToDp(8 + 60 * eventList.getCount());
        eventList.setLayoutParams(params);

        //expands the list size to show all items
        ViewGroup.LayoutParams params2 = contractList.getLayoutParams();
        // set height
        params2.height = convertToDp(8 + 72 * contractList.getCount());
        contractList.setLayoutParams(params2);

        //scroll to the top
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }


    /**
     * Converts dp to pixels
     *
     * @param pixels size in dp
     * @return size in pixels
     */
    public int convertToDp(int pixels) {
        // get display
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // calculate connection between dp and px for current device
        float logicalDensity = displayMetrics.density;

        // Multiplies by the density and adds 0.5 so the int cast rounds; 60 dp at density 1.33
        // gives 79.8 + 0.5, which becomes 80 px.
        return (int) (pixels * logicalDensity + 0.5f);
    }
}
