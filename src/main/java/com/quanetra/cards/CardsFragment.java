/*
 * Shows a screen of card offers with a header menu text and three tappable texts. Once the view
 * exists, onViewCreated wires the header, then looks up the three texts, then attaches their
 * listeners; setListeners relies on the fields initUI fills, so it must run after it. Two texts
 * open an in-app browser at fixed addresses, and the third calls home.showObriToActivity.
 */
package com.quanetra.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetra.BackHandledBaseFragment;
import com.quanetra.BrowserFragment;
import com.quanetra.Home;
import com.quanetra.R;

public class CardsFragment extends BackHandledBaseFragment {
	private static final String TAG = "Cards Fragment";
	private TextView personalCardLearnMore;
	private TextView personalCardLogin;
	private TextView businessCardLearnMore;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's XML layout attributes are not resolved against
		// the container.
		return inflater.inflate(R.layout.cards_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupHeader(view);
		initUI();
		setListeners();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void setupHeader(View view) {
		TextView headerMenuButton = (TextView) view.findViewById(R.id.header_menu_text);
		// The hosting activity is cast to Home; the menu text opens its drawer.
		headerMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Home)getActivity()).openDrawer(true);
			}
		});
		
	}

	private void initUI(){
		// getView() is non-null here only because initUI runs from onViewCreated, after
		// onCreateView has returned the view.
		personalCardLearnMore = (TextView) getView().findViewById(R.id.cards_fragment_personal_card_learn_more);
		personalCardLogin = (TextView) getView().findViewById(R.id.cards_fragment_personal_card_login);
		businessCardLearnMore = (TextView) getView().findViewById(R.id.cards_fragment_business_card_learn_more);
	}
	
	private void setListeners() {
		personalCardLearnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap builds a new BrowserFragment titled "Learn more" and hands it to
				// home.showBrowser.
				home.showBrowser(BrowserFragment.instantiate("Learn more",
						"http://www.fuel-rewards.example/?siteCode=CECVX11507&cmpid=C7CVX11507"));
			}
		});

		personalCardLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				home.showObriToActivity();
			}
		});

		businessCardLearnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				home.showBrowser(BrowserFragment.instantiate("Learn more",
						"https://www.fleet-fuel.example/compare-fuel-business-cards/?cc=NRT"));
			}
		});
	}
	@Override
	public String getTagText() {
		return TAG;
	}

	@Override
	public boolean onBackPressed() {
		// Returning false reports the back press as not handled by this fragment.
		return false;
	}
}
