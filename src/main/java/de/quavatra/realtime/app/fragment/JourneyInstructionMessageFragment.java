/*
 * Shows a help page made of a title, a message and three icon-and-caption pairs, all passed in
 * through the fragment's argument bundle. newInstance stores the eight values under the keys below
 * and attaches the bundle. onCreate copies them into fields. onCreateView then inflates the
 * layout, looks up the eleven child views and pushes the stored values into them, in that order.
 */
package de.quavatra.realtime.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;

/**
 * The JourneyInstructionMessageFragment shows a help text with a title, a message
 * and three captioned icons on how to do something (e.g. start tracking the journey).
 */
public class JourneyInstructionMessageFragment extends Fragment {

    /** Tag for logging */
    private static final String TAG = JourneyInstructionMessageFragment.class.getName();

    /**
     * Each key is prefixed with the fully qualified class name in TAG, so these entries stay
     * distinct from keys other classes build the same way in a shared bundle.
     */
    public static final String TITLE_ARGUMENT = TAG + ".TITLE_ARGUMENT";
    public static final String MESSAGE_ARGUMENT = TAG + ".MESSAGE_ARGUMENT";
    public static final String LEFT_ICON_RES_ARGUMENT = TAG + ".LEFT_ICON_RES_ARGUMENT";
    public static final String LEFT_CAPTION_ARGUMENT = TAG + ".LEFT_CAPTION_ARGUMENT";
    public static final String CENTER_ICON_RES_ARGUMENT = TAG + ".CENTER_ICON_RES_ARGUMENT";
    public static final String CENTER_CAPTION_ARGUMENT = TAG + ".CENTER_CAPTION_ARGUMENT";
    public static final String RIGHT_ICON_RES_ARGUMENT = TAG + ".RIGHT_ICON_RES_ARGUMENT";
    public static final String RIGHT_CAPTION_ARGUMENT = TAG + ".RIGHT_CAPTION_ARGUMENT";

    /**
     * Set in onCreateView; findViews searches only inside this inflated layout.
     */
    private View root;

    /**
     * Filled once in onCreate from the arguments; null if the key was absent or stored as null.
     */
    private String title;
    private String message;

    /**
     * Drawable resource ids for the three icons; each stays 0 if its key is missing or the
     * fragment has no arguments.
     */
    private int leftIconRes;
    private String leftCaption;

    private int centerIconRes;
    private String centerCaption;

    private int rightIconRes;
    private String rightCaption;

    private TextView titleTextView;
    private TextView messageTextView;

    private ImageView leftImageView;
    private TextView leftTextView;

    private ImageView centerImageView;
    private TextView centerTextView;

    private ImageView rightImageView;
    private TextView rightTextView;

    /** Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title title of the message page
     * @param message the message itself of the message page
     * @return A new instance of fragment JourneyInstructionMessageFragment.
     */
    public static JourneyInstructionMessageFragment newInstance(String title,
                                                                String message,
                                                                int leftIconRes,
                                                                String leftCaption,
                                                                int centerIconRes,
                                                                String centerCaption,
                                                                int rightIconRes,
                                                                String rightCaption) {
        if (Log.D) {
            Log.d(TAG, "newInstance()");
        }

        JourneyInstructionMessageFragment fragment = new JourneyInstructionMessageFragment();

        // The number is only an initial capacity hint; the bundle still grows to hold all eight
        // entries put below.
        Bundle arguments = new Bundle(7);

        // Null titles, messages or captions are stored as null values, so their keys still count
        // as present when read back.
        arguments.putString(TITLE_ARGUMENT, title);
        arguments.putString(MESSAGE_ARGUMENT, message);
        arguments.putInt(LEFT_ICON_RES_ARGUMENT, leftIconRes);
        arguments.putString(LEFT_CAPTION_ARGUMENT, leftCaption);
        arguments.putInt(CENTER_ICON_RES_ARGUMENT, centerIconRes);
        arguments.putString(CENTER_CAPTION_ARGUMENT, centerCaption);
        arguments.putInt(RIGHT_ICON_RES_ARGUMENT, rightIconRes);
        arguments.putString(RIGHT_CAPTION_ARGUMENT, rightCaption);

        // The arguments bundle is kept by the fragment framework and handed back when the fragment
        // is re-created, which is why all values travel through it instead of through fields.
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.D) {
            Log.d(TAG, "onCreate()");
        }

