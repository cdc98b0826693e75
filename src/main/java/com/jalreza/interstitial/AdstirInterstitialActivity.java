/*
 * Shows an interstitial as a full-window activity over a half-transparent grey backdrop, building
 * its whole view tree in code inside onCreate. onCreate first reads the ad spots, sizes and an
 * optional location from the launching Intent. It then copies texts, colours and backgrounds from
 * the object returned by AdstirInterstitial.getStaticInterstitial() and fills any missing
 * background from the embedded images. If a full-screen spot is given, an AdstirMraidView fills
 * the screen with a close image over it; otherwise a centred dialog stacks optional text, a web
 * view ad and an icon ad in a scroll area above two buttons. Every way out calls finish() and then
 * the matching callback on that object's dialog listener, when both exist.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.common.Dip;
import com.jalreza.common.LocationParcelable;
import com.jalreza.icon.IconView;
import com.jalreza.webview.AdstirMraidView;

/**
 * When the static interstitial is null, no dialog text or button text is shown and no callback
 * fires, because every use of it is null-checked and the texts stay null.
 */
public class AdstirInterstitialActivity extends Activity {

	/**
	 * Alpha 128 of 255 makes the grey backdrop roughly half opaque, so the calling screen shows
	 * through around the dialog.
	 */
	private static final int ACTIVITY_BACK = Color.argb(128, 177, 177, 177);
	/**
	 * All size constants here are in dip and go through dipToPx where they are used.
	 */
	private static final int TEXTSIZE = 20;//dip
	private static final int TEXTBOTTOM = 5;//dip
	private static final int TEXTLEFT = 10;//dip
	private static final int WEBVIEWBOTTOM = 10;//dip
	private static final int ICONBOTTOM = 10;//dip
	/**
	 * Also the minimum dialog width; the dialog uses whichever of this and wvWidth is larger.
	 */
	private static final int ICONWIDTH = 320;//dip
	private static final int ICONHEIGHT = 78;//dip
	/**
	 * 10000 ms is 10 seconds: each spinner removes itself after this even if nothing stops it
	 * earlier.
	 */
	private static final int KURUKURUTIME = 10000;//ms
	
	/**
	 * Decoded with BitmapFactory, and its nine-patch chunk is used for the default dialog
	 * background, only when no dialog background was supplied.
	 */
	private static final byte[] imgBack2Byte = {
		-119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,40,0,0,0,60,8,6,0,0,0,20,-71,-8,-32,0,0,0,84,110,112,84,99,
		0,2,2,9,
		0,0,0,0,0,0,0,0,0,0,0,
		19,0,0,0,19,0,0,0,19,0,0,0,39,0,0,0,0,0,0,0,
		19,0,0,0,21,0,0,0,19,0,0,0,21,0,0,0,
		1,0,0,0,1,0,0,0,1,0,0,0,
		1,-102,0,0,0,0,0,0,
		1,0,0,0,1,0,0,0,1,0,0,0,
		1,-41,16,-56,-114,0,0,1,-68,73,68,65,84,
		104,-34,-19,-103,-67,106,2,81,16,70,-113,87,44,20,-126,88,-120,54,65,11,-125,101,82,
		-119,69,16,95,64,108,-84,-14,8,62,80,-54,-76,105,-46,-119,-67,72,42,109,
		4,43,-63,70,59,-79,16,73,80,72,-107,102,54,-84,-70,-2,45,-21,-18,16,
		-18,41,-35,-85,30,28,118,-100,-7,54,-122,127,74,64,25,40,0,57,32,13,
		36,-27,-38,22,88,3,11,96,6,76,-128,-87,-97,47,-119,93,121,62,11,-44,
		-128,10,-112,-71,-14,-67,43,96,0,-12,-127,101,-48,-126,119,64,3,-88,19,12,
		61,-96,3,124,5,33,-8,12,-76,-128,20,-63,-78,1,62,-128,-49,83,-121,-30,
		103,62,-28,5,104,2,9,-126,39,1,60,74,117,-58,126,4,-37,64,-107,-37,
		83,4,-18,-127,-31,53,-126,109,-32,-119,-16,-56,31,-109,-116,31,41,107,-107,-16,
		-55,123,-107,59,-18,113,67,52,-119,-114,-94,-76,-93,-71,-13,-126,-39,107,37,45,
		-94,-89,37,46,7,-126,-115,27,-76,18,63,-92,-60,101,71,48,27,96,19,14,
		-126,-70,56,-3,9,-42,-48,71,-51,45,88,81,40,88,113,4,75,62,-2,-8,
		-61,32,3,-108,-116,-116,76,90,41,27,-103,-25,-76,82,48,50,108,106,37,103,
		100,18,-42,74,-38,-72,-58,116,-115,36,13,-54,49,-78,-32,104,101,107,100,-5,
		-46,-54,-38,-56,106,-88,-107,-123,-111,-67,85,43,51,35,75,-75,86,38,70,54,
		-2,-107,66,-71,21,48,117,-38,-52,64,-95,-32,-64,61,110,-11,21,10,-10,-35,
		-126,75,-119,35,-76,-48,19,-89,-99,-99,-92,35,113,68,-44,108,-60,-27,96,-19,
		-4,1,-66,37,-114,-120,-110,119,92,81,-35,-2,94,60,-105,-107,-81,24,97,105,
		-69,-25,-110,-123,-79,-60,16,-7,-112,-27,70,-64,-37,37,-47,7,-110,-111,-124,41,
		57,2,94,-67,46,-100,74,-73,-122,33,-107,-69,-25,-11,-53,93,34,-24,-108,123,
		5,60,16,124,70,-72,-111,27,-94,123,-22,-48,-65,-120,-128,-35,-88,13,-47,-67,
		8,-27,49,-124,-59,98,-79,88,44,22,-117,-59,98,-79,68,-55,47,71,-94,82,
		-73,112,-86,54,-82,0,0,0,0,73,69,78,68,-82,66,96,-126};
	/**
	 * Applied only as top padding in the Rect passed to NinePatchDrawable.
	 */
	private static final int imgBack2Padding = 10; //dip
	
