/*
 * Base for fragments that handle back presses and can keep one root view across view recreation.
 * Each one reports itself to Home as the selected fragment on start. When a non-base fragment's
 * view is destroyed, Home's selected base fragment is resumed and selected again.
 */
package com.quanetra;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Use this class for your fragments,
 * <p/>
 * if you set _rootView to null then the fragment gets rebuilt.
 */
public abstract class BackHandledFragment extends Fragment {
    /**
     * Inflated once and reused by createPersistentView; setting it to null makes the next call
     * inflate afresh.
     */
    private View _rootView;
    public boolean hasInitializedRootView = false;
    protected Home home;

    public abstract String getTagText();

    public abstract boolean onBackPressed();

    public View createPersistentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState, int layoutId){
        // A view can have only one parent, so a reused root is detached from its old container
        // before it is returned for attaching again.
        if (_rootView == null){
            _rootView = inflater.inflate(layoutId, null);
            //cached the view for subsequent fragment usage.
            ((Home)(getActivity())).setCachedRootView(_rootView);
        } else {
            ViewGroup parent = (ViewGroup) _rootView.getParent();
            if (parent != null){
                parent.removeView(_rootView);
            }
            ((Home)(getActivity())).setCachedRootView(_rootView);
        }

        return _rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        home = (Home) getActivity();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        ((Home)(getActivity())).unsetCachedRootView();

        // Only non-base fragments hand control back: the base fragment gets onResume called
        // directly and becomes the selected fragment again. The home field was set in
        // onViewCreated, which runs before this.
        if (!(this instanceof BackHandledBaseFragment)) {
            if ((home.getSelectedBaseFragment()) != null) {
                home.getSelectedBaseFragment().onResume();
                home.setSelectedFragment(home.getSelectedBaseFragment());
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        ((Home)(getActivity())).setSelectedFragment(this);
    }

    public Home getHome() {
        return home;
    }

    public boolean isFragmentRemoved(){
        // True when the fragment is leaving, the activity is gone, or the activity is finishing.
        if(isRemoving() || getActivity() == null ||  getActivity().isFinishing())
         return true;
        return false;
    }

}
