/*
 * Shows tutorial hints over the screen, chosen by the "folder" and "card" intent extras, and
 * records each hint shown in the "tutorial" preferences when Next is pressed. The card hint takes
 * two steps: the first tap swaps it for the overflow hint, the second finishes the activity.
 */
package com.alnerex.deletify;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TutorialActivity extends Activity {
	private Button next;
	private SharedPreferences sp;
	private boolean folder = false;
	private boolean card = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		next = (Button) findViewById(R.id.button2);
		next.setTypeface(Typeface.createFromAsset(getAssets(), "cool.ttf"));
		sp = getSharedPreferences("tutorial", Context.MODE_PRIVATE);
		if(getIntent().getBooleanExtra("folder", false)){
			folder = true;
			findViewById(R.id.text_folder).setVisibility(View.VISIBLE);
			findViewById(R.id.arrow_folder).setVisibility(View.VISIBLE);
			// An optional string resource id replaces the folder hint text; -1 keeps the layout's
			// own text.
			int tip = getIntent().getIntExtra("tip", -1);
			if(tip!=-1){
				((TextView)findViewById(R.id.text_folder)).setText(tip);
			}
		}
		if(getIntent().getBooleanExtra("card", false)){
			card = true;
			findViewById(R.id.text_cards).setVisibility(View.VISIBLE);
			findViewById(R.id.arrow_cards).setVisibility(View.VISIBLE);
		}
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saved on every tap while the folder hint is shown, since this flag is never
				// cleared.
				if(folder){
					sp.edit().putBoolean("folder", folder).commit();
				}
				// With "card" set, the first tap saves it, swaps in the overflow hint and clears
				// the flag, so the second tap finishes. With only "folder" set, the first tap
				// finishes.
				if(card){
					sp.edit().putBoolean("card", card).commit();
					findViewById(R.id.text_cards).setVisibility(View.GONE);
					findViewById(R.id.arrow_cards).setVisibility(View.GONE);
					findViewById(R.id.text_overflow).setVisibility(View.VISIBLE);
					findViewById(R.id.arrow_overflow).setVisibility(View.VISIBLE);
					card = false;
				} else finish();
				
			}
		});
	}

	

}
