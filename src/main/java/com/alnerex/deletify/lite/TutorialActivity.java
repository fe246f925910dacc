/*
 * Shows tutorial hints selected by intent extras. "folder" shows a folder hint whose text may come
 * from the "tip" string resource, and "card" shows a card hint. The button saves the shown hints
 * in the "tutorial" preferences. With the card hint, the first press swaps it for an overflow hint
 * and a second press finishes.
 */
package com.alnerex.deletify.lite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TutorialActivity extends Activity
{
	private Button next;
	private SharedPreferences sp;
	private boolean folder = false, card = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		next = (Button)findViewById(R.id.button2);
		next.setTypeface(Typeface.createFromAsset(getAssets(), "cool.ttf"));
		sp = getSharedPreferences("tutorial", Context.MODE_PRIVATE);
		
		if(getIntent().getBooleanExtra("folder", false))
		{
			folder = true;
			findViewById(R.id.text_folder).setVisibility(View.VISIBLE);
			findViewById(R.id.arrow_folder).setVisibility(View.VISIBLE);
			
			// -1 means no tip was passed; any other value is used as a string resource ID.
			int tip = this.getIntent().getIntExtra("tip", -1);
			if(tip != -1)
				((TextView)findViewById(R.id.text_folder)).setText(tip);
		}
		
		if(getIntent().getBooleanExtra("card", false))
		{
			card = true;
			findViewById(R.id.text_cards).setVisibility(View.VISIBLE);
			findViewById(R.id.arrow_cards).setVisibility(View.VISIBLE);
		}
		
		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(folder)
					sp.edit().putBoolean("folder", folder).commit();
				// card is cleared after the swap so that the next press finishes. folder stays
				// true, so its flag is written again on every press.
				if(card)
				{
					sp.edit().putBoolean("card", card).commit();
					findViewById(R.id.text_cards).setVisibility(View.GONE);
					findViewById(R.id.arrow_cards).setVisibility(View.GONE);
					findViewById(R.id.text_overflow).setVisibility(View.VISIBLE);
					findViewById(R.id.arrow_overflow).setVisibility(View.VISIBLE);
					
					card = false;
				}
				else
					finish();
			}
		});
	}
}
