/*
 * Shows the disclaimer screen with a privacy-policy link that opens the policy document in an
 * external viewer. The link text is built from an HTML anchor so it is styled as a link, and a
 * touch listener starts an ACTION_VIEW intent for the same address on finger-down.
 */
package com.tortator.sandag.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortator.sandag.R;

public class DisclaimerFragment extends Fragment {

	private TextView privacyPolicyView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
	    View rootView = inflater.inflate(R.layout.disclaimer_fragment, container, false);
	    
	    privacyPolicyView = (TextView)rootView.findViewById(R.id.privacy_policy_link);
	    privacyPolicyView.setText(Html.fromHtml("<a href=http://www.regional-planning.example/uploads/publicationid/publicationid_1590_13064.pdf>" +
				getString(R.string.privacy_policy) + "</a>"));
	    // Acting on ACTION_DOWN starts the intent as soon as the finger touches the view, not when
	    // it lifts. Returning true claims that gesture for this listener.
	    privacyPolicyView.setOnTouchListener(new View.OnTouchListener() {
			   @Override
			   public boolean onTouch(View v, MotionEvent event) {
				    boolean result = false;
				    if(event.getAction() == MotionEvent.ACTION_DOWN)
				    {
				    	String url = "http://www.regional-planning.example/uploads/publicationid/publicationid_1590_13064.pdf";
				    	String googleDocs = "http://docs.google.com/gview?embedded=true&url=" + url;
				    	// Uri.parse wraps the address, and startActivity throws
				    	// ActivityNotFoundException if no installed app can view it.
				    	Intent browser_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    	startActivity(browser_intent);
				    	result = true;
				    }
				    return result;
			   }
		});
	    return rootView;
	}
}
