package tv.tok;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.ads.AdItem;
import tv.tok.ads.AdListenerRegistry;
import tv.tok.ads.AdType;
import tv.tok.ads.AdType.BannerAd;
import tv.tok.ads.AdType.VideoAd;
import tv.tok.analytics.Analytics;
import tv.tok.chat.ChatManager;
import tv.tok.conference.ConferenceManager;
import tv.tok.friends.FriendCheck;
import tv.tok.util.BitmapLoader;
import tv.tok.bot.BotManager;
import tv.tok.net.ImageLoader;
import tv.tok.onboarding.HighlightView;
import tv.tok.onboarding.OnboardingManager;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.UserSession;
import tv.tok.sound.SoundPlayer;
import tv.tok.sound.SoundRegistry.Sound;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.vfc.VFCActivity;
import tv.tok.ui.web.WebActivity;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.AdFeedback;
import tv.tok.util.ColorResolver;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;
import tv.tok.view.Carousel;
import tv.tok.view.ImageView;
import tv.tok.view.PictureView;
import tv.tok.view.RecentListBar;
import tv.tok.view.ScrollView;
import tv.tok.view.VideoAdView;
import tv.tok.view.anim.AnimationSet;
import tv.tok.view.anim.BadgeHideAnimation;
import tv.tok.view.anim.BadgeShowAnimation;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.view.anim.TranslateAnimation;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.XmppConnection;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

/**
 * The overlay component that TokTV is plugged to SDK-bearing apps.
 *
 * This class is the one that gets plugged into the application
 * window and serves as the root component for the SDK.
 *
 * @see TokTv
 *
 */
@SuppressLint("ViewConstructor")
class TokTvOverlay extends FrameLayout
{
	/**
	 * Tag for this class's log entries, prefixed with the package name.
	 */
	private static final String TAG = AppConfig.packageName + ".TokTvOverlay";

	/**
	 * Posts to the main looper whether or not this view is attached. The progress helpers use it
	 * from other threads, and the unread-reset timer uses it too.
	 */
	protected static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * Shared by every overlay instance, so the picture cooldown carries across host activities. It
	 * holds the elapsedRealtime deadline before which no new picture may pop, not the time of the
	 * last popup.
	 */
	private static long lastPopupTime = 0;

	private final LoginStateManager.LoginStateListener sessionListener = new SessionChangeListener();

	/**
	 * Host activity. It is used as the Context for resources, styles, intents and dialogs
	 * throughout.
	 */
	Activity activity;
	private int buttonStyleRes;
	private int overlayStyleRes;
	boolean landscape;
	boolean largeScreen;
	private LoginStateManager session;
	private AdListenerRegistry.AdListener adListener;
	private ProgressDialog progressDialog;
	// STATE
	boolean attached;
	/**
	 * Set only by onHostPaused while detached. While true, shouldShowButton hides the button
	 * whatever else is going on. onStart clears it.
	 */
	private boolean suspended;
	/**
	 * Animation lock flag. Read and written only while holding the pendingAnimations monitor.
	 */
	boolean animating;
	/**
	 * Work queued behind the running animation, in FIFO order. The list doubles as the lock object
	 * for the animating flag.
	 */
	final List<Runnable> pendingAnimations = new ArrayList<Runnable>();
	private boolean forcedVisible;
	/**
	 * True from showPanel/closePanel until the animation ends. This keeps the button visible
	 * through the transition, before panelOpen reaches its final value.
	 */
	private boolean togglingPanel;
	boolean panelOpen;
	boolean userPictureShowing;
	boolean overpanelShowing;
	private boolean inCall;
	/**
	 * Only one over-panel item (banner, video ad or group photo preview) is shown at a time. Their
	 * finish tasks clear this flag, and busy requests retry every second.
	 */
	boolean adBusy;
	// DOM
	private float buttonMargin;
	private ScrollView scroller;
	private RelativeLayout scrollable;
	View buttonPlaceholder;
	RelativeLayout button;
	HighlightView buttonHighlighter;
	private View background;
	FrameLayout panel;
	RelativeLayout overpanelArea;
	private Carousel carousel;
	private RecentListBar recentList;
	private View callControls;
	/**
	 * All FrameRects are in overlay coordinates, in pixels. boundsRect is replaced by the layout
	 * listener on every size change.
	 */
	FrameRect boundsRect;
	FrameRect buttonRect;
	FrameRect panelRect;
	FrameRect overpanelRect;
	private ImageView muteMicButton;
	private ImageView videoButton;
	/**
	 * When non-null, a button tap runs this instead of toggling the panel. Ad display tasks set
	 * it, and AdBannerRemover clears it.
	 */
	Runnable pendingClickAction;
	// unread messages & ads management
	private boolean forceButtonVisibility;
	/**
	 * Seconds the button stays visible after new unread messages arrive. Zero or less disables
	 * this temporary window.
	 */
	private int unreadTimeoutSec;
	/**
	 * True during the unread timeout window started by a rising unread count.
	 */
	private boolean recentlyUnread;
	private Runnable unreadResetTask;
	/**
	 * Ad items waiting to be shown. Guarded by synchronizing on the list itself.
	 */
	private final List<AdItem> adQueue = new ArrayList<AdItem>();
	VideoAdView videoAdView;
	// cached status
	private boolean connected;
	private UserSession.UserListener userListener = new UserChangeListener();
	private int unreadCount = 0;
	private ChatUnreadHandler chatListener = new ChatUnreadHandler();
	private XmppStateHandler xmppListener = new XmppStateHandler();
	private ConferenceManager.ConferenceListener conferenceListener = new ConferenceEventListener();
	private BitmapLoader.GroupPhotoListener groupPhotoListener = new GroupPhotoCallback();
	private UserManager.FriendStatusListener friendStatusListener = new UserManager.FriendStatusListener() {
		@Override
		public void onUserUpdated(User user, boolean friendStatusChanged) {
			if (friendStatusChanged && User.FriendStatus.BOTH.equals(user.getFriendStatus()))
				showUserPicture(user);
		}
	};

