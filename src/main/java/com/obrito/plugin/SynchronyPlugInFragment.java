/*
 * Fragment that inflates the plug-in layout, hands its content and progress views to
 * PlugInController, and builds the digital card once the session is ready. That happens either
 * when the view is created or on the INITIALIZE event it hears as a session listener. Pause and
 * resume times go to AppSession for its timeout check, and the location helper is connected from
 * onStart to onStop. A static weak reference tracks the fragment attached most recently.
 */
package com.obrito.plugin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Hosts the plug-in UI. Its layout holds the digital-card sleeve over the plug-in content
 * (sypi_fragment_base, laid out by PlugInController) and the progress overlay. The fragment
 * attached last is the current instance; it owns the location helper.
 */
public class SynchronyPlugInFragment extends Fragment implements StateListener {

    /**
     * Weak, so the static field does not keep a detached fragment alive.
     */
    private static WeakReference<SynchronyPlugInFragment> currentInstance = new WeakReference<>(null);
    private static LocationHelper2 helper = new LocationHelper2();

    private View root;
    private boolean cardCreated = false;

    public static SynchronyPlugInFragment newInstance() {
        return new SynchronyPlugInFragment();
    }

    /**
     * @return the attached plug-in fragment, or null
     */
    public static SynchronyPlugInFragment getCurrentInstance() {
        return currentInstance.get();
    }

    public static LocationHelper2 getHelper() {
        return helper;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        currentInstance = new WeakReference<>(this);
        // Each attach replaces the shared helper with one bound to the new activity; before the
        // first attach it is the no-argument instance.
        helper = new LocationHelper2(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sypi_fragment, container, false);
        root.setOnTouchListener(new SessionTimer.TouchInteractionListener());
        PlugInController.getInstance().attach((ViewGroup) root.findViewById(R.id.sypi_fragment_base),
                root.findViewById(R.id.sypi_fragment_progress));
        AppSession.getInstance().addListener(this);
        // If the session is not ready yet, the card is built later from onStateChanged.
        if (AppSession.getInstance().isReady()) {
            createCard();
        }
        return root;
    }

    /**
     * The sleeve's views read the remote config, so the card is wired once the session is ready.
     */
    private void createCard() {
        // cardCreated stops a second build when both onCreateView and INITIALIZE reach here; root
        // is null between onDestroyView and the next onCreateView.
        if (cardCreated || root == null || PluginConfig.getInstance() == null) {
            return;
        }
        cardCreated = true;
        DigitalCardController.createInstance(root).applyTutorial();
    }

    @Override
    public void onStateChanged(StateEvent event) {
        // A login change reloads the card view only once the card exists and a session is present.
        if (event == StateEvent.INITIALIZE) {
            createCard();
        } else if (event == StateEvent.LOGIN_UPDATED && cardCreated && AppSession.getInstance().hasSession()) {
            DigitalCardController.getInstance().loadCardView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        helper.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with recordPauseTime in onPause, so the session can compare the time spent away.
        AppSession.getInstance().checkResumeTimeout();
        if (cardCreated) {
            DigitalCardController.getInstance().resumeAfterPause();
        }
    }

    @Override
    public void onPause() {
        AppSession.getInstance().recordPauseTime();
        super.onPause();
    }

    @Override
    public void onStop() {
        helper.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        PlugInController.getInstance().detach();
        root = null;
        // Reset so the next onCreateView builds the card again for the new view.
        cardCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Clears the reference only when no newer fragment has attached since this one.
        if (currentInstance.get() == this) {
            currentInstance = new WeakReference<>(null);
        }
        super.onDetach();
    }
}
