/*
 * Shows one tutorial page: it inflates tutorial_fragment, stretches its frame to fill the parent,
 * passes it to ASSL.DoMagic, and shows the public message field in the medium font.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.Data;

import rmn.androidscreenlibrary.ASSL;

public class TutorialFragment extends Fragment {

	public String message="";
	LinearLayout frame;
	TextView messageText;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tutorial_fragment, container, false);

		frame = (LinearLayout) rootView.findViewById(R.id.frame);
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		ASSL.DoMagic(frame);

		messageText = (TextView) rootView.findViewById(R.id.messageText);
		messageText.setTypeface(Data.mediumFont(getActivity()));
		// message is copied into the view only here, so it must be set before onCreateView runs;
		// later assignments are not shown.
		messageText.setText(message);



		return rootView;
	}

}
