/*
 * Guide screen with two buttons, one opening ShowGuideActivity and the other InviteGuideActivity.
 * backOnClick closes the screen and returns to the previous one.
 */
package com.bellerio.fangsgou.Activity.Ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.bellerio.fangsgou.Activity.Invite.InviteGuideActivity;
import com.bellerio.fangsgou.Activity.Show.ShowGuideActivity;
import com.bellerio.fangsgou.R;

public class AdGuideActivity extends Activity
{
	private Activity activity;
	private LinearLayout showGuideButton;
	private LinearLayout inviteGuideButton;
	
	/**
	 * Looks up both buttons in the inflated layout and attaches their listeners, which start the
	 * two guide screens with activity as the Context.
	 */
	private void setupButtons()
	{
		this.showGuideButton = ((LinearLayout)findViewById(R.id.show_guide_button));
		this.inviteGuideButton = ((LinearLayout)findViewById(R.id.invite_guide_button));
		
		this.showGuideButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				AdGuideActivity.this.startActivity(new Intent(AdGuideActivity.this.activity, ShowGuideActivity.class));
			}
		});
		this.inviteGuideButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				AdGuideActivity.this.startActivity(new Intent(AdGuideActivity.this.activity, InviteGuideActivity.class));
			}
		});
	}
	
	public void backOnClick(View view)
	{
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupButtons, because findViewById only searches the
		// current content view.
		setContentView(R.layout.activity_ad_guide);
		// Stored before setupButtons so the click listeners have a Context for their Intents.
		this.activity = this;
		setupButtons();
	}
}
