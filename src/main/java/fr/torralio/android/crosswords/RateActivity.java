/*
 * End-of-game dialog: it shows the elapsed time and two rating bars preset from extras. Close and
 * next send a vote (grid id, both ratings, solved flag, elapsed time) and finish with RESULT_OK.
 * Next also copies the incoming extras into the result, so the caller can open the following grid.
 * Share opens a text chooser and sends a stat without closing. A games client submits the score
 * once sign-in succeeds.
 */
package fr.torralio.android.crosswords;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import app.grid.Board;

import fr.torralio.android.common.HtmlUtils;
import fr.torralio.android.common.StringUtils;
import fr.torralio.android.crosswords.cache.GridDownloaderProvider;
import fr.torralio.android.crosswords.games2.GameClient;
import fr.torralio.android.crosswords.games2.GameClientFactory;

public class RateActivity extends Activity implements OnClickListener {
	private RatingBar evalBar;
	private RatingBar levelBar;
	private GameClient gamesHelper;
	private boolean completed;
	private String elapsed;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		gamesHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		// Sharing returns early, so no vote is sent and the dialog stays open.
		if (id==R.id.share){
			//share
			try {
				Intent origin=getIntent();
	    		Board grid=GridActivity.loadGridFromBundle(this, origin.getExtras());
				if (grid!=null)
				{
					String info=origin.getStringExtra("title") + " - " + grid.getGridFile().getGridSetName() + " - " + grid.getDescription().getName()+
							" "+getString(R.string.end_game_over_in)+" "+
							elapsed+
							" \uD83D\uDCAA @ "+getString(R.string.app_name)+" "+getString(R.string.shareURL);

					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, info);

					startActivity(Intent.createChooser(shareIntent, getString(R.string.end_game_share)));
				}
				// The share stat is sent even when the grid could not be loaded.
				GridDownloaderProvider.getGridDownloader(this).sendStats("game_shared");
	    	} catch (Exception e) {
				AppDialogs.showMessage(this, "", e);
	    	}
			return;
		}
		Intent intent=getIntent();

		// Missing gridID or elapsedTime extras are sent as -1.
		GridDownloaderProvider.getGridDownloader(this).sendVote(
				intent.getLongExtra("gridID", -1),
				evalBar.getRating(), levelBar.getRating(),
				completed,
				intent.getIntExtra("elapsedTime", -1));
		// Close returns an empty intent, while next carries all incoming extras, including the new
		// grid position.
		intent=new Intent();
		if (id==R.id.next){
			intent.putExtras(getIntent());
		}
    	setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(pSavedInstanceState);

		setContentView(R.layout.vote_dlg);

		// semi-transparent black background
		this.findViewById(android.R.id.content).setBackgroundColor(0x7f000000);

		FontUtils.applyFontRecursive(this, findViewById(R.id.v));

	    Intent intent=getIntent();
	    completed = intent.getBooleanExtra("solved", false);

		TextView tx=findViewById(R.id.title);
	    // The displayed time defaults to 0 when the extra is missing, unlike the -1 sent with the
	    // vote.
	    this.elapsed = StringUtils.formatDuration(intent.getIntExtra("elapsedTime", 0), getString(R.string.days_format));
		HtmlUtils.setHtmlText(tx, getString(R.string.end_game_title, elapsed));

		Button btn=findViewById(R.id.close);
		btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, new BitmapDrawable(getResources(), AppResources.loadIcon(this, 8)));
		btn.setOnClickListener(this);

		btn=findViewById(R.id.share);
		btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, new BitmapDrawable(getResources(), AppResources.loadIcon(this, 9)));
		btn.setOnClickListener(this);

		btn=findViewById(R.id.next);
		// Next gets a listener only when a new grid position is present; otherwise it is
		// invisible, so onClick never sees next without one.
		if (GridActivity.getNewGridPosition(intent.getExtras())>-1){
			btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, new BitmapDrawable(getResources(), AppResources.loadIcon(this, 10)));
			btn.setOnClickListener(this);
		}else
			btn.setVisibility(View.INVISIBLE);

		this.evalBar = findViewById(R.id.eval_bar);
		// Both bars default to 2 when the caller supplies no value.
		evalBar.setRating(intent.getIntExtra("defaultEval", 2));
		this.levelBar = findViewById(R.id.level_bar);
		levelBar.setRating(intent.getIntExtra("defaultLevel", 2));

		// create the gameclient helper
		gamesHelper = GameClientFactory.create(this, new GameClient.Listener() {
			@Override
			public void onSignedOut() {
			}

			@Override
			public void onSignInFinished(boolean succeeded, boolean userAction) {
				// The score is submitted only after a successful sign-in, whether or not the user
				// started it.
				if (succeeded){
					gamesHelper.submitScore();
				}
			}
		});
		gamesHelper.initialize(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		gamesHelper.onStart(this);
	}

	@Override
	public void onStop() {
		gamesHelper.onStop(this);
		super.onStop();
	}
}
