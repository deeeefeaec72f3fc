package com.welsavel.sdk.beacons.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.beacons.BeaconResources;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class implements the logic for setting up the view to the Opt In feature. The related
 * IDs, layouts and styleables are taken from {@link BeaconResources}.
 * <p></p>
 *
 * <h1>Extending this class</h1>
 * Subclasses can supply their own layout through {@link #getContentLayoutId()} and their own
 * views through {@link #initializeContentBody()}, {@link #initializeYesButton()} and
 * {@link #initializeNoButton()}. If one of these returns null, the view with the corresponding ID
 * from {@link BeaconResources} is used. Initialization throws an {@link IllegalStateException}
 * if the content body, the yes button or the no button is missing.
 */
public class OptInView extends RelativeLayout implements SdkUiOptIn {

    /** The body view of content */
    View contentBody;

    /** The button the user presses to confirm they want to be opted in. */
   View yesButton;

    /** The button the user presses to confirm they want to be opted out of beacon-based commerce. */
    View noButton;

    /** Access to static resources. */
    final BeaconResources resources = BeaconResources.res();

    /**
     * Constructor.
     */
    public OptInView(Context context) {
        super(context);
        // The one- and two-argument constructors use the style attribute from BeaconResources as
        // the default. The three-argument form uses the caller's defStyleAttr.
        init(context, null, resources.getAttrOptInViewStyle());
    }

    /**
     * Constructor.
     */
    public OptInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, resources.getAttrOptInViewStyle());
    }

    /**
     * Constructor.
     */
    public OptInView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Attempts to cast a generic {@code View} to a {@code TextView}. This functionality may be
     * used by the {@link #init(Context, AttributeSet, int)} or
     * {@link #setYesButtonStyling(Context, int)} methods to cast a {@code View} to TextView
     * without raising the {@link java.lang.ClassCastException}, instead returning a
     * {@code null} value to indicate that the passed-in object could not be cast.
     *
     * @param inView A generic View instance, such as one provided by {@link #initializeYesButton()}
     *               or {@link #initializeNoButton()}.
     *
     * @return Either the View, as a TextView, or the value null.
     */
    TextView asTextView(final View inView) {
        // A null input gives null without logging.
        if (inView == null) { return null; }

        // assume the value is null unless we can actually cast the passed-in object.
        TextView out = null;
        try {
            // A view that is not a TextView throws ClassCastException here. That is caught, logged
            // and returned as null, and applyTextStyle then returns early on the null widget.
            out = (TextView)inView;
        } catch (Exception e){
            WelsavelSdk.getLogger().d("OptInView",
                    "Could not cast our " + inView.getClass().getSimpleName() + " to TextView.");
        }
        return out;
    }

    /**
     * Generates a List of Strings containing the error messages for missing views. This method is
     * called by {@link #init(android.content.Context, android.util.AttributeSet, int)}, which
     * throws an {@link java.lang.IllegalStateException} if the List is not empty.
     *
     * @return A List of zero or more String messages.
     */
    ArrayList<String> getMissingViewMessages() {
        // Messages are added in the order content body, yes button, no button. An empty list means
        // all three views exist.
        ArrayList<String> out = new ArrayList<>();

        if (contentBody == null) {
            out.add(getResources().getString(resources.getStringResIdMissingContentBody()));
        }

        if (yesButton == null) {
            out.add(getResources().getString(resources.getStringResIdMissingYesButton()));
        }

        if (noButton == null) {
            out.add(getResources().getString(resources.getStringResIdMissingNoButton()));
        }

        return out;
    }

    /**
     * Applies the text color and background of the given style to the given TextView.
     *
     * @param context An Android context.
     * @param widget The TextView widget to which we're applying the styles.
     * @param styleId The ID of the style resource.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void applyTextStyle(final Context context, final TextView widget, final int styleId) {
        // Skips styling for a missing widget, a style ID of 0 or below, and the layout editor
        // preview.
        if (context == null || widget == null || styleId <= 0 || isInEditMode()) {
            return;
        }

        // we keep the integer values of @attr/textColor and @attr/background from a style theme.
        int textColorId = 0, bgResId = 0;

        // get the IDs of these attributes
        int[] attrs = {android.R.attr.textColor, android.R.attr.background};
        // obtainStyledAttributes expects the attribute array sorted ascending. Sorting also lets
        // binarySearch below find each attribute's index in the TypedArray. For example, if
        // background sorts first, textColor is at index 1.
        Arrays.sort(attrs);
        TypedArray attrsArray = context.obtainStyledAttributes(styleId, attrs);

        if (attrsArray != null) {
            try {
                // 0 is the default for an attribute the style does not set, and the checks below
                // treat it as "not set".
                textColorId = attrsArray.getResourceId(Arrays.binarySearch(attrs, android.R.attr.textColor), 0);
                bgResId = attrsArray.getResourceId(Arrays.binarySearch(attrs, android.R.attr.background), 0);

            } finally {
                // Recycled in finally so the TypedArray is returned even if a lookup throws.
                attrsArray.recycle();

            }

        }

        // if we got a value for textColor, make that the current text color
        if (textColorId > 0) {
            widget.setTextColor(getResources().getColor(textColorId));
        }

        // if we have a background drawable, apply it
        if (bgResId > 0) {
            Drawable bgDrawable = getResources().getDrawable(bgResId);
            // setBackground exists from API 16 (Jelly Bean). Older versions need the deprecated
            // setter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                widget.setBackground(bgDrawable);
            } else {
                // noinspection deprecation
                widget.setBackgroundDrawable(bgDrawable);
            }
        }
    }

    /**
     * Gets the view containing the core content of this view, as provided by
     * {@link #initializeContentBody()}, or the view with ID of
     * {@link BeaconResources#getIdOptInWebView()} if that method returned null.
     *
     * @return The content body {@link View}.
     */
    @SuppressWarnings("unused")
    protected View getContentBody() {
       return contentBody;
    }

    /**
     * Gets the ID that will define the layout of your View implementation. By default, this
     * value is {@link BeaconResources#getLayoutOptInViewDefault()}.
     *
     * @return A valid layout resource ID.
     */
    protected int getContentLayoutId() {
        return resources.getLayoutOptInViewDefault();
    }

    /**
     * Gets the view for the button used to opt out of beacon-based commerce.
     * @return Your opt-out button.
     */
    @SuppressWarnings("unused")
    protected View getNoButton() {
        return noButton;
    }

    /**
     * Gets the view for the button used to opt in to beacon-based commerce.
     * @return Your opt-in button.
     */
    @SuppressWarnings("unused")
    protected View getYesButton() {
        return yesButton;
    }

    /**
     * Do initialization work before being displayed.
     *
     * @param attrs The AttributeSet from the constructor providing us with the ResIds for styles.
     * @param defStyleAttr The preferred style resource as provided by the constructor, or parent
     *                     constructor.
     */
    protected void init(final Context context, AttributeSet attrs, int defStyleAttr) {

        // No default style resource (0) is passed, so values come only from attrs and the
        // defStyleAttr theme attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, resources.getStyleableOptInView(), defStyleAttr, 0);

        // defaults for YES/NO button style resource IDs.
        int yesStyleRes = 0, noStyleRes = 0;

        if (a != null) {
            try {
                yesStyleRes = a.getResourceId(resources.getStyleableYesButtonStyle(), 0);
                noStyleRes = a.getResourceId(resources.getStyleableNoButtonStyle(), 0);
            } finally {
                a.recycle();
            }
        }

        // inflate XML layout, sync with it.
        int contentLayoutId = getContentLayoutId();

        // A subclass returning 0 still gets the default layout.
        if (contentLayoutId == 0) {
            contentLayoutId = resources.getLayoutOptInViewDefault();
        }

        // attachToRoot is true, so the inflated views become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(contentLayoutId, this, true);

        // Map views from the newly inflated layout:
        // 1- View containing all of the main content
        contentBody = initializeContentBody();
        // The default initializeContentBody already does this same lookup. The fallback matters
        // only for overrides that return null.
        if (contentBody == null) {
            contentBody = findViewById(resources.getIdOptInWebView());
        }

        // 2- The confirm opt-in button displayed in the default layout. This button grants consent
        //    to being sent beacon marketing messages.
        yesButton = initializeYesButton();
        if (yesButton == null) {
            yesButton = findViewById(resources.getIdOptInYesButton());
        }

        // 3- The deny opt-in button displayed in the default layout. This button denies consent to
        //    being sent beacon marketing messages.
        noButton = initializeNoButton();
        if (noButton == null) {
            noButton = findViewById(resources.getIdOptInNoButton());
        }

        // check for null views. It's a little harsher to just throw a RTE but at least we'll be
        // sure to catch errors in testing. It will also crash consistently.
        ArrayList<String> viewErrors = getMissingViewMessages();
        // All missing views are reported together, one per line, rather than only the first.
        if (viewErrors.size() > 0) {
            throw new IllegalStateException("Your OptInView class (" + getClass().getSimpleName()
                    + ") must address the following errors: \n" + TextUtils.join("\n", viewErrors));
        }

        // customize the styles of the YES/NO buttons, if we have style resources
        if (yesStyleRes > 0) {
            // Styling runs only after the null check above. A button that is not a TextView is
            // left unstyled.
            applyTextStyle(context, asTextView(yesButton), yesStyleRes);
        }

        if (noStyleRes > 0) {
            applyTextStyle(context, asTextView(noButton), noStyleRes);
        }

    }

    /**
     * Initializes the content body of your View class. By default, this value is set to the view
     * with ID of {@link BeaconResources#getIdOptInWebView()}.  If you do not have a web
     * view in your content body, then simply override this method and the
     * {@link #setOptInMessaging(String)} method.
     *
     * @return An Android {@code View} object which will be bound to the {@link #getContentBody()}
     * property.
     */
    protected View initializeContentBody() {
        return findViewById(resources.getIdOptInWebView());
    }

    /**
     * Initializes the no button of your View class, by default the button with an ID as
     * specified by {@link BeaconResources#getIdOptInNoButton()}.
     *
     * @return An Android {@code View} object which will be bound to the {@link #getNoButton()}
     * property.
     */
    protected View initializeNoButton() {
        return findViewById(resources.getIdOptInNoButton());
    }

    /**
     * Initializes the yes button of your View class, by default the button with an ID as
     * specified by {@link BeaconResources#getIdOptInYesButton()}.
     *
     * @return An Android {@code View} object which will be bound to the {@link #getYesButton()}
     * property.
     */
    protected View initializeYesButton() {
        return findViewById(resources.getIdOptInYesButton());
    }

    /**
     * Hook for subclasses. The default implementation does nothing.
     */
    protected void onOptInViewCreated() {
        // no default implementation.
    }


    /**
     * Sets the style of the {@link #noButton}.
     *
     * @param inContext An Android context.
     * @param inStyleRes Resource ID of the style
     */
    @SuppressWarnings("unused")
    public void setNoButtonStyling(final Context inContext, final int inStyleRes) {
        // Does nothing if the no button is not a TextView or inStyleRes is 0 or below.
        applyTextStyle(inContext, asTextView(noButton), inStyleRes);
    }

    /**
     * {@inheritDoc}.
     *
     * <p></p>
     * The default implementation of this method is to do nothing.
     */
    @Override
    public void setOptInLearnMoreUrl(final String inUrl) {
    }

    /**
     * {@inheritDoc}.
     *
     * <p></p>
     * The default implementation of this method assumes your content body is a WebView and will
     * call the {@link #setOptInMessagingAsWebView(String)} method to perform that operation for
     * you.
     */
    @Override
    public void setOptInMessaging(final String inMessaging) {
        // Subclasses whose content body is not a WebView need to override this method. Otherwise
        // the body is hidden whenever a message is set.
        setOptInMessagingAsWebView(inMessaging);
    }

    /**
     * Loads the HTML-formatted messaging into the content body, which is expected to be a WebView.
     * @param inMessaging HTML-formatted body content.
     */
    void setOptInMessagingAsWebView(final String inMessaging) {

        // We hide the content body whenever the content is empty or null.
        // We unhide it whenever some non-null, length-greater-than-0 content becomes available.
        if (TextUtils.isEmpty(inMessaging)){
            // Visibility is changed only when it differs, so a body that is already hidden is left
            // as is.
            if (contentBody.getVisibility() == View.VISIBLE) {
                contentBody.setVisibility(View.GONE);
            }

        } else {
            try {
                // The body is made visible before the cast. If the cast or load fails, the catch
                // block hides it again.
                if (contentBody.getVisibility() == View.INVISIBLE || contentBody.getVisibility() == View.GONE) {
                    contentBody.setVisibility(View.VISIBLE);
                }
                WebView wv = (WebView)contentBody;
                wv.loadDataWithBaseURL(null, inMessaging, "text/html", "UTF-8", null);

            }catch (Exception e){
                // Any exception from the cast or loadData ends with the body hidden, not with a
                // crash.
                WelsavelSdk.getLogger().d("OptInView", "Could not cast our content body to WebView, hiding.");
                if (contentBody.getVisibility() == View.VISIBLE) {
                    contentBody.setVisibility(View.GONE);
                }

            }

        }

    }

    /**
     * Sets the click listener on the opt-in views.
     * @param clickListener The {@link android.view.View.OnClickListener} that will handle
     *                      touch events on {@link #noButton} and {@link #yesButton}.
     */
    @Override
    public void setOptInViewsOnClickListener(final OnClickListener clickListener) {
        // Only the yes and no buttons get the listener here, so the activity's Learn More branch
        // runs only if an implementation wires that view itself.
        yesButton.setOnClickListener(clickListener);
        noButton.setOnClickListener(clickListener);
    }

    /**
     * Sets the style of the {@link #yesButton}.
     *
     * @param inContext An Android context.
     * @param inStyleRes Resource ID of the style
     */
    @SuppressWarnings("unused")
    public void setYesButtonStyling(final Context inContext, final int inStyleRes) {
        applyTextStyle(inContext, asTextView(yesButton), inStyleRes);
    }
}