	/**
	 * Creates a new TokTV overlay component.
	 *
	 * @param activity The activity the overlay will be attached to
	 * @param buttonStyle The style resource to apply to the main 'handle' button
	 * @param overlayStyle The style resource to apply to the main overlay container
	 */
	public TokTvOverlay(Activity activity, int buttonStyle, int overlayStyle)
	{
		super(activity);
		this.activity = activity;
		this.buttonStyleRes = buttonStyle;
		this.overlayStyleRes = overlayStyle;
		// Padding, button layout and styling below all read these fields, so they must be assigned
		// first.
		session = LoginStateManager.getInstance();
		adListener = new AdReceiver();

		// store some boolean flags for device classification
		Resources res = getResources();
		final Configuration config = res.getConfiguration();
		landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The masked size values are ordered, so both LARGE and XLARGE screens count as large.
		largeScreen = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		// read button unread messages visibility configuration
		forceButtonVisibility = res.getBoolean(R.bool.toktv_force_button_visibility_when_unread_messages);
		unreadTimeoutSec = res.getInteger(R.integer.toktv_button_visibility_when_unread_messages_timeout);
		recentlyUnread = false;

		// inflate layout and apply global padding
		LayoutInflater inflater = LayoutInflater.from(this.activity);
		inflater.inflate(R.layout.toktv_overlay, this, true);
		// Reads overlayStyleRes, which was assigned above.
		applyOverlayPadding();

		// style & position 'handle' view
		buttonPlaceholder = findViewById(R.id.toktv_button_closed_placeholder);
		// The placeholder keeps the button's closed position. computeButtonRect reads its position
		// and padding.
		applyButtonLayout(buttonPlaceholder);
		// add button and set it to the closed state
		button = findViewById(R.id.toktv_button);
		styleButton(button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// While an ad is on screen, a tap acts on the ad instead of the panel.
				if (pendingClickAction != null)
				{
					post(pendingClickAction);
				}
				else
				{
					// The tap value is 1 when a friend's picture covered the handle, else 0. Group
					// photo taps use 2, and ad taps use 3.
					TokTvAnalyticsHelper.trackEvent(activity, "User", "Social Button", "Tap", userPictureShowing ? 1L : 0L);
					togglePanel();
				}
			}
		});
		// updateVisibility decides later whether the button shows.
		button.setVisibility(View.INVISIBLE);
		buttonMargin = res.getDimension(R.dimen.toktv_button_def_margin);
		buttonHighlighter = button.findViewById(R.id.toktv_button_highlighter);

		// add background view
		background = findViewById(R.id.toktv_background);
		background.setVisibility(View.INVISIBLE);
		// add panel frame & initialize main panel component
		panel = findViewById(R.id.toktv_panel);
		panel.setVisibility(INVISIBLE);
		// Inflates into the panel frame, so panel must be looked up first.
		initPanel();
		// over-panel area
		overpanelArea = findViewById(R.id.toktv_overpanel_area);
		overpanelArea.setVisibility(VISIBLE);
		// initial bounds area
		boundsRect = new FrameRect(0, 0, 0, 0);
		// get the scrollable frame and scroller
		scrollable = findViewById(R.id.toktv_scrollable);
		// A tap on the area outside the open panel closes it. It is ignored mid-animation so a
		// close can't queue behind an opening.
		scrollable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (panelOpen && !animating) closePanel();
			}
		});
		// Non-clickable while closed, so the area does not take taps. openPanelAnimated turns this
		// on, and closePanelAnimated turns it off.
		scrollable.setClickable(false);
		scroller = findViewById(R.id.toktv_scroller);
		// add layout listener to fix layout when orientation changes
		scroller.addOnLayoutChangeListener(new OverlayLayoutChangeListener(this, res));
		scroller.setTouchTraversable(true);

		// hide the entire frame initially & add to activity
		setVisibility(View.INVISIBLE);
		// Added over the host's whole content area.
		activity.addContentView(this, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Initializes the panel component and installs it in the main container.
	 */
	final void initPanel()
	{
		// inflate the panel component into the panel frame
		LayoutInflater inflater = activity.getLayoutInflater();
		inflater.inflate(R.layout.toktv_overlay_panel, panel, true);
		// find the sound chooser component and set up listener
		carousel = panel.findViewById(R.id.toktv_carousel);
		carousel.setListener(new Carousel.Listener()
		{
			@Override
			public void onSoundSelected(Sound sound)
			{
				trackSoundView(sound);
			}

			@Override
			public void onSoundPlayed(Sound sound)
			{
				playSound(sound);
			}

			@Override
			public void onGroupTap()
			{
				requestMicPermission();
			}

			@Override
			public void onTouchIntercepted() { }
		});
		// add recent list handler
		recentList = panel.findViewById(R.id.toktv_recentlistbar);
		recentList.setListener(new RecentListHandler());

		// get call controls container & set initial visibility
		callControls = panel.findViewById(R.id.toktv_call_controls);
		// Follows inCall so a rebuild during a call keeps the controls shown.
		callControls.setVisibility(inCall ? View.VISIBLE : View.GONE);
		// add handler for close-call button
		View closeCallButton = callControls.findViewById(R.id.toktv_closecall);
		closeCallButton.setOnClickListener(new CloseCallListener(this));
		// add handler for mute-mic button
		muteMicButton = callControls.findViewById(R.id.toktv_mutemic);
		muteMicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// toggle mic mute
				if(ConferenceManager.isMicMuted()) {
					ConferenceManager.setMicMuted(false);
					muteMicButton.setBackgroundResource(R.drawable.toktv_action_mic_bg);
					muteMicButton.setTokTvColorFilter(ColorResolver.resolveColor(activity, R.color.toktv_action_mic_fg));
					muteMicButton.setImageResource(R.drawable.toktv_action_mic);
				} else {
					ConferenceManager.setMicMuted(true);
					muteMicButton.setBackgroundResource(R.drawable.toktv_action_mic_muted_bg);
					muteMicButton.setTokTvColorFilter(ColorResolver.resolveColor(activity, R.color.toktv_action_mic_muted_fg));
					muteMicButton.setImageResource(R.drawable.toktv_action_mic_muted);
				}
			}
		});
		videoButton = callControls.findViewById(R.id.toktv_video);
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					// The pattern means no initial delay, then one second of vibration. The repeat
					// index -1 plays it once.
					long[] pattern = {0, 1000};
					vibrator.vibrate(pattern, -1);
				}
				ConferenceManager.showVideo(activity, ConferenceManager.isVideoOn());
			}
		});
	}

	/**
	 * Merges overlay margin settings into a single scalar value.
	 *
	 * @return The 'true' overlay margin value, as a scalar
	 */
	private int computeTrueMargin()
	{
		// get overlay margins from TokTV_Overlay container style
		int margin = Math.round(ColorResolver.getDimension(
			activity, R.style.TokTv_Overlay, R.attr.toktvOverlayMargin, 0.0F));
		if (overlayStyleRes != 0)
		{
			// check if the overlay custom style provides an explicit margin
			if (ColorResolver.hasAttribute(activity, overlayStyleRes, R.attr.toktvOverlayMargin))
				margin = Math.round(ColorResolver.getDimension(
					activity, overlayStyleRes, R.attr.toktvOverlayMargin, (float) margin));
		}
		return margin;
	}

	/**
	 * Checks whether the button should be visible or hidden.
	 *
	 * @return True if the button should be displayed, false otherwise
	 */
	private boolean shouldShowButton()
	{
		// get button visibility configuration
		boolean buttonVisibility = TokTv.getButtonVisibility();
		// Suspended always hides the button. In player mode nothing shows it unless the visibility
		// flag is set, including a conference. Otherwise it shows for the flag, a panel
		// transition, an open panel, the over-panel, unread messages while not connected (forced
		// or within the timeout window), a conference, or forced visibility.
		return !suspended && (!TokTv.getPlayerMode() || buttonVisibility)
			&& (buttonVisibility || togglingPanel || panelOpen || overpanelShowing
			|| (!connected && unreadCount > 0 && (forceButtonVisibility || recentlyUnread)) || ConferenceManager.isInConference() || forcedVisible);
	}

	/**
	 * Posts only on an actual change. The visibility update runs on a later UI pass, not before
	 * this returns.
	 */
	void setForcedVisible(boolean value)
	{
		if (forcedVisible != value)
		{
			forcedVisible = value;
			post(new Runnable() {
				@Override
				public void run() {
					updateVisibility();
				}
			});
		}
	}

	/**
	 * Stylizes the button using the current overlay theme.
	 *
	 * @param button The button to style
	 */
	private void styleButton(View button)
	{
		// get button color scheme with default values from base style
		int bgColor = ColorResolver.getColor(activity, R.style.TokTv_Button, R.attr.toktvButtonBackground, Color.WHITE) | 0xff000000;
		Integer tint = null;
		// tint stays null unless a style defines it. In that case the untinted style_1 icon is
		// used.
		if (ColorResolver.hasAttribute(activity, R.style.TokTv_Button, R.attr.toktvButtonTint))
			// tint available, override icon
			tint = ColorResolver.getColor(activity, R.style.TokTv_Button, R.attr.toktvButtonTint, Color.WHITE) | 0xff000000;
		if (buttonStyleRes != 0)
		{
			// check if the overlay custom style contains any button color related property
			if (ColorResolver.hasAttribute(activity, buttonStyleRes, R.attr.toktvButtonBackground))
				// override background color
				bgColor = ColorResolver.getColor(activity, buttonStyleRes, R.attr.toktvButtonBackground, Color.WHITE) | 0xff000000;
			if (ColorResolver.hasAttribute(activity, buttonStyleRes, R.attr.toktvButtonTint))
				// this style specifies a custom handle color, override default
				tint = ColorResolver.getColor(activity, buttonStyleRes, R.attr.toktvButtonTint, Color.WHITE) | 0xff000000;
		}

		// if the color specified for the handle is too light, darken border
		GradientDrawable bg = (GradientDrawable) ColorResolver.getDrawable(activity, R.drawable.toktv_button_bg);
		GradientDrawable bc = (GradientDrawable) ColorResolver.getDrawable(activity, R.drawable.toktv_button_border);
		bg.setColor(bgColor);
		int red = (bgColor >> 16) & 0xff;
		int green = (bgColor >> 8) & 0xff;
		int blue = bgColor & 0xff;
		// Example: mid gray 0x808080 gives 128/255 ≈ 0.502 per channel and lum ≈ 0.502, so it gets
		// the dark border. Pure blue gives lum 0.072 and a light border. Green weighs most.
		float lum = 0.213F * ((float) red / 255.0F) + 0.715F * ((float) green / 255.0F) + 0.072F * ((float) blue / 255.0F);
		// 0x33 alpha is 51/255, about 20% opacity.
		bc.setColor(lum < 0.5F ? 0x33ffffff : 0x33000000);
		((android.widget.ImageView) button.findViewById(R.id.toktv_button_border)).setImageDrawable(bc);
		((android.widget.ImageView) button.findViewById(R.id.toktv_button_background)).setImageDrawable(bg);
		android.widget.ImageView icon = button.findViewById(R.id.toktv_button_icon);
		if (tint != null)
		{
			// apply tint, switch to alternate icon
			icon.setImageResource(R.drawable.toktv_button_style_2);
			// MULTIPLY scales the icon's pixels by the tint, so white parts take the tint color.
			icon.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
		}
		else
		{
			icon.setImageResource(R.drawable.toktv_button_style_1);
		}
	}

	/**
	 * Applies the stored positioning settings to the button placeholder.
	 * The placeholder is used to nail down the button's expected position
	 * while the panel is closed.
	 *
	 * @param placeholder The placeholder view to align the button to
	 */
	void applyButtonLayout(View placeholder)
	{
		// get overlay position from TokTV_Button style
		int pos = ColorResolver.getInteger(activity, R.style.TokTv_Button, R.attr.toktvButtonPosition, 0x0302);
		int margin = Math.round(ColorResolver.getDimension(activity, R.style.TokTv_Button, R.attr.toktvButtonMargin, 0.0F));
		if (buttonStyleRes != 0)
		{
			// check if the overlay custom style provides position settings
			if (ColorResolver.hasAttribute(activity, buttonStyleRes, R.attr.toktvButtonPosition))
				pos = ColorResolver.getInteger(activity, buttonStyleRes, R.attr.toktvButtonPosition, 0x0302);
			// check if the overlay custom style specifies margin
			if (ColorResolver.hasAttribute(activity, buttonStyleRes, R.attr.toktvButtonMargin))
				margin = Math.round(ColorResolver.getDimension(activity, buttonStyleRes, R.attr.toktvButtonMargin, (float) margin));
		}

		// Each side falls back to the single margin. A side set in the base style beats it, a side
		// set in the custom style beats that, and forced margins win last.
		int marginLeft = Math.round(ColorResolver.getDimension(activity, R.style.TokTv_Button, R.attr.toktvButtonMarginLeft,
			(float) margin));
		int marginTop = Math.round(ColorResolver.getDimension(activity, R.style.TokTv_Button, R.attr.toktvButtonMarginTop,
			(float) margin));
		int marginRight = Math.round(ColorResolver.getDimension(activity, R.style.TokTv_Button, R.attr.toktvButtonMarginRight,
			(float) margin));
		int marginBottom = Math.round(ColorResolver.getDimension(activity, R.style.TokTv_Button, R.attr.toktvButtonMarginBottom,
			(float) margin));
		if (buttonStyleRes != 0)
		{
			if (ColorResolver.hasAttribute(activity, buttonStyleRes, R.attr.toktvButtonMarginLeft))
				marginLeft = Math.round(ColorResolver.getDimension(activity, buttonStyleRes, R.attr.toktvButtonMarginLeft,
					(float) marginLeft));
			if (ColorResolver.hasAttribute(activity, buttonStyleRes, R.attr.toktvButtonMarginTop))
				marginTop = Math.round(ColorResolver.getDimension(activity, buttonStyleRes, R.attr.toktvButtonMarginTop,
					(float) marginTop));
			if (ColorResolver.hasAttribute(activity, buttonStyleRes, R.attr.toktvButtonMarginRight))
				marginRight = Math.round(ColorResolver.getDimension(activity, buttonStyleRes, R.attr.toktvButtonMarginRight,
					(float) marginRight));
			if (ColorResolver.hasAttribute(activity, buttonStyleRes, R.attr.toktvButtonMarginBottom))
				marginBottom = Math.round(ColorResolver.getDimension(activity, buttonStyleRes, R.attr.toktvButtonMarginBottom,
					(float) marginBottom));
		}

		// layout button
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// derive button x & y coordinates
		int horizontal = pos & 0xff;
		int vertical = (pos & 0xff00) >> 8;
		// check if the user asked to force pos settings
		int[] forced = TokTv.getButtonForcedPosition();
		if (forced[0] > 0) horizontal = forced[0];
		if (forced[1] > 0) vertical = forced[1];
		// apply horizontal position
		switch (horizontal)
		{
			case 0x01: lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT); break;
			case 0x03: lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); break;
			default: lp.addRule(RelativeLayout.CENTER_HORIZONTAL); break;
		}
		// apply vertical position
		switch (vertical)
		{
			case 0x01: lp.addRule(RelativeLayout.ALIGN_PARENT_TOP); break;
			case 0x03: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); break;
			default: lp.addRule(RelativeLayout.CENTER_VERTICAL); break;
		}
		// apply margin if necessary
		forced = TokTv.getButtonForcedMargins();
		// Forced margins apply when >= 0, so a forced margin of 0 is honored and a negative entry
		// means unset. Order is left, top, right, bottom.
		if (forced[0] >= 0) marginLeft = forced[0];
		if (forced[1] >= 0) marginTop = forced[1];
		if (forced[2] >= 0) marginRight = forced[2];
		if (forced[3] >= 0) marginBottom = forced[3];
		// Margins are applied as padding, not layout margins. computeButtonRect adds
		// paddingLeft/Top to find where the button sits when closed.
		placeholder.setPadding(marginLeft, marginTop, marginRight, marginBottom);
		placeholder.setLayoutParams(lp);
	}

	/**
	 * Applies the correct padding to the overlay component,
	 * so its contents stay inside the visible screen area.
	 */
	private void applyOverlayPadding()
	{
		int left, top, right, bottom;
		// compute value from the base style, override by the custom style and finally by TokTv settings
		int whole = computeTrueMargin();
		left = Math.round(ColorResolver.getDimension(activity, R.style.TokTv_Overlay, R.attr.toktvOverlayMarginLeft,
			(float) whole));
		top = Math.round(ColorResolver.getDimension(activity, R.style.TokTv_Overlay, R.attr.toktvOverlayMarginTop,
			(float) whole));
		right = Math.round(ColorResolver.getDimension(activity, R.style.TokTv_Overlay, R.attr.toktvOverlayMarginRight,
			(float) whole));
		bottom = Math.round(ColorResolver.getDimension(activity, R.style.TokTv_Overlay, R.attr.toktvOverlayMarginBottom,
			(float) whole));
		if (overlayStyleRes != 0)
		{
			if (ColorResolver.hasAttribute(activity, overlayStyleRes, R.attr.toktvOverlayMarginLeft))
				left = Math.round(ColorResolver.getDimension(activity, overlayStyleRes, R.attr.toktvOverlayMarginLeft,
					(float) left));
			if (ColorResolver.hasAttribute(activity, overlayStyleRes, R.attr.toktvOverlayMarginTop))
				top = Math.round(ColorResolver.getDimension(activity, overlayStyleRes, R.attr.toktvOverlayMarginTop,
					(float) top));
			if (ColorResolver.hasAttribute(activity, overlayStyleRes, R.attr.toktvOverlayMarginRight))
				right = Math.round(ColorResolver.getDimension(activity, overlayStyleRes, R.attr.toktvOverlayMarginRight,
					(float) right));
			if (ColorResolver.hasAttribute(activity, overlayStyleRes, R.attr.toktvOverlayMarginBottom))
				bottom = Math.round(ColorResolver.getDimension(activity, overlayStyleRes, R.attr.toktvOverlayMarginBottom,
					(float) bottom));
		}
		// check for user-forced coordinates
		int[] margins = TokTv.getOverlayForcedMargins();
		if (margins[0] >= 0) left = margins[0];
		if (margins[1] >= 0) top = margins[1];
		if (margins[2] >= 0) right = margins[2];
		if (margins[3] >= 0) bottom = margins[3];
		setPadding(left, top, right, bottom);
	}

	/**
	 * Computes the panel, over-panel and button frames.
	 */
	final void computeRects()
	{
		// compute sub-rectangles
		computePanelRect();
		computeOverpanelRect();
		computeButtonRect();
	}

	private void computePanelRect()
	{
		// Measured sizes. Before the first layout pass these are 0.
		float width = panel.getWidth(); // spans the whole width
		float height = panel.getHeight(); // has a fixed height

		float x = 0.0F;
		// Open, the panel sits flush with the bottom. Closed, it starts right below the bounds,
		// off-screen. Example: bounds height 1000 and panel 300 give y = 700 open and 1000 closed.
		float y = panelOpen ? boundsRect.height - height : boundsRect.height;
		panelRect = new FrameRect(x, y, width, height);
	}

	private void computeOverpanelRect()
	{
		float height = overpanelArea.getHeight();
		float width = overpanelArea.getWidth();
		float x = 0.0F; // left aligned
		// Stacked directly above the panel. Example: closed panel at y 1000 with an over-panel
		// height of 200 puts it at 800, bottom-aligned on screen.
		float y = panelRect.posY - height;
		overpanelRect = new FrameRect(x, y, width, height);
	}

	/**
	 * Computes the most adequate position for the button
	 * depending on the panel and over-panel state.
	 */
	final void computeButtonRect()
	{
		// compute button rectangle size
		float width = button.getWidth();
		float height = button.getHeight();

		float x, y;
		// The over-panel position takes priority over the open panel. With neither, the button
		// returns to the placeholder's padded origin.
		if (overpanelShowing)
		{
			x = (boundsRect.width - width) / 2.0F;
			y = overpanelRect.posY - height - buttonMargin;
		}
		else if (panelOpen)
		{
			// Centered over the scroller's width rather than boundsRect.
			x = (scroller.getWidth() - width) / 2.0F;
			y = panelRect.posY - height - buttonMargin;
		}
		else
		{
			x = buttonPlaceholder.getX() + buttonPlaceholder.getPaddingLeft();
			y = buttonPlaceholder.getY() + buttonPlaceholder.getPaddingTop();
		}
		buttonRect = new FrameRect(x, y, width, height);
	}

	/**
	 * Applies the computed rectangles to the panel, over-panel and button components.
	 */
	final void applyRects()
	{
		// apply to panel
		panel.setX(panelRect.posX);
		panel.setY(panelRect.posY);
		// apply to over-panel area
		overpanelArea.setX(overpanelRect.posX);
		overpanelArea.setY(overpanelRect.posY);
		// apply button
		button.setX(buttonRect.posX);
		button.setY(buttonRect.posY);
		// make overlay visible
		setVisibility(VISIBLE);
	}

	/**
	 * Shows a friend's picture over the bubble (in closed state)
	 * for 5 seconds, at most once every 3 seconds. After that, the picture
	 * is removed with a fade-out animation and the button is shown.
	 *
	 * @param user The user the picture will be loaded for
	 */
	private void showUserPicture(final User user)
	{
		// guard against various weird and edge cases
		if (!shouldShowButton()) return;
		if (ConferenceManager.isInConference()) return;
		if (!FriendCheck.check(user)) return;
		// checks have passed - verify 3-seconds cooldown period
		long now = SystemClock.elapsedRealtime();
		// elapsedRealtime is monotonic, so wall-clock changes don't shorten or extend the
		// cooldown.
		if (lastPopupTime > now) return;
		lastPopupTime = now + 3000;
		if (userPictureShowing) return;
		if (user.getPicturePath() == null) return;
		Bitmap b = BitmapFactory.decodeFile(user.getPicturePath());
		// An unreadable or missing file decodes to null. Nothing has been changed yet, so
		// returning leaves no state to undo.
		if (b == null) return;
		userPictureShowing = true;
		final View handle = button.findViewById(R.id.toktv_button_handle);
		final PictureView pictureView = new PictureView(activity);
		// The hide runnable clears userPictureShowing. Until it runs, no other picture can pop.
		final Runnable hideRunnable = new UserPictureHideRunnable(this, handle, pictureView);
		pictureView.setPicture(b);
		pictureView.setVisibility(INVISIBLE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		button.addView(pictureView, lp);
		// Fades only if the button is on screen. Otherwise it swaps at once so the picture is
		// ready if the button appears.
		if (button.getVisibility() == VISIBLE)
		{
			// run a neat fade action on both views
			FadeIn.of(pictureView).start();
			FadeOut.of(handle).start();
		}
		else
		{
			// hide button, show preview picture
			handle.setVisibility(INVISIBLE);
			pictureView.setVisibility(VISIBLE);
		}
		// schedule hide runnable for opportune moment
		postDelayed(hideRunnable, 5000);
		// fire a notification sound
		if (attached) SoundPlayer.play(AppConfig.appContext, 1, R.raw.toktv_notify);
	}

	private void runExclusive(Runnable todo)
	{
		// guard code against simultaneous requests
		synchronized (pendingAnimations)
		{
			if (animating)
			{
				pendingAnimations.add(todo);
				return;
			}
			else
			{
				animating = true;
			}
		}
		todo.run();
	}

	/**
	 * Frees the lock now. On a later UI pass it snaps all views to freshly computed rects, then
	 * starts the next queued item.
	 */
	private void releaseAnimationLock()
	{
		synchronized (pendingAnimations)
		{
			animating = false;
		}
		post(new Runnable() {
			@Override
			public void run() {
				computeRects();
				applyRects();
				runNextPending();
			}
		});
	}

	/**
	 * Posts at most one queued item per call, only while the lock is free, oldest first.
	 */
	private void runNextPending()
	{
		synchronized (pendingAnimations)
		{
			if (!animating && pendingAnimations.size() > 0)
			{
				// run the next animation in the queue
				post(pendingAnimations.remove(0));
			}
		}
	}

	/**
	 * Called after the open animation ends, from onStart when the panel was left open, and after a
	 * panel rebuild.
	 */
	final void onPanelShown()
	{
		// start carousel and recent list updates
		carousel.start();
		recentList.startUpdates();
		// show the pending group photo preview, if any
		OnboardingManager onboarding = OnboardingManager.getInstance();
		if (onboarding.isGroupPhotoHintPending())
		{
			// The onboarding hint preview plays no sound and no vibration, and is marked shown so
			// it appears once.
			showGroupPhotoPreview(false, null, false);
			onboarding.markGroupPhotoHintShown();
		}
	}

	/**
	 * Runs when closing starts, not when the close animation ends.
	 */
	private void onPanelHidden()
	{
		// stop carousel and recent list updates
		carousel.stop();
		recentList.stopUpdates();
	}

	/**
	 * Runs under the animation lock. panelOpen is flipped before computeRects so the rects
	 * describe the open target. Each view moves by the delta from its current position, and zero
	 * deltas add no animation.
	 */
	private void openPanelAnimated()
	{
		panelOpen = true;
		updateBadge();
		// While open, taps on the area outside the panel are caught and close it, see the
		// scrollable click listener.
		scroller.setTouchTraversable(false);
		scrollable.setClickable(true);
		computeRects();
		// create combined animation
		int dur = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);
		AnimationSet as = new AnimationSet();
		// fade in background frame & add first listener
		as.add(FadeIn.of(background).setDuration(dur).setInterpolator(new LinearInterpolator()));
		// move panel into view
		float dx = panelRect.posX - panel.getX();
		float dy = panelRect.posY - panel.getY();
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(panel, dx, dy).setDuration(dur).setInterpolator(new AccelerateDecelerateInterpolator()));
		// move over-panel area into view
		dx = overpanelRect.posX - overpanelArea.getX();
		dy = overpanelRect.posY - overpanelArea.getY();
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(overpanelArea, dx, dy).setDuration(dur).setInterpolator(new AccelerateDecelerateInterpolator()));
		// move button into place
		dx = buttonRect.posX - button.getX();
		dy = buttonRect.posY - button.getY();
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(button, dx, dy).setDuration(dur).setInterpolator(new DecelerateInterpolator()));
		// set up last listener
		as.setListener(new AnimationSet.Listener() {
			@Override
			public void onAnimationEnd(AnimationSet set) {
				// togglingPanel is cleared before updateVisibility so the button falls back to its
				// steady-state visibility rule.
				togglingPanel = false;
				updateVisibility();
				releaseAnimationLock();
				// The permission check runs every time the panel finishes opening.
				PermissionHelper.checkPermissions(activity);
				onPanelShown();
				// track current sound view if there is any
				TokTvAnalyticsHelper.trackScreenView(activity, "Social Panel");
				// A sponsored sound already on screen counts as a view on open. trackSoundView
				// only counts later selections.
				Sound current = carousel.getCurrentSound();
				if(current != null && current.sponsored && !StringUtils.isEmpty(current.id)) {
					Analytics.log(activity, LogAdvertisingEvent.SOUND_VIEW, current.id);
				}
			}
		});
		// run the animation
		as.start();
	}

	/**
	 * Mirror of openPanelAnimated. panelOpen is cleared first, so the rects put the panel back
	 * below the bounds.
	 */
	private void closePanelAnimated()
	{
		// Cleared before updateBadge so the badge can reappear as the panel closes.
		panelOpen = false;
		updateBadge();
		scroller.setTouchTraversable(true);
		scrollable.setClickable(false);
		computeRects();
		// create combined animation
		int dur = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);
		AnimationSet as = new AnimationSet();
		// fade out background frame & add first listener
		as.add(FadeOut.of(background).setDuration(dur).setInterpolator(new LinearInterpolator()));
		// move panel to the bottom - not visible anymore
		float dx = panelRect.posX - panel.getX();
		float dy = panelRect.posY - panel.getY();
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(panel, dx, dy).setDuration(dur).setInterpolator(new DecelerateInterpolator()));
		// move over-panel area into place
		dx = overpanelRect.posX - overpanelArea.getX();
		dy = overpanelRect.posY - overpanelArea.getY();
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(overpanelArea, dx, dy).setDuration(dur).setInterpolator(new DecelerateInterpolator()));
		// move button into place
		dx = buttonRect.posX - button.getX();
		dy = buttonRect.posY - button.getY();
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(button, dx, dy).setDuration(dur).setInterpolator(new AccelerateDecelerateInterpolator()));
		// set up last listener
		as.setListener(new AnimationSet.Listener() {
			@Override
			public void onAnimationEnd(AnimationSet set) {
				togglingPanel = false;
				updateVisibility();
				releaseAnimationLock();
			}
		});
		// run the animation
		as.start();
	}

	/**
	 * The controls appear at once. Only on small portrait screens is the panel slid to the
	 * position recomputed from its new measured height.
	 */
	private void showCallControls()
	{
		callControls.setVisibility(VISIBLE);
		if (panelOpen && !landscape && !largeScreen)
		{
			runExclusive(new Runnable() {
				@Override
				public void run() {
					animatePanelIntoPlace();
				}
			});
		}
	}

	/**
	 * Runs under the animation lock and releases it when the slide ends.
	 */
	private void animatePanelIntoPlace()
	{
		computeRects();
		// create combined animation
		int dur = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);
		AnimationSet as = new AnimationSet();
		// move panel into view
		float dx = panelRect.posX - panel.getX();
		float dy = panelRect.posY - panel.getY();
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(panel, dx, dy).setDuration(dur).setInterpolator(new LinearInterpolator()));
		// move over-panel area into view
		dx = overpanelRect.posX - overpanelArea.getX();
		dy = overpanelRect.posY - overpanelArea.getY();
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(overpanelArea, dx, dy).setDuration(dur).setInterpolator(new LinearInterpolator()));
		// move button into place
		dx = buttonRect.posX - button.getX();
		dy = buttonRect.posY - button.getY();
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(button, dx, dy).setDuration(dur).setInterpolator(new LinearInterpolator()));
		// set up last listener
		as.setListener(new AnimationSet.Listener() {
			@Override
			public void onAnimationEnd(AnimationSet set) {
				releaseAnimationLock();
			}
		});
		// run the animation
		as.start();
	}

	/**
	 * On small portrait screens the controls stay laid out until the slide ends. Elsewhere they
	 * vanish at once.
	 */
	private void hideCallControls()
	{
		if (panelOpen && !landscape && !largeScreen)
		{
			runExclusive(new Runnable()
			{
				@Override
				public void run()
				{
					animatePanelOutOfView();
				}
			});
		}
		else
		{
			callControls.setVisibility(GONE);
		}
	}

	/**
	 * The controls are still laid out here, so the rects reflect the taller panel. Every view is
	 * pushed down by their height on top of the computed delta. Example: 120 px controls and a
	 * zero delta move each view down 120. releaseAnimationLock then re-snaps everything once the
	 * controls are gone.
	 */
	private void animatePanelOutOfView()
	{
		computeRects();
		// create combined animation
		int dur = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);
		float hidden = callControls.getHeight();
		AnimationSet as = new AnimationSet();
		// move panel down by the call controls height
		float dx = panelRect.posX - panel.getX();
		float dy = panelRect.posY - panel.getY() + hidden;
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(panel, dx, dy).setDuration(dur).setInterpolator(new LinearInterpolator()));
		// move over-panel area down
		dx = overpanelRect.posX - overpanelArea.getX();
		dy = overpanelRect.posY - overpanelArea.getY() + hidden;
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(overpanelArea, dx, dy).setDuration(dur).setInterpolator(new LinearInterpolator()));
		// move button into place
		dx = buttonRect.posX - button.getX();
		dy = buttonRect.posY - button.getY() + hidden;
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(button, dx, dy).setDuration(dur).setInterpolator(new LinearInterpolator()));
		// set up last listener
		as.setListener(new AnimationSet.Listener() {
			@Override
			public void onAnimationEnd(AnimationSet set) {
				callControls.setVisibility(GONE);
				releaseAnimationLock();
			}
		});
		// run the animation
		as.start();
	}

	/**
	 * Returns without ever calling onShown when the over-panel is already showing.
	 */
	final void requestShowOverpanel(final Runnable onShown)
	{
		if (overpanelShowing) return;

		runExclusive(new Runnable()
		{
			@Override
			public void run()
			{
				animateOverpanelIn(onShown);
			}

		});
	}

	/**
	 * Runs under the animation lock.
	 */
	private void animateOverpanelIn(final Runnable onShown)
	{
		overpanelShowing = true;

		// hide highlights
		buttonHighlighter.stopHighlight();

		// compute target rects
		computeRects();
		overpanelArea.setVisibility(VISIBLE);
		// Parked at the right edge and slid left by the full width, so it lands at x = 0, where
		// overpanelRect.posX always is. Example: width 1080 starts at 1080 and ends at 0.
		overpanelArea.setX((float)getWidth());
		overpanelArea.setY(overpanelRect.posY);

		// run slide animation
		int dur = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);
		AnimationSet as = new AnimationSet();
		as.add(new TranslateAnimation(overpanelArea, -(float)getWidth(), 0.0F).setDuration(dur).setInterpolator(new DecelerateInterpolator()));

		// move button next
		float dx = buttonRect.posX - button.getX();
		float dy = buttonRect.posY - button.getY();
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(button, dx, dy).setDuration(dur).setInterpolator(new AccelerateDecelerateInterpolator()));

		// set up listener
		as.setListener(new AnimationSet.Listener()
		{
			@Override
			public void onAnimationEnd(AnimationSet set)
			{
				updateVisibility();
				releaseAnimationLock();
				if (onShown != null) onShown.run();
			}
		});
		as.start();
	}

	/**
	 * Returns without calling onHidden if the button should not show or nothing is showing.
	 * Cleanup passed as onHidden then does not run.
	 */
	final void requestHideOverpanel(final Runnable onHidden)
	{
		if (!shouldShowButton()) return;
		if (!overpanelShowing) return;

		runExclusive(new Runnable()
		{
			@Override
			public void run()
			{
				animateOverpanelOut(onHidden);
			}
		});
	}

	private void animateOverpanelOut(final Runnable onHidden)
	{
		overpanelShowing = false;

		// compute target rects
		computeRects();

		// run slide animation
		int dur = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);
		AnimationSet as = new AnimationSet();
		// Slides left by a full width, off-screen.
		as.add(new TranslateAnimation(overpanelArea, -(float)getWidth(), 0.0F).setDuration(dur).setInterpolator(new AccelerateInterpolator()));

		// move button next
		float dx = buttonRect.posX - button.getX();
		float dy = buttonRect.posY - button.getY();
		if (dx != 0.0F || dy != 0.0F)
			as.add(new TranslateAnimation(button, dx, dy).setDuration(dur).setInterpolator(new AccelerateDecelerateInterpolator()));

		// set up listener
		as.setListener(new AnimationSet.Listener()
		{
			@Override
			public void onAnimationEnd(AnimationSet set)
			{
				updateVisibility();
				// Hidden and reset to its rect so the next slide-in starts from a known place.
				overpanelArea.setVisibility(INVISIBLE);
				overpanelArea.setX(overpanelRect.posX);
				overpanelArea.setY(overpanelRect.posY);
				releaseAnimationLock();
				if (onHidden != null) onHidden.run();
			}
		});
		as.start();
	}

	private class GroupPhotoCallback implements BitmapLoader.GroupPhotoListener
	{
		@Override
		public void onGroupPhotoReady(boolean hasSound, String sound, boolean hasVibration)
		{
			// show group picture preview
			showGroupPhotoPreview(hasSound, sound, hasVibration);
		}
	}

	/**
	 * Shares adBusy with the ads. While busy, it retries once a second with no limit.
	 */
	private void showGroupPhotoPreview(final boolean hasSound, final String sound, final boolean hasVibration)
	{
		// guard against simultaneous requests
		if (adBusy)
		{
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showGroupPhotoPreview(hasSound, sound, hasVibration);
				}
			}, 1000L);
			return;
		}

		adBusy = true;

		// Scaled to the preview width dimension. null releases the busy flag and shows nothing.
		final Bitmap bitmap = BitmapLoader.loadGroupPhoto(activity, Math.round(
			getResources().getDimension(R.dimen.toktv_groupphoto_preview_width)));
		if (bitmap == null)
		{
			adBusy = false;
			return;
		}

		// stop highlights
		buttonHighlighter.stopHighlight();

		// force button visible
		setForcedVisible(true);

		// add the preview view to the over-panel area
		final View view = activity.getLayoutInflater().inflate(R.layout.toktv_overlay_groupphoto_preview, overpanelArea, false);
		((android.widget.ImageView) view.findViewById(R.id.toktv_groupphoto_preview_iv)).setImageBitmap(bitmap);
		final Runnable dismiss = new GroupPhotoPreviewRunnable(this, view, bitmap);

		// once shown, give feedback and schedule the dismiss task
		Runnable afterShown = new Runnable()
		{
			@Override
			public void run()
			{
				if(attached) {
					if (hasSound) {
						if (!StringUtils.isEmpty(sound))
							SoundPlayer.play(activity, 1, sound);
						else
							SoundPlayer.play(activity, 1, R.raw.toktv_newgpbg);
					}
					if (hasVibration) AdFeedback.vibrate(activity);
				}
				// The five seconds count from the end of the slide-in, not from creation.
				postDelayed(dismiss, 5000L);
			}
		};
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				TokTvAnalyticsHelper.trackEvent(activity, "User", "Social Button", "Tap", 2L);
				requestMicPermission();
				// dismiss picture immediately
				removeCallbacks(dismiss);
				dismiss.run();
			}
		});

		// add view
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		overpanelArea.addView(view, lp);

		// show overpanel view, requesting onto the UI thread
		post(new Runnable()
		{
			@Override
			public void run()
			{
				requestShowOverpanel(afterShown);
			}
		});
	}

	/**
	 * Retries every second while another over-panel item is busy. The bitmap stays in use until
	 * the remove task releases it through ImageLoader.
	 */
	void showAdBanner(final AdItem adItem, final BannerAd ad, final Bitmap bitmap)
	{
		// guard against simultaneous requests
		if (adBusy)
		{
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showAdBanner(adItem, ad, bitmap);
				}
			}, 1000L);
			return;
		}

		adBusy = true;

		// stop highlights
		buttonHighlighter.stopHighlight();

		// force button visible
		setForcedVisible(true);

		// add ImageView to overpanel area
		final View view = LayoutInflater.from(activity).inflate(R.layout.toktv_ad_banner, overpanelArea, false);
		((android.widget.ImageView) view.findViewById(R.id.toktv_ad_iv)).setImageBitmap(bitmap);

		// create removal task
		final Runnable remover = new AdBannerRemover(this, view, bitmap);

		// create display task
		final Runnable display = new AdBannerDisplay(this, remover, ad, adItem);
		// store view click action
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// if there was a URL, launch it
				String url = ad.getClickUrl();
				if (!StringUtils.isEmpty(url))
				{
					// dismiss banner immediately
					if (removeCallbacks(remover))
						post(remover);

					// let the link handler try the URL first, else open it in the web activity
					if(!BotManager.getInstance().handleLink(activity, url)) {
						Intent i = new Intent(activity, WebActivity.class);
						i.putExtra("url", url);
						i.putExtra("analytics_category", "Advertising");
						i.putExtra("analytics_action_loaded", "PageLoaded");
						i.putExtra("analytics_action_failed", "PageFailed");
						i.putExtra("analytics_label", adItem.getId());
						IntentLauncher.launch(activity, i);
					}
					TokTvAnalyticsHelper.trackEvent(activity, "Advertising", "Click", adItem.getId(), false);
					Analytics.log(activity, LogAdvertisingEvent.BANNER_CLICK, adItem.getId());
				}
			}
		});

		// add ad banner view - depending on device width, either match whole screen
		// or limit width to meaningful amount
		Resources res = activity.getResources();
		RelativeLayout.LayoutParams lp;
		// Fixed ad width in landscape or on large screens. Full width on portrait phones.
		if (landscape || largeScreen)
		{
			lp = new RelativeLayout.LayoutParams(Math.round(res.getDimension(R.dimen.toktv_ad_width)),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		else
		{
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		overpanelArea.addView(view, lp);

		// show overpanel view, requesting onto the UI thread
		post(new Runnable()
		{
			@Override
			public void run()
			{
				requestShowOverpanel(display);
			}
		});
	}

	/**
	 * Flow: load, then onAdReady adds the view, onAdStarted slides it in, and onAdFinished or
	 * onAdFailed ends it. videoAdView is cleared again by the finish task.
	 */
	private void showVideoAd(final AdItem item, final VideoAd ad)
	{
		// guard against simultaneous requests
		if (adBusy)
		{
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showVideoAd(item, ad);
				}
			}, 1000L);
			return;
		}

		adBusy = true;

		// create a new video view and start loading
		videoAdView = new VideoAdView(getContext());
		// create a finisher runnable
		Runnable finish = new VideoAdFinishRunnable(this);
		// create a 'show' runnable to start after the show animation finishes
		Runnable show = new VideoAdRunnable(this, finish, item);
		// start loading video ad
		videoAdView.load(item, ad, new VideoAdHandler(this, ad, show, finish));
	}

	/**
	 * Pops items until a non-expired one is found. An empty queue returns with nothing shown.
	 * Unknown ad types are dropped.
	 */
	final void showNextAd()
	{
		// fetch first non-expired ad item
		AdItem item;
		AdType type = null;
		synchronized (adQueue)
		{
			do
			{
				// check if there is anything to show
				if (adQueue.size() == 0) return;
				// fetch next ad
				item = adQueue.remove(0);
			} while (item.isExpired());
		}
		Resources res = activity.getResources();
		// compute relevant overlay dimension
		int dimen;
		if (largeScreen)
		{
			dimen = Math.round(res.getDimension(R.dimen.toktv_ad_width));
		}
		else
		{
			Point size = new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(size);
			// The shorter display side lets the image bound fit either orientation. Example:
			// 1080x1920 gives 1080.
			dimen = Math.min(size.x, size.y);
		}

		// run specific routine depending on ad type
		if ((type = item.getAd()) instanceof BannerAd)
		{
			// load banner and after that, display it
			BannerAd ad = (BannerAd) type;
			ImageLoader.load(activity, ad.getImageUrl(), dimen, dimen,
				new BannerImageCallback(this, item, ad));
		}
		else if (type instanceof VideoAd)
		{
			// load video ad & set up listener
			showVideoAd(item, (VideoAd) type);
		}
	}

	private void playSound(Sound s)
	{
		// play the sound and track a sound play event
		if (s != null && !StringUtils.isEmpty(s.id))
		{
			ConferenceManager.playSound(s.id, null);
			TokTvAnalyticsHelper.trackEvent(activity, "Social", "Play", s.id, null);
		}
	}

	private void trackSoundView(Sound s)
	{
		// track a sound view event
		if (panelOpen && s != null && s.sponsored && !StringUtils.isEmpty(s.id))
		{
			Analytics.log(activity, LogAdvertisingEvent.SOUND_VIEW, s.id);
		}
	}

	private void requestMicPermission()
	{
		PermissionHelper.requestMicrophone(activity, new RequestMicPermissionCallback(this));
	}

	/**
	 * The badge shows the unread count only while not connected and the panel is closed.
	 * Animations run only on a visibility change, so repeated calls don't restart them.
	 */
	private void updateBadge()
	{
		TextView badge = button.findViewById(R.id.toktv_button_badge);
		boolean hasCount = false;
		if (!connected && unreadCount > 0)
		{
			// show label & fill it with count
			hasCount = true;
			badge.setText(String.valueOf(unreadCount));
		}
		// check whether the label currently displayed is inconsistent
		// with the requested one
		boolean visible = hasCount && !panelOpen;
		if (badge.getVisibility() == View.VISIBLE) // check for hiding
		{
			if (!visible) BadgeHideAnimation.of(badge).start();
		}
		else // handle showing
		{
			if (visible) BadgeShowAnimation.of(badge).start();
		}
	}

	final void refreshUser()
	{
		// Registration in progress takes precedence over any logged-in user.
		if (LoginStateManager.getInstance().isRegistering())
		{
			recentList.setRegistrationStatus(RecentListBar.RegistrationStatus.REGISTERING, null);
			return;
		}
		User user = UserSession.getCurrentUser();
		if (user != null && UserSession.isLoggedIn())
		{
			// update
			recentList.setRegistrationStatus(RecentListBar.RegistrationStatus.REGISTERED, user);
		}
		else
		{
			// update
			recentList.setRegistrationStatus(RecentListBar.RegistrationStatus.NOT_REGISTERED, null);
		}
	}

	/**
	 * Called on many conference events and after rebuilds, so it must cope with repeats. inCall
	 * makes the controls show or hide once per call.
	 */
	final void refreshConferenceState()
	{
		if (ConferenceManager.isInConference())
		{
			if (!inCall)
			{
				inCall = true;
				showCallControls();
				// The screen stays on for the whole call.
				callControls.setKeepScreenOn(true);
			}

			// update recent list with the group call flag
			boolean group = ConferenceManager.isGroupCall();
			recentList.setCall(group);
			if (ConferenceManager.isMicMuted())
			{
				// mic is muted, set button so that it can be unmuted
				muteMicButton.setBackgroundResource(R.drawable.toktv_action_mic_muted_bg);
				muteMicButton.setTokTvColorFilter(ColorResolver.resolveColor(activity, R.color.toktv_action_mic_muted_fg));
				muteMicButton.setImageResource(R.drawable.toktv_action_mic_muted);
			}
			else
			{
				// mic is active, set button so that it can be muted
				muteMicButton.setBackgroundResource(R.drawable.toktv_action_mic_bg);
				muteMicButton.setTokTvColorFilter(ColorResolver.resolveColor(activity, R.color.toktv_action_mic_fg));
				muteMicButton.setImageResource(R.drawable.toktv_action_mic);
			}
			// the floating views follow this host, with video as it is
			ConferenceManager.showVideo(activity, !ConferenceManager.isVideoOn());
			if (ConferenceManager.getConnectedUsers().length > 0) {
				showVideoButton();
			} else{
				hideVideoButton();
			}
			// Group calls list every invited user, marking connected ones. One-to-one calls list
			// only the connected peer.
			if (group)
			{
				// set all status labels to waiting, then set 'connected' for participants
				User[] conferenceUsers = ConferenceManager.getInvitedUsers();
				for(User conferenceUser : conferenceUsers) {
					RecentListBar.UserStatus status = RecentListBar.UserStatus.WAITING;
					for(User connectedUser : ConferenceManager.getConnectedUsers()) {
						if(connectedUser.equals(conferenceUser)) {
							status = RecentListBar.UserStatus.CONNECTED;
							break;
						}
					}
					recentList.addUser(conferenceUser, status);
					recentList.setUserStatus(conferenceUser, status);
				}
			}
			else
			{
				// simply update caller (i.e. interlocutor)
				User[] users = ConferenceManager.getConnectedUsers();
				for(User user : users) {
					recentList.addUser(user, RecentListBar.UserStatus.CONNECTED);
					recentList.setUserStatus(user, RecentListBar.UserStatus.CONNECTED);
				}
			}
			// open panel after a short delay
			if (!panelOpen)
				postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						showPanel();
					}
				}, 500L);
		}
		else
		{
			recentList.clearCall();
			if (inCall)
			{
				inCall = false;
				hideCallControls();
				callControls.setKeepScreenOn(false);
			}
		}
	}

	private void showVideoButton() {
		// Only when video is enabled. It animates while attached and switches at once otherwise.
		if (AppConfig.VIDEO_ENABLED && videoButton.getVisibility() != View.VISIBLE) {
			if (attached) {
				BadgeShowAnimation.of(videoButton).start();
			} else {
				videoButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideVideoButton() {
		if(videoButton.getVisibility() == View.VISIBLE) {
			// INVISIBLE keeps the button's space in the controls layout.
			videoButton.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Reads call requests from the host activity's intent when "toktv.action" is "call". Extras
	 * are removed once consumed so a later onStart doesn't call again.
	 */
	private void handleIntentActions()
	{
		// look up intent for custom string extra
		Intent current = activity.getIntent();
		if ("call".equals(current.getStringExtra("toktv.action")))
		{
			// fetch user jid, if any
			current.removeExtra("toktv.action");
			// A blank or whitespace-only value counts as absent and falls through to the users
			// array.
			String jid = StringUtils.emptyToNull(StringUtils.safeTrim(current.getStringExtra("toktv.user")));
			if (jid != null)
			{
				current.removeExtra("toktv.user");
				User user = null;
				try
				{
					user = UserManager.getUser(activity, jid);
				}
				catch (InvalidJidException e)
				{
					Log.e(TAG, "invalid jid detected", e);
				}
				if (user != null)
				{
					// start a call if possible
					startCallWithUsers(new User[] { user });
				}
			}
			else
			{
				// try then users since a single user wasn't found
				String[] jids = current.getStringArrayExtra("toktv.users");
				if (jids != null && jids.length > 0)
				{
					current.removeExtra("toktv.users");
					List<User> users = new ArrayList<User>();
					for (String s : jids)
					{
						User user;
						try
						{
							user = UserManager.getUser(activity, s);
						}
						catch (InvalidJidException e)
						{
							Log.e(TAG, "invalid jid detected", e);
							continue;
						}
						// Invalid jids are skipped and only mutual friends are kept. An empty
						// result still goes on, and ConferenceStarter then returns without
						// calling.
						if (user.getFriendStatus() == User.FriendStatus.BOTH)
							users.add(user);
					}
					startCallWithUsers(users.toArray(new User[0]));
				}
			}
		}
	}

	/**
	 * No-op when conferences are disabled. Otherwise the call starts only after the microphone
	 * permission result.
	 */
	private void startCallWithUsers(final User[] users)
	{
		if (!AppConfig.talkEnabled) return;

		// do a mic permission check and start up conference if necessary
		PermissionHelper.requestForCall(activity, new ConferenceStarter(this, users));
	}

	/**
	 * One dialog at a time. If showing throws, the dialog is still stored, so hideProgress can
	 * clear it.
	 */
	private void showProgress()
	{
		// do not show overlapping progress dialogs
		if (progressDialog != null) return;

		// show a progress dialog
		progressDialog = new BusyDialog(activity);
		try
		{
			progressDialog.show();
		}
		catch (Throwable t)
		{
			// ignore - not attached to window
		}
	}

	private void hideProgress()
	{
		if (progressDialog != null)
		{
			try
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
			catch (Throwable t)
			{
				// ignore
			}
			// Cleared even if dismiss threw, so the next showProgress can create a new dialog.
			progressDialog = null;
		}
	}

	/**
	 * Callable from any thread. Off the main thread the dialog work is posted to the main looper.
	 */
	protected void showProgressAsync()
	{
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			showProgress();
		}
		else
		{
			MAIN_HANDLER.post(new Runnable() {
				@Override
				public void run() {
					showProgress();
				}
			});
		}
	}

	protected void hideProgressAsync()
	{
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			hideProgress();
		}
		else
		{
			MAIN_HANDLER.post(new Runnable() {
				@Override
				public void run() {
					hideProgress();
				}
			});
		}
	}

	/**
	 * Registers every listener that onStop removes. The deferred block waits for restored view
	 * state, then refreshes in order: badge, user, conference, visibility, panel, ads, queued
	 * animations, call intents.
	 */
	public void onStart()
	{
		// add xmpp session listener
		session.addListener(sessionListener);
		session.attach(activity, true);
		// add user manager listener to track friend statuses
		UserManager.addListener(friendStatusListener);
		// add xmpp connection listener
		TokTvClient.getInstance().register(this);
		OnboardingManager.getInstance().attach(activity);
		// add user session listener
		UserSession.addListener(userListener, false);
		// add ad listener
		AdListenerRegistry.getInstance().addListener(adListener);
		// add chat manager listener
		ChatManager.addUnreadListener(activity, chatListener, true);
		ConferenceManager.addListener(conferenceListener, false);
		BitmapLoader.addListener(groupPhotoListener);
		// mark attached
		attached = true;
		suspended = false;
		// Snapshot of the connection state. Later updates come from the XMPP listener registered
		// next.
		connected = UserSession.isLoggedIn() && XmppConnection.isConnected(activity);
		XmppConnection.addListener(xmppListener);
		post(new Runnable() {
			@Override
			public void run() {
				// update status after state has been restored
				updateBadge();
				// refresh user and conference status
				refreshUser();
				refreshConferenceState();
				// update button/panel visibility after possible conference state change
				updateVisibility();
				// run possible delayed animations that couldn't play before
				if (panelOpen) onPanelShown();
				// check if there are ads available to show
				showNextAd();
				// also run pending animations
				runNextPending();
				// also handle possible call intents
				handleIntentActions();
			}
		});
	}

	/**
	 * attached is cleared first so any callback during teardown switches views without animating.
	 */
	public void onStop()
	{
		// mark detached
		attached = false;
		// release video ad if any
		if (videoAdView != null) videoAdView.release();
		// unhook all listeners
		XmppConnection.removeListener(xmppListener);
		ConferenceManager.removeListener(conferenceListener);
		ChatManager.removeUnreadListener(chatListener);
		BitmapLoader.removeListener(groupPhotoListener);
		UserManager.removeListener(friendStatusListener);
		// remove ad listener
		AdListenerRegistry.getInstance().removeListener(adListener);
		UserSession.removeListener(userListener);
		session.detach(activity);
		session.removeListener(sessionListener);
		TokTvClient.getInstance().unregister(this);
		OnboardingManager.getInstance().detach();
	}

	public void onResume()
	{
		// we do nothing here, called just to keep the lifecycle interface consistent
	}

	/**
	 * Returns true to consume the back press. While animating or closed it always passes back to
	 * the host. The recent list gets the first chance before the panel closes.
	 */
	public boolean onBackPressed()
	{
		// intercept back press request & forward command to panel if open
		// also block distribution if still animating
		if (animating || !panelOpen)
			return false;
		if (!recentList.handleBack())
		{
			closePanel();
		}
		// back press processed, block distribution
		return true;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Consumed with no further action, so the host never sees this result.
		if (requestCode == 4201)
		{
			return true;
		}
		else if (requestCode == PermissionHelper.REQUEST_CODE)
		{
			// forward result to helper class, return true since we do
			// not want to propagate the event to the host activity
			PermissionHelper.onActivityResult(resultCode, data);
			return true;
		}
		return false;
	}

	public void onConfigurationChanged(Configuration config)
	{
		// we do nothing here, called just to keep the lifecycle interface consistent
		// changeover is handled internally, in OnLayoutChangeListener(s)
	}

	/**
	 * Only when already detached is the overlay suspended, which hides the button until onStart.
	 */
	void onHostPaused()
	{
		if (!attached)
		{
			suspended = true;
			updateVisibility();
		}
	}

	void onLayoutRefresh()
	{
		post(new Runnable() {
			@Override
			public void run() {
				applyOverlayPadding();
			}
		});
	}

	void postRefreshTask()
	{
		post(new PostRefreshRunnable(this));
	}

	/**
	 * togglingPanel is set before updateVisibility so the button stays shown through the opening.
	 * The session is notified at once, before the animation has run.
	 */
	void showPanel()
	{
		if (panelOpen) return;

		// predict future panel state -> open, set up flags & re-check visibility
		togglingPanel = true;
		updateVisibility();

		// 'pause' current highlight animation
		buttonHighlighter.stopHighlight();

		// schedule panel open animation
		runExclusive(new Runnable() {
			@Override
			public void run() {
				openPanelAnimated();
			}
		});
		// mark panel state on session
		TokTv.notifyPanelOpened();
	}

	/**
	 * The carousel and recent list stop at once, before the close animation runs.
	 */
	void closePanel()
	{
		if (!panelOpen) return;

		// predict future panel state -> closed, set up flags & re-check visibility
		togglingPanel = true;
		updateVisibility();

		// pause carousel preview until panel is visible again
		onPanelHidden();

		// schedule panel close animation
		runExclusive(new Runnable(){
			@Override public void run() {
				closePanelAnimated();
			}
		});
		// mark panel state on session
		TokTv.notifyPanelClosed();
	}

	void togglePanel()
	{
		if (panelOpen)
			closePanel();
		else
			showPanel();
	}

	boolean isPanelOpen()
	{
		// return internal panelOpen flag
		return panelOpen;
	}

	boolean isAttached()
	{
		// expose internal attached flag
		return attached;
	}

	/**
	 * The screen view is tracked only on an invisible-to-visible transition of the button. The
	 * panel follows the button, and a closed panel is off-screen anyway.
	 */
	void updateVisibility()
	{
		// get forced visibility decision
		boolean forceShow = shouldShowButton();
		// determine button visibility
		boolean prevButtonVisible = button.getVisibility() == View.VISIBLE;
		if (forceShow && !prevButtonVisible)
			TokTvAnalyticsHelper.trackScreenView(activity, "Social Button");
		setViewVisible(button, forceShow);
		// determine panel visibility
		// make panel visible even if animating - it'll be positioned correctly when animated
		setViewVisible(panel, forceShow);
		// determine over-panel area visibility
		setViewVisible(overpanelArea, forceShow && overpanelShowing);
		// request a new layout pass
		requestLayout();
		// continue pulsation or stop it, depending on button visibility
		if (forceShow && attached && !panelOpen && !overpanelShowing
			&& OnboardingManager.getInstance().shouldHighlightButton())
			buttonHighlighter.startHighlight();
		else
			buttonHighlighter.stopHighlight();
	}

	/**
	 * Views are hidden as INVISIBLE, never GONE, so they keep their measured size for
	 * computeRects. Without attachment, or with no change, the state is set directly.
	 */
	void setViewVisible(View view, boolean visible)
	{
		// make component either visible or hidden, animated only while attached
		boolean initialState = view.getVisibility() == View.VISIBLE;
		if (attached && initialState != visible)
		{
			// animate
			if (visible)
				FadeIn.of(view).start();
			else
				FadeOut.of(view).start();
		}
		else
		{
			// hide or show immediately
			view.setVisibility(visible ? VISIBLE : INVISIBLE);
		}
	}

	/**
	 * Every session event triggers the same refresh of user, badge and visibility.
	 */
	private class SessionChangeListener extends LoginStateManager.LoginStateListener {
		@Override public void onLoggedIn() {
			refreshUser();
			updateBadge();
			updateVisibility();
		}

		@Override public void onLoggedOut() {
			refreshUser();
			updateBadge();
			updateVisibility();
		}

		@Override public void onLoginStateChecked() {
			refreshUser();
			updateBadge();
			updateVisibility();
		}
	}

	private class UserChangeListener implements UserSession.UserListener {
		@Override
		public void onUserChanged(User user) {
			refreshUser();
			unreadCount = ChatManager.getUnreadCount(getContext());
			updateBadge();
			updateVisibility();
		}

		/**
		 * Logging out also closes the panel.
		 */
		@Override
		public void onUserCleared() {
			refreshUser();
			unreadCount = ChatManager.getUnreadCount(getContext());
			updateBadge();
			updateVisibility();
			// close the panel
			closePanel();
		}
	}

	class RecentListHandler implements RecentListBar.Listener {
		/**
		 * Lets helper classes such as LogoutRunnable reach the overlay.
		 */
		final TokTvOverlay overlay;

		private RecentListHandler() {
			overlay = TokTvOverlay.this;
		}

		@Override
		public void onOpenFriends() {
			Intent i = new Intent(activity, MainActivity.class);
			i.putExtra("showBack", true);
			i.putExtra("section", "friends");
			IntentLauncher.launch(activity, i);
		}

		@Override
		public void onLogoutRequested() {
			TokTvAuthHandler authHandler = TokTv.getAuthHandler();
			if (authHandler != null && authHandler.onLogoutActionRequested(activity))
				return;
			// The busy dialog stays up until the logout callback. An active call is ended first,
			// and logout goes ahead even if ending fails.
			TokTvAnalyticsHelper.trackEvent(activity, "User", "Logout", null, null);
			// fire logout handshake
			final BusyDialog dialog = new BusyDialog(activity);
			dialog.show();
			final Runnable logout = new LogoutRunnable(this, dialog);
			// if we had a call going on, hang up and fire handshake when done
			if (ConferenceManager.isInConference())
			{
				ConferenceManager.endConference(AppConfig.appContext, ConferenceManager.EndConferenceReason.HANGUP, new ConferenceManager.EndCallback() {
					@Override
					public void onConferenceEnded() {
						logout.run();
					}

					@Override
					public void onConferenceEndError(Exception e) {
						Log.e(TAG, "unable to complete end conference operation", e);
						logout.run();
					}
				});
			}
			else
			{
				logout.run();
			}
		}

		@Override
		public void onOpenMe() {
			TokTvAuthHandler authHandler = TokTv.getAuthHandler();
			if (!UserSession.isLoggedIn() && authHandler != null && authHandler.onLoginActionRequested(activity))
				return;
			Intent i = new Intent(activity, MainActivity.class);
			i.putExtra("showBack", true);
			i.putExtra("section", "me");
			IntentLauncher.launch(activity, i);
		}

		@Override
		public void onOpenChats() {
			Intent i = new Intent(activity, MainActivity.class);
			i.putExtra("showBack", true);
			i.putExtra("section", "chats");
			IntentLauncher.launch(activity, i);
		}

		@Override
		public void onGroupCallRequested(User bestFriend) {
			startCallWithUsers(new User[] { bestFriend });
		}
		@Override
		public void onVideoCallRequested(User bestFriend){
			// The progress stays up until the call joins or fails.
			showProgressAsync();
			ConferenceManager.callUser(activity, bestFriend, new ConferenceManager.CallCallback() {
				@Override
				public void onConferenceJoined() {
					hideProgressAsync();
				}

				@Override
				public void onConferenceError(Exception error) {
					hideProgressAsync();
					Toast.makeText(activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onChatUser(User user) {
			ChatActivity.start(activity, user);
		}

		@Override
		public void onChatRoom(int id) {
			ChatActivity.startWithRoom(activity, id);
		}

		@Override
		public void onVfcRoom(String id) {
			VFCActivity.start(activity, id);
		}
	}

	private class ConferenceEventListener extends ConferenceManager.ConferenceListenerAdapter {
		@Override
		public void onStarted(boolean group, User[] members) {
			refreshConferenceState();
			updateVisibility();
		}

		@Override
		public void onEnded() {
			refreshConferenceState();
			updateVisibility();
		}

		@Override
		public void onAdded(User user) {
			refreshConferenceState();
		}

		/**
		 * Removal only drops the user from the list, with no full state refresh.
		 */
		@Override
		public void onRemoved(User user) {
			recentList.removeUser(user);
		}

		@Override
		public void onAudioConnected(User user) {
			if (ConferenceManager.isGroupCall())
				recentList.setUserStatus(user, RecentListBar.UserStatus.CONNECTED);
			refreshConferenceState();
		}

		@Override
		public void onAudioDisconnected(User user) {
			if (ConferenceManager.isGroupCall())
				recentList.setUserStatus(user, RecentListBar.UserStatus.WAITING);
			refreshConferenceState();
		}
	}

	private class AdReceiver implements AdListenerRegistry.AdListener {
		@Override
		public void onAdReceived(final AdItem ad) {
			// Moves onto the UI thread before touching the queue. showNextAd takes the same lock
			// again, which Java monitors allow.
			post(new Runnable() {
				@Override
				public void run() {
					synchronized (adQueue) {
						adQueue.add(ad);
						// check if there are ads available to show
						showNextAd();
					}
				}
			});
		}
	}

	private class XmppStateHandler implements XmppConnection.XmppStateListener {
		@Override
		public void onConnectionProgress(float progress) {
			// do nothing
		}

		@Override
		public void onConnected() {
			connected = false;
			updateBadge();
			// The reset task is one shared runnable. Removing and reposting it restarts the
			// window. Example: a 10 s timeout posts it 10000 ms ahead.
			if (unreadCount > 0 && !forceButtonVisibility && unreadTimeoutSec > 0) {
				recentlyUnread = true;
				if (unreadResetTask == null) {
					unreadResetTask = new Runnable() {
						@Override
						public void run() {
							recentlyUnread = false;
							updateVisibility();
						}
					};
				} else {
					MAIN_HANDLER.removeCallbacks(unreadResetTask);
				}
				MAIN_HANDLER.postDelayed(unreadResetTask, unreadTimeoutSec * 1000L);
			}
			updateVisibility();
		}
	}

	private class ChatUnreadHandler implements ChatManager.ChatUnreadListener {
		@Override
		public void onUnreadCountChanged(int count) {
			int prevCount = unreadCount;
			unreadCount = count;
			updateBadge();
			// Only a rise in the count opens or restarts the window. Drops just update the badge.
			if (!connected && unreadCount > prevCount && !forceButtonVisibility && unreadTimeoutSec > 0) {
				recentlyUnread = true;
				if (unreadResetTask == null) {
					unreadResetTask = new Runnable() {
						@Override
						public void run() {
							recentlyUnread = false;
							updateVisibility();
						}
					};
				} else {
					MAIN_HANDLER.removeCallbacks(unreadResetTask);
				}
				MAIN_HANDLER.postDelayed(unreadResetTask, unreadTimeoutSec * 1000L);
			}
			updateVisibility();
		}
	}

	/**
	 * Mutable rectangle in overlay coordinates and pixels. The code replaces whole instances
	 * rather than editing fields.
	 */
	class FrameRect {
		float posX;
		float posY;
		float width;
		float height;

		FrameRect(float posX, float posY, float width, float height)
		{
			this.posX = posX;
			this.posY = posY;
			this.width = width;
			this.height = height;
		}
	}
}
