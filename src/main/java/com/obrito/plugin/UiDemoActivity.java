package com.obrito.plugin;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class UiDemoActivity extends AppCompatActivity
{
    private TabLayout tabLayout;
	/**
	 * May be null. In that case Back behaves as in a plain activity.
	 */
	SypiFlowController backHandler;
	private NestedScrollView loginFrame;

	void addContent( View view ) {
		ViewGroup.LayoutParams params =
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				                           ViewGroup.LayoutParams.WRAP_CONTENT);
		loginFrame.addView(view, params);
	}

    @Override
	public void onBackPressed() {
		SypiFlowController cb = backHandler;
		if (cb == null) {
			super.onBackPressed();
			return;
		}

		// Back first pops screens the handler still holds. Only when none are pending does the
		// activity handle it.
		if (cb.hasPendingScreens()) {
			cb.popScreen();
			return;
		}

		super.onBackPressed();
	}

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );
        getMenuInflater().inflate( R.menu.ui_menu, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The item is consumed here and never reaches the superclass.
        if ( item.getItemId() == R.id.uiActMenuItem ) {
			return true;
        }
        return super.onOptionsItemSelected( item );
    }

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// A weak reference, so the controller does not keep this activity's FragmentManager alive.
		// It is replaced on every creation.
		PlugInController.fragmentManagerRef = new WeakReference<>( getSupportFragmentManager() );
        LayoutInflater inflater = LayoutInflater.from( this );
		View contentView = inflater.inflate( R.layout.sypi_ui_act, null );
        setContentView( contentView );
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Ui Demo");
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
        // Must be bound before showLoginView, because addContent adds views into it.
        loginFrame = (NestedScrollView) findViewById(R.id.sypi_loginFrame);
        showLoginView();
	}

    void showLoginView() {
	    LoginSettingsView activateCardView = new LoginSettingsView( this );
	    activateCardView.refresh();
	    addContent(activateCardView);
    }
    
	public static Banner resolveCardArt(String accountType, String cardArt, boolean createGradient) {
		Banner art = new Banner();
		// The match is case-insensitive. Any other account type returns null, so callers must
		// handle null.
		if ("apply_approval".equalsIgnoreCase(accountType)) {
			art.setImageUrl("https://cdn.example/img/md5/7e9743df01530415f4b1cd2250de345047592851540e874c91c2ad0d822e20d5");
		}
		else {
			return null;
		}
		return art;
	}
}