	/**
	 * Decoded only when at least one button lacks a background; the resulting nine-patch becomes
	 * the default button background.
	 */
	private static final byte[] imgBack3Byte = {
		-119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,12,0,0,0,12,8,6,0,0,0,86,117,92,-25,0,0,0,84,110,112,84,99,
		0,2,2,9,
		0,0,0,0,0,0,0,0,0,0,0,
		5,0,0,0,5,0,0,0,5,0,0,0,5,0,0,0,0,0,0,0,
		5,0,0,0,7,0,0,0,5,0,0,0,7,0,0,0,
		1,0,0,0,1,0,0,0,1,0,0,0,
		1,-1,50,50,50,0,0,0,
		1,0,0,0,1,0,0,0,1,0,0,0,
		1,-45,36,104,-46,0,0,0,-83,73,68,65,84,
		40,-49,-107,-110,-69,13,-62,80,12,69,-49,123,-75,119,-96,75,67,29,-40,-124,13,34,47,
		0,83,48,-127,-107,13,-40,36,73,77,-13,-26,120,-44,-105,38,65,-31,87,-28,
		72,46,-84,107,-53,95,88,33,-23,44,105,-108,-12,-104,109,-108,116,-26,19,73,
		59,73,-125,-2,51,72,-38,1,-92,57,97,0,14,-91,20,34,-126,105,-102,0,
		104,-37,22,119,-89,105,26,-128,49,-91,116,76,115,-55,107,41,-123,-82,-21,-88,
		-75,-66,85,55,51,-6,-66,95,-110,46,25,56,1,68,-60,87,48,64,-83,-107,
		-120,88,-36,83,6,-10,-64,-85,-115,95,-84,-76,125,102,35,25,-72,47,3,-2,
		99,-91,-35,51,112,3,112,119,-52,-20,43,-40,-52,112,-9,-59,-67,109,94,-21,
		-26,-61,-79,-11,53,-98,-33,-117,-73,127,-55,-109,33,49,0,0,0,0,73,69,78,68,-82,66,96,-126};
	/**
	 * Applied on all four sides of the default button background.
	 */
	private static final int imgBack3Padding = 5; //dip
	