        // A fragment made with the default constructor has no arguments; its fields then keep
        // their defaults (null texts, 0 icon ids).
        if (getArguments() != null) {
            readArguments();
        }
    }

    /**
     * Reads in the title, message, icons and captions from the arguments into the fields
     */
    private void readArguments() {
        if (Log.D) {
            Log.d(TAG, "readArguments()");
        }

        final Bundle arguments = getArguments();

        // Each containsKey check leaves a field at its default when that one key is missing, so a
        // partly filled bundle, e.g. title and message only, still works.
        if (arguments.containsKey(TITLE_ARGUMENT)) {
            title = getArguments().getString(TITLE_ARGUMENT);
        }

        if (arguments.containsKey(MESSAGE_ARGUMENT)) {
            message = getArguments().getString(MESSAGE_ARGUMENT);
        }

        if (arguments.containsKey(LEFT_ICON_RES_ARGUMENT)) {
            leftIconRes = getArguments().getInt(LEFT_ICON_RES_ARGUMENT);
        }

        if (arguments.containsKey(LEFT_CAPTION_ARGUMENT)) {
            leftCaption = getArguments().getString(LEFT_CAPTION_ARGUMENT);
        }

        if (arguments.containsKey(CENTER_ICON_RES_ARGUMENT)) {
            centerIconRes = getArguments().getInt(CENTER_ICON_RES_ARGUMENT);
        }

        if (arguments.containsKey(CENTER_CAPTION_ARGUMENT)) {
            centerCaption = getArguments().getString(CENTER_CAPTION_ARGUMENT);
        }

        if (arguments.containsKey(RIGHT_ICON_RES_ARGUMENT)) {
            rightIconRes = getArguments().getInt(RIGHT_ICON_RES_ARGUMENT);
        }

        if (arguments.containsKey(RIGHT_CAPTION_ARGUMENT)) {
            rightCaption = getArguments().getString(RIGHT_CAPTION_ARGUMENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (Log.D) {
            Log.d(TAG, "onCreateView()");
        }

        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // manager adds the returned view itself.
        root = inflater.inflate(R.layout.fragment_journey_instruction_message,
                container, false);

        // Must run before initViews, which dereferences every view field these lookups set.
        findViews();

        initViews();

        return root;
    }

    private void findViews() {
        if (Log.D) {
            Log.d(TAG, "findViews()");
        }

        // Each id must exist in fragment_journey_instruction_message with the cast type, or the
        // cast fails or the field is null and initViews throws.
        titleTextView = (TextView) root.findViewById(R.id.titleTextView);
        messageTextView = (TextView) root.findViewById(R.id.messageTextView);

        leftImageView = (ImageView) root.findViewById(R.id.leftImageView);
        leftTextView = (TextView) root.findViewById(R.id.leftTextView);

        centerImageView = (ImageView) root.findViewById(R.id.centerImageView);
        centerTextView = (TextView) root.findViewById(R.id.centerTextView);

        rightImageView = (ImageView) root.findViewById(R.id.rightImageView);
        rightTextView = (TextView) root.findViewById(R.id.rightTextView);
    }

    /**
     * Runs on every onCreateView, so a re-created view is filled again from the fields read once
     * in onCreate.
     */
    private void initViews() {
        if (Log.D) {
            Log.d(TAG, "initViews()");
        }

        titleTextView.setText(title);
        messageTextView.setText(message);

        // Passes the stored id straight to the ImageView, including 0 when no icon was given.
        leftImageView.setImageResource(leftIconRes);
        leftTextView.setText(leftCaption);

        centerImageView.setImageResource(centerIconRes);
        centerTextView.setText(centerCaption);

        rightImageView.setImageResource(rightIconRes);
        rightTextView.setText(rightCaption);
    }

}
