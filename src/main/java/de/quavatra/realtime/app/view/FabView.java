package de.quavatra.realtime.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;

/**
 * A custom view that renders a FAB.
 *
 */
public class FabView extends RelativeLayout{

	private static final String TAG = FabView.class.getName();
	
	private ImageView fabImageView;
	private ImageView fabBgImageView;
    /**
     * Holds the text form of the last content description; null when none was given.
     */
    private String contentDescription;
	/**
	 * Defaults to 0, which equals View.VISIBLE, until setVisibility is first called.
	 */
	private int visibility;
	
	private final Context context;
	
	public FabView(final Context context) {
		super(context);
		if (Log.D) {
			Log.d(TAG, "FabFragment()");
		}
		
		this.context = context;
		
		// This constructor reads no attributes, so the icon stays empty until setImageResource is
		// called.
		findViews();
	}

	/**
	 * Creates a new {@link FabView} with the given attrs.
	 */
	public FabView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if (Log.D) {
			Log.d(TAG, "FabFragment()");
		}
		
		this.context = context;
		
		findViews();
		initializeImageResource(attrs);
	}
	
	private void findViews() {
		if (Log.D) {
			Log.d(TAG, "findViews()");
		}
		LayoutInflater.from(context).inflate(R.layout.view_fab, this);

		fabBgImageView = (ImageView) findViewById(R.id.fabBg);
		fabImageView = (ImageView) findViewById(R.id.fabImage);
	}
	
	/**
	 * Parse the given attrs and initialize {@link #fabImageView} with the resulting image
	 * resource and content description.
	 * 
	 * @param attrs
	 * 			the attributes of the {@link FabView} styleable.
	 */
	private void initializeImageResource(final AttributeSet attrs) {
		if (Log.D) {
			Log.d(TAG, "initializeImageResource()");
		}
		
		final TypedArray attributes = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.FabView, 0, 0);
		
		try {
            // Indices 0 and 1 follow the attribute order in R.styleable.FabView. A missing image
            // yields resource id 0, which clears the icon.
            setImageResource(attributes.getResourceId(0, 0));
            setContentDescription(attributes.getString(1));
		} finally {
            // The TypedArray is recycled even if applying the values throws.
            attributes.recycle();
		}
	}
	
	/**
	 * @param contentDescription
	 * 			the content description, also applied to the image view.
	 */
	@Override
	public void setContentDescription(final CharSequence contentDescription) {
		super.setContentDescription(contentDescription);
        this.contentDescription = contentDescription != null ? contentDescription.toString() : null;
        // fabImageView is null until findViews has run, so earlier calls only update this view.
        if (fabImageView != null) {
            fabImageView.setContentDescription(this.contentDescription);
        }
	}
	
	public void setImageResource(final int resId) {
		fabImageView.setImageResource(resId);
	}
	
	@Override
	public void setOnClickListener(final OnClickListener onClickListener) {
		// Only the icon receives clicks; the background image and the layout itself do not.
		fabImageView.setOnClickListener(onClickListener);
	}
	
	/**
	 * Sets the visibility of both image views (background and icon).
	 */
	@Override
	public void setVisibility(final int visibility) {
		// Only the two children change visibility; this layout keeps its own, and getVisibility
		// reports the stored value instead.
		this.visibility = visibility;
		
		fabBgImageView.setVisibility(this.visibility);
		fabImageView.setVisibility(this.visibility);
	}
	
	@Override
	public int getVisibility() {
		return visibility;
	}
}