	/**
	 * Decoded only in full-screen mode and shown in a 50 by 50 dip slot at the top right.
	 */
	private static final byte[] imgXByte = {
		-119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,100,0,0,0,100,8,6,0,0,0,112,-30,-107,84,0,0,0,
		4,115,66,73,84,8,8,8,8,124,8,100,-120,0,0,0,
		9,112,72,89,115,0,0,27,-81,0,0,27,-81,1,94,26,-111,28,0,0,0,
		25,116,69,88,116,83,111,102,116,119,97,114,101,0,119,119,119,46,105,110,107,115,99,97,112,101,46,111,114,103,
		-101,-18,60,26,0,0,2,17,73,68,65,84,
		120,-38,-19,-36,63,-118,26,113,28,-58,97,-1,-128,4,-85,5,43,11,17,43,
		65,-15,2,54,-63,-45,120,2,33,-67,22,-87,108,45,4,45,-84,60,-127,-67,
		55,-80,-75,85,-80,-16,16,-65,-20,-122,8,66,-36,101,-36,-7,6,-94,-5,20,
		-97,82,25,-26,97,24,124,29,-90,-112,82,42,-24,-1,-55,73,0,34,32,64,
		4,4,-120,-128,0,17,16,32,78,2,-112,44,7,86,40,-4,120,45,61,65,
		47,64,-128,0,-7,82,32,-51,102,51,-83,-41,-21,-121,104,50,-103,60,63,72,
		-73,-37,77,-25,-13,-7,33,-38,108,54,64,-128,0,1,2,4,8,16,32,64,
		-128,-4,107,-112,-35,110,-105,-106,-53,101,-40,9,62,30,-113,105,58,-99,2,-7,
		12,-56,27,70,-85,-43,74,-27,114,57,-51,102,-77,16,-116,-63,96,-16,-5,24,
		-122,-61,33,-112,123,64,46,24,-105,-49,-28,69,-71,-58,-72,-108,5,5,-56,107,
		-89,-45,41,-75,-37,-19,-65,118,-92,-49,-94,-36,-62,-72,52,30,-113,-127,100,-71,
		66,86,-85,85,-86,84,42,-71,81,62,-62,-24,-11,122,105,-65,-33,3,-55,122,
		15,-55,-117,-110,23,3,72,32,74,4,6,-112,32,-108,40,12,32,1,40,-111,
		24,64,114,-94,68,99,0,-55,-119,-46,-23,116,66,49,-128,-28,68,-119,-58,0,
		18,-116,-110,23,3,-56,-99,45,22,-117,84,42,-107,110,98,52,26,-115,-36,24,
		64,-126,-26,-112,-120,-19,11,72,32,70,36,10,-112,28,24,-59,98,49,28,5,
		72,-114,109,-22,-19,-60,71,12,-110,64,2,87,-37,-88,-107,24,72,-32,106,27,
		-119,2,36,104,40,-116,66,1,18,-72,-38,70,-96,0,9,94,109,-13,-94,0,
		-7,-13,-97,122,-28,106,-5,17,-54,124,62,7,-110,-27,10,25,-115,70,-95,-37,
		-44,45,-108,90,-83,-106,-74,-37,45,-112,-84,-9,-112,107,-108,-120,-95,-16,26,37,
		11,6,-112,119,80,34,48,-82,81,-22,-11,122,38,12,32,-17,116,56,28,66,
		-97,-41,-67,-25,-5,-128,120,-40,26,8,16,32,64,-128,0,1,2,4,-56,115,
		-128,84,-85,-43,-44,-17,-9,31,-94,-73,31,-91,94,62,-29,-27,51,64,-66,34,
		-56,-9,-41,126,62,65,-33,-68,-30,-49,43,-2,4,4,-120,-128,0,17,16,1,
		1,34,32,64,4,4,-120,-128,0,17,16,1,1,34,32,64,4,4,-120,-128,
		0,17,16,1,1,34,32,64,4,4,-120,-128,0,17,16,1,1,34,32,64,
		4,-28,-119,-6,5,-72,-114,69,-4,92,-15,92,-107,0,0,0,0,73,69,78,68,-82,66,96,-126};
	
	/**
	 * May be null; every use below is guarded, and it is both the source of the look settings and
	 * the receiver of the close callbacks.
	 */
	private AdstirInterstitial inter;
	
