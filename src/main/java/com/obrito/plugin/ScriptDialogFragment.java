package com.obrito.plugin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ScriptDialogFragment extends DialogFragment {

    private WebPageView scriptView;
    private String scriptType;
    private String scriptValue;

    public static ScriptDialogFragment newInstance( String scriptType, String scriptValue ) {
    	// Empty or null arguments are rejected here, so an instance is never created without both
    	// values.
    	if ( TextUtils.isEmpty( scriptType ) || TextUtils.isEmpty( scriptValue ) ) {
    		throw new IllegalArgumentException( "Must have a script type & value" );
	    }
	    ScriptDialogFragment instance = new ScriptDialogFragment();
	    Bundle args = new Bundle();
	    args.putString( "afd.sypi.script.type", scriptType );
	    args.putString( "afd.sypi.script.value", scriptValue );
	    instance.setArguments( args );
	    return instance;
    }
    
    @Override
	public void onCreate( @Nullable Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setStyle( STYLE_NO_FRAME, R.style.sypi_BaseTheme );
	}

	@Override
	public void onStart() {
		super.onStart();
        // Both dimensions are set to MATCH_PARENT so the frameless dialog covers the screen.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes( params );
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,
    		                  @Nullable ViewGroup container,
    		                  @Nullable Bundle savedInstanceState ) {
	    Bundle args = getArguments();
	    // Missing arguments default to empty, so the check below raises IllegalStateException
	    // rather than passing on nulls.
	    scriptType = args.getString( "afd.sypi.script.type", "" );
	    scriptValue = args.getString( "afd.sypi.script.value", "" );

	    if ( TextUtils.isEmpty( scriptType ) || TextUtils.isEmpty( scriptValue ) ) {
	    	throw new IllegalStateException( "Must have a script type & value" );
	    }
        scriptView = new WebPageView(getActivity());
		ViewGroup.LayoutParams params =
				new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        scriptView.setLayoutParams( params );
        return scriptView;
    }

    @Override
	public void onResume() {
		super.onResume();

		// scriptView is null until onCreateView has run. scriptValue is loaded as a URL on every
		// resume, so each resume reloads the page.
		if ( scriptView != null ) {
			scriptView.loadUrl( scriptValue );
			scriptView.setTitle( "Apply" );
		}
	}
}