	/**
	 * Full-screen mode is chosen only when fullMedia is non-null and fullSpot is non-zero.
	 */
	private String fullMedia = null;
	private int fullSpot = 0;
	/**
	 * The web view ad is shown only when wvMedia is non-null and wvSpot is non-zero; wvWidth and
	 * wvHeight are in dip and size its container.
	 */
	private String wvMedia = null;
	private int wvSpot = 0;
	private int wvWidth = 0;
	private int wvHeight = 0;
	/**
	 * The icon ad is shown only when iconMedia is non-null and iconSpot is non-zero.
	 */
	private String iconMedia = null;
	private int iconSpot = 0;
	/**
	 * Passed to each ad view that is created, but only when non-null.
	 */
	private Location location;
	
	/**
	 * Null leaves out the text row above the scroll area.
	 */
	private String dialogText = null;
	private int dialogTextColor   = Color.WHITE;
	
	/**
	 * Left null until onCreate, which replaces a null with the decoded default before the layout
	 * uses it.
	 */
	private Drawable dialogBackground = null;
	
	/**
	 * A null text leaves the left half of the button row empty; the same holds for the positive
	 * button on the right.
	 */
	private String negativeButtonText = null;
	private int negativeButtonTextColor   = Color.WHITE;
	private Drawable negativeButtonBackground = null;
	
	private String positiveButtonText = null;
	private int positiveButtonTextColor   = Color.WHITE;
	private Drawable positiveButtonBackground = null;
	
	/**
	 * DpをPixcelに変換して返す
	 * 
	 * @param dip
	 * 	ピクセルにする数値
	 * @return
	 * 	dipからpixcelに変換した数値
	 */
	private int dipToPx(int dip) {
		// Delegates to Dip.dipToPx with this activity as the Context; every layout size and
		// padding in onCreate passes through here.
		return Dip.dipToPx(this, dip);
    }
	
	/**
	 * PixcelをDpに変換して返す
	 * 
	 * @param px
	 * 	dipにする数値
	 * @return
	 * 	pixcelからdpに変換した数値
	 */
	@SuppressWarnings("unused")
	private int pxToDip(int px) {
        return Dip.pxToDip(this, px);
    }
	
	/**
	 * コールされた際にIntentを取ってくる
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AdstirInterstitialActivity activity = this;
		
		// Missing int extras read as 0, which switches the matching ad off; for example fullMedia
		// present but no fullSpot gives fullSpot 0, so the normal dialog is built instead of the
		// full-screen view.
		Intent intent = this.getIntent();
		if(intent != null) {
			fullMedia = intent.getStringExtra("fullMedia");
			fullSpot = intent.getIntExtra("fullSpot", 0);
			wvHeight = intent.getIntExtra("wvHeight", 0);
			wvWidth = intent.getIntExtra("wvWidth", 0);
			wvMedia = intent.getStringExtra("wvMedia");
			wvSpot = intent.getIntExtra("wvSpot", 0);
			iconMedia = intent.getStringExtra("iconMedia");
			iconSpot = intent.getIntExtra("iconSpot", 0);
			// Only the Location wrapped in the parcelable is kept; without the extra, location
			// stays null and no ad view gets one.
			LocationParcelable p = intent.getParcelableExtra("location");
			if(p != null) location = p.location;
		}
		
		// Texts and backgrounds are copied only when non-null, so a null keeps the field default
		// and lets the default backgrounds below apply.
		inter = AdstirInterstitial.getStaticInterstitial();
		if(inter != null) {
			if (inter.getDialogText() != null) dialogText = inter.getDialogText();
			// Colours are ints and are copied without checks, replacing the white defaults.
			dialogTextColor = inter.getDialogTextColor();
			
			if (inter.getDialogBackground() != null) dialogBackground = inter.getDialogBackground();
			
			if (inter.getNegativeButtonText() != null) negativeButtonText = inter.getNegativeButtonText();
			negativeButtonTextColor = inter.getNegativeButtonTextColor();
			if (inter.getNegativeButtonBackground() != null) negativeButtonBackground = inter.getNegativeButtonBackground();
			
			if (inter.getPositiveButtonText() != null) positiveButtonText = inter.getPositiveButtonText();
			positiveButtonTextColor = inter.getPositiveButtonTextColor();
			if (inter.getPositiveButtonBackground() != null) positiveButtonBackground = inter.getPositiveButtonBackground();
		}
		
		// フルスクリーン＆タイトルなし
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires requestWindowFeature before setContentView, so this has to stay above
		// the layout code.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//デフォルト背景
		Bitmap backgroundImage2;
		NinePatchDrawable drawable;
		// A supplied dialog background skips decoding the embedded image entirely.
		if(dialogBackground == null) {
			backgroundImage2 = BitmapFactory.decodeByteArray(imgBack2Byte, 0, imgBack2Byte.length);
			// The Rect is the drawable's padding: only the top gets imgBack2Padding, left, right
			// and bottom stay 0.
			drawable = new NinePatchDrawable(getResources(), backgroundImage2, backgroundImage2.getNinePatchChunk(), new Rect(0, dipToPx(imgBack2Padding), 0, 0), null);
			if (dialogBackground == null) dialogBackground = drawable;
		}
		
		//デフォルトボタン
		Bitmap backgroundImage3;
		// One decode and one drawable instance serve whichever buttons lack a background, so with
		// neither set both buttons share the same drawable.
		if (negativeButtonBackground == null || positiveButtonBackground == null) {
			backgroundImage3 = BitmapFactory.decodeByteArray(imgBack3Byte, 0, imgBack3Byte.length);
			drawable = new NinePatchDrawable(getResources(), backgroundImage3, backgroundImage3.getNinePatchChunk(), new Rect(dipToPx(imgBack3Padding),dipToPx(imgBack3Padding),dipToPx(imgBack3Padding),dipToPx(imgBack3Padding)), null);
			
			if (negativeButtonBackground == null) negativeButtonBackground = drawable;
			if (positiveButtonBackground == null) positiveButtonBackground = drawable;
		}
		
		/**
		 * ********************************************************************************
		 * GUI作成部分
		 * ********************************************************************************
		 */
		setContentView(new FrameLayout(this) {
			
			/**
			 * CTOR
			 */
			{
				// The anonymous initializer builds the whole tree during construction, so every
				// field it reads must already be set, which the steps above do.
				this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				this.setBackgroundColor(ACTIVITY_BACK);
				//背景タップでキャンセルとして閉じる
				this.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						if(inter != null && inter.getDialoglistener() != null) {
							inter.getDialoglistener().onCancel();
						}					
					}
				});
				
				//全スクリーン表示のmraidがある場合
				if(fullMedia != null && fullSpot != 0) {
					//×ボタン作成
					this.addView(new FrameLayout(activity) {
						{
							// Fills the whole activity, so in this mode the grey backdrop is never
							// visible.
							this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) {
								{
									this.gravity = Gravity.CENTER;
								}
							});
							// Opaque dark grey, unlike the half-transparent backdrop.
							this.setBackgroundColor(Color.rgb(76, 76, 76));
							// Consumes taps so the backdrop's cancel listener cannot fire in
							// full-screen mode; leaving goes through the close image, back, or the
							// ad's dismiss.
							this.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {}
								
							});
							
							Bitmap xImage = BitmapFactory.decodeByteArray(imgXByte, 0, imgXByte.length);
							
							final ImageView close = new ImageView(activity);
							// Pinned to the top right corner at 50 by 50 dip.
							close.setLayoutParams(new FrameLayout.LayoutParams(dipToPx(50), dipToPx(50), Gravity.RIGHT | Gravity.TOP));
							close.setImageBitmap(xImage);//Bitmap設定
							close.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
									if(inter != null && inter.getDialoglistener() != null) {
										inter.getDialoglistener().onCancel();
									}
								}
							});
							this.addView(close);
							
							final AdstirMraidView wv = new AdstirMraidView(activity, fullMedia, fullSpot, AdstirMraidView.AdSize.SizeFullScreen, 0);
							if(location != null) wv.setLocation(location);
							wv.setListener(new AdstirMraidView.Listener() {
								
								@Override
								public void onPresentAdScreen(AdstirMraidView adView) {}
								
								@Override
								public void onLeaveApplication(AdstirMraidView adView) {}
								
								@Override
								public void onDismissAdScreen(AdstirMraidView adView) {
									// The ad closing itself is reported as a cancel, the same as
									// the close image and back key.
									finish();
									if(inter != null && inter.getDialoglistener() != null) {
										inter.getDialoglistener().onCancel();
									}
								}
								
								@Override
								public void init(final AdstirMraidView adView) {
									// Once the ad view calls init, the close image is set to GONE,
									// so from then on closing depends on the ad's dismiss or the
									// back key.
									close.setVisibility(FrameLayout.GONE);
								}
							});
							// Inserting at index 0 puts the ad view below the close image in
							// drawing order, so the image stays on top and tappable until init
							// hides it.
							this.addView(wv, 0);
							
						}
					});
				}
				//表示するmraidがない時は通常表示
				else {
					this.addView(new LinearLayout(activity) {
						{
							// Width is the larger of ICONWIDTH and wvWidth in dip: wvWidth 300
							// gives 320 dip, wvWidth 400 gives 400 dip.
							this.setLayoutParams(new FrameLayout.LayoutParams(dipToPx(ICONWIDTH > wvWidth ? ICONWIDTH : wvWidth), LayoutParams.WRAP_CONTENT) {
								{
									this.gravity = Gravity.CENTER;
								}
							});
							this.setOrientation(VERTICAL);
							this.setBackgroundDrawable(dialogBackground);
							// Consumes taps inside the dialog so only taps outside it cancel.
							this.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {}
								
							});
							
							// ダイアログテキストがセットされている場合
							if(dialogText != null) {
								this.addView(new TextView(activity) {
									{
										this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) {
											{
												// Only left and bottom margins are set, indenting
												// the text and spacing it from the scroll area.
												this.setMargins(dipToPx(TEXTLEFT), 0, 0, dipToPx(TEXTBOTTOM));
											}
										});
										this.setText(dialogText);
										this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXTSIZE);
										this.setTextColor(dialogTextColor);
									}
								});
							}
							
							this.addView(new ScrollView(activity) {
								{
									this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) {
										{
											// Weight 1 lets the scroll area grow or shrink to fit
											// between the text row and the button row, keeping the
											// buttons in the panel when content is tall.
											weight = 1;
										}
									});
									this.addView(new LinearLayout(activity) {
										{
											this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
											this.setOrientation(LinearLayout.VERTICAL);
											// WebView広告がセットされている場合
											if(wvMedia != null && wvSpot != 0) {
												this.addView(new FrameLayout(activity) {
													{
														// The container is exactly wvWidth by wvHeight dip,
														// centred horizontally, with a bottom gap before any
														// icon ad.
														this.setLayoutParams(new LinearLayout.LayoutParams(dipToPx(wvWidth), dipToPx(wvHeight)) {
															{
																this.gravity = Gravity.CENTER;
																this.setMargins(0, 0, 0, dipToPx(WEBVIEWBOTTOM));
															}
														});
														
														//くるくるコントローラー
														final KurukuruTimerView kurukuru  = new KurukuruTimerView(activity,KURUKURUTIME) {
															{
																this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
																	{
																		this.gravity = Gravity.CENTER;
																	}
																});
															}
														};
														
														// The spinner is added first so the ad view added
														// next draws over it; nothing stops this spinner
														// early, so it stays until KURUKURUTIME passes.
														this.addView(kurukuru);
														
														// WebView作成
														final AdstirMraidView wv = new AdstirMraidView(activity, wvMedia, wvSpot, new AdstirMraidView.AdSize(wvWidth, wvHeight), 0);
														if(location != null) wv.setLocation(location);
														// Fills the fixed-size container, so the ad takes
														// the size given in the Intent.
														wv.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
														this.addView(wv);
													}
												});
											}
											
											// アイコン画像詳細がセットされている場合
											if(iconMedia != null && iconSpot != 0) {
												this.addView(new FrameLayout(activity) {
													{
														// Fixed 320 by 78 dip slot, centred, with a bottom
														// gap.
														this.setLayoutParams(new LinearLayout.LayoutParams(dipToPx(ICONWIDTH), dipToPx(ICONHEIGHT)) {
															{
																this.gravity = Gravity.CENTER;
																this.setMargins(0, 0, 0, dipToPx(ICONBOTTOM));
															}
														});
														
														//くるくるコントローラー
														final KurukuruTimerView kurukuru  = new KurukuruTimerView(activity,KURUKURUTIME) {
															{
																this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
																	{
																		this.gravity = Gravity.CENTER;
																	}
																});
															}
														};
														
														this.addView(kurukuru);

														// アイコン画像作成
														final IconView icon = new IconView(activity, iconMedia, iconSpot, 4);
														if(location != null) icon.setLocation(location);
														icon.setInterval(0);
														icon.setCenter(true);
														icon.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
														// Received, failed and error all stop the spinner at
														// once instead of waiting out the 10 second timeout.
														icon.setListener(new AdListener() {

															@Override
															public void onReceived(BaseAdView adView) {
																kurukuru.stop();
															}

															@Override
															public void onFailed(BaseAdView adView) {
																kurukuru.stop();
															}

															@Override
															public void onError(BaseAdView adView,AdErrorCode error) {
																kurukuru.stop();
															}
														});
														// Added after the spinner, so the icon draws over
														// it.
														this.addView(icon);
													}
												});
											}
										}
									});
								}
							});
							
							this.addView(new LinearLayout(activity) {
								{
									this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
									this.setOrientation(HORIZONTAL);
									this.addView(new FrameLayout(activity) {
										
										{
											// Width 0 with weight 1 on both halves splits the row
											// equally, even when one half has no button text.
											this.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
											if(negativeButtonText != null) {
												this.addView(new TextView(activity) {
													{
														// The third FrameLayout.LayoutParams argument is a
														// gravity; 1 is Gravity.CENTER_HORIZONTAL, centring
														// the button in its half.
														this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1));
														this.setText(negativeButtonText);
														this.setTextColor(negativeButtonTextColor);
														this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXTSIZE);
														this.setBackgroundDrawable(negativeButtonBackground);
														this.setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(View arg0) {
																// finish() only schedules the close, so the listener
																// callback still runs while this activity is alive.
																finish();
																if(inter != null && inter.getDialoglistener() != null) {
																	inter.getDialoglistener().onNegativeButtonClick();
																}
															}
														});
													}
												});
											}
										}
									});
									
									this.addView(new FrameLayout(activity) {
										
										{
											this.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
											if(positiveButtonText != null) {
												this.addView(new TextView(activity) {
													{
														this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1));
														this.setText(positiveButtonText);
														this.setTextColor(positiveButtonTextColor);
														this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXTSIZE);
														this.setBackgroundDrawable(positiveButtonBackground);
														this.setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(View arg0) {
																finish();
																if(inter != null && inter.getDialoglistener() != null) {
																	// Mirrors the negative button but reports a positive
																	// click.
																	inter.getDialoglistener().onPositiveButtonClick();
																}
															}
														});
													}
												});
											}
										}
									});
								}
							});


						}
					});
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back closes and reports a cancel, the same as a backdrop tap.
		finish();
		if(inter != null && inter.getDialoglistener() != null) {
			inter.getDialoglistener().onCancel();
		}
	}

	/**
	 * Shows a default ProgressBar and removes it either after a set time or when stop is called,
	 * whichever happens first.
	 */
	static class KurukuruTimerView extends FrameLayout {

		/**
		 * Empties and hides the view; running it twice, after stop and again at the timeout, only
		 * repeats the same end state.
		 */
		private Runnable kurukuruDelete = new Runnable() {
			@Override
			public void run() {
				KurukuruTimerView.this.removeAllViews();
				KurukuruTimerView.this.setVisibility(View.GONE);
			}
			
		};
		
		public KurukuruTimerView(Context context, int stopTime) {
			super(context);
			this.addView(new ProgressBar(context, null, android.R.attr.progressBarStyle));
			// Schedules the removal stopTime ms ahead, so the spinner goes away even if stop is
			// never called.
			this.postDelayed(kurukuruDelete, stopTime);
		}
		
		public void stop() {
			// View.post queues the removal on the UI thread, so stop can be called from any thread
			// and takes effect after the current work returns.
			this.post(kurukuruDelete);
		}
	}
}
