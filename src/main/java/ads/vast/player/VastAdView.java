/*
 * Shows VAST and VMAP video ads over a content player, which it reaches through the IPlayer field.
 * An ad tag response is parsed into AdsModel lists in adsByOffset, keyed by time offset, with
 * "start" for pre-roll, and parseAds then starts checkAds as a one-second polling loop on
 * adsContainer. Each tick compares the content position with those keys and puts the chosen list
 * into currentAds, which is the same list object the map holds. It then either runs a mid-roll
 * countdown or calls showAd, which plays the ad at numIndex in an ExoMedia VideoView created on
 * first use. Playback callbacks and updateProgress drive advanceAd through the list, and
 * sendTrackingEvents reports each step to the listener and, when an ad is given, to its first
 * matching tracking URL.
 */
package ads.vast.player;

import app.vast.model.AdsLog;
import app.vast.model.AdsModel;
import app.vast.model.MediaFile;
import app.vast.model.VastDocument;
import app.vast.xml.AdsConstants;
import app.vast.xml.TimeFormatter;
import app.vast.xml.XmlTools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.solvevia.playerads.customviews.CircularProgressBar;
import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.natives.APIRequest;
import com.ynsuper.parservast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the prepared, completion and error listener of its own ad VideoView, so those callbacks
 * drive the move from one ad to the next.
 */
public class VastAdView extends RelativeLayout implements OnPreparedListener, OnCompletionListener, OnErrorListener  {

    public static final String LOG_TAG = "VastAdView";

    public IPlayer player;
    public ImageView muteButton;
    public LinearLayout beforeAdsContainer;
    public boolean prepared;

    public ProgressBar videoProgress;
    public FrameLayout adsContainer;
    public TextView adsCountText;
    public TextView adsTitleText;
    public TextView skipText;
    public TextView learnMoreText;
    public String skipLabel;
    public ProgressBar loadingProgress;
    /**
     * Seconds left before the current ad may be skipped; updateProgress recomputes it each tick
     * from the static AdsConstants.defaultSkipOffset, which showAd sets for each ad.
     */
    public long skipOffset = AdsConstants.defaultSkipOffset;
    public VideoView videoView;

    /**
     * Keeps runableRequestAds from running twice at once; it stays set if the request is
     * interrupted, until reset() clears it.
     */
    public boolean loadingAds;
    /**
     * Set for the body of one checkAds tick; a tick that finds it set only reschedules itself.
     */
    public boolean checkingAds = false;
    public OnAdsEventListener adsEventListener;
	public boolean muted = false;
    public float volume;

    public Runnable progressRunnable;
    /**
     * True from the moment an ad is started until advanceAd stops it; while true, checkAds only
     * reschedules itself, so no second ad is picked.
     */
    public boolean adPlaying;
    public Runnable checkAdsRunnable;
    /**
     * Media URLs of ads already started in this session; showAd will not start an ad whose chosen
     * URL is already here.
     */
    public List<String> shownAdKeys = new ArrayList<>();
    /**
     * Ads grouped by break under the key that getParentPath returns or a TimeFormatter string,
     * with checkAds reading "start" for pre-roll and "end" for post-roll. A break's list is
     * emptied in place when it finishes, so the sum of list sizes counts ads still to play.
     */
    public Map<String, List<AdsModel>> adsByOffset = new HashMap<>();
    /**
     * List of the break being played; checkAds assigns it straight from adsByOffset, so clearing
     * it also empties that break's entry in the map.
     */
    public List<AdsModel> currentAds = new CopyOnWriteArrayList<>();
    /**
     * Interrupted by reset() to abandon an ad request in flight.
     */
    public Thread requestThread;
    public String adTagUrl;
    /**
     * Start and quartile flags for the ad at numIndex, so updateProgress fires each of those
     * events once per ad; advanceAd and reset() clear them.
     */
    public boolean firstQuartileSent;
    public boolean midpointSent;
    public boolean thirdQuartileSent;
    public boolean startSent;
    /**
     * True during a mid-roll countdown: onPrepared then only marks the ad prepared instead of
     * starting it, and checkAds starts it when the countdown ends.
     */
    public boolean inAdBreak;
    /**
     * Remaining ticks of the mid-roll countdown, from TIME_CHECK_ADS_BEFORE down to -1; it goes
     * back to TIME_CHECK_ADS_BEFORE after each break.
     */
    public int skipCountdown = TIME_CHECK_ADS_BEFORE;
    public CircularProgressBar countdownProgress;

    /**
     * Fetches the ad tag and hands a non-empty response to parseAds; with no tag or an empty
     * response it reports noAdsToShow and resumes the content player, so content is not left
     * waiting for ads.
     */
    public Runnable runableRequestAds = new Runnable() {
        @Override
        public void run() {
            // A second run while one is in progress returns at once.
            if(loadingAds) {
                return;
            }
            loadingAds = true;
            if(!TextUtils.isEmpty(adTagUrl)){
                final String xml = APIRequest.getRequest(adTagUrl);
                // reset() interrupts a request in flight; its response is dropped.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if(!TextUtils.isEmpty(xml)){
                    Log.d(LOG_TAG, "runableRequestAds xml ");
                    parseAds(xml);

                }else{
                    Log.d(LOG_TAG, "runableRequestAds xml isEmpty");
                    sendTrackingEvents(null, AdsEvent.EventType.noAdsToShow);
                    Log.d(LOG_TAG, "vastModel2 onResponse: " + "null");
                    player.resume();
                }
            }else{
                player.resume();
                Log.d(LOG_TAG, "runableRequestAds xml isEmpty");
                sendTrackingEvents(null, AdsEvent.EventType.noAdsToShow);
                Log.d(LOG_TAG, "vastModel2 onResponse: " + "null");
            }
            // Not reached on the interrupted path above, so loadingAds stays true there until
            // reset().
            loadingAds = false;
        }
    };

    /**
     * Inflates the ad layout into this view, binds its child views, then wires the listeners.
     * initListeners has to run here because it creates progressRunnable and checkAdsRunnable,
     * which reset(), parseAds and onPrepared later post or remove.
     */
    public VastAdView(Context context) {
        super(context);
        RelativeLayout.inflate(getContext(), R.layout.video_player_vast,this);

        loadingProgress = findViewById(R.id.prgress_loading_ads);
        muteButton = findViewById(R.id.image_mute);
        adsCountText = findViewById(R.id.text_number_of_ads);
        adsTitleText = findViewById(R.id.text_ads_title);
        countdownProgress = findViewById(R.id.progress_time_before);
        learnMoreText = findViewById(R.id.text_learn_more);
        adsContainer = findViewById(R.id.view_container_ads);
        beforeAdsContainer = findViewById(R.id.linear_progress_show_ads_before);
        skipText = findViewById(R.id.text_skip_ads);
        videoProgress = findViewById(R.id.progress_current_position);

        skipLabel = getResources().getString(R.string.string_can_skip_after);

        initListeners();
        sendTrackingEvents(null, AdsEvent.EventType.creativeView);
    }


    /**
     * Orders renditions by pixel area, width times height, and does not return 0: equal areas
     * compare as 1. Example: 640x360 (230400) against 1280x720 (921600) gives -1, so the smaller
     * one sorts first.
     */
    public static int compareRenditions(MediaFile item1, MediaFile item2) {
        int item1Dimensions = item1.width * item1.height;
        int item2Dimensions = item2.width * item2.height;
        return item1Dimensions >= item2Dimensions ? 1 : -1;
    }

    /**
     * Lead time in seconds: mid-roll keys are looked up this far ahead of the playhead, and the
     * countdown shown before a mid-roll starts at this value.
     */
    private static final int TIME_CHECK_ADS_BEFORE = 5;

    /**
     * Returns the view to its idle state: abandons any request, stops both polling loops, forgets
     * every break and shown ad, drops the ad VideoView and hides all controls. The content player
     * is not touched.
     */
    public void reset() {
        try {
            // A null requestThread throws here and is absorbed by the catch, so reset() also works
            // before any request was made.
            requestThread.interrupt();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        loadingAds = false;
        adsContainer.removeCallbacks(checkAdsRunnable);
        removeCallbacks(progressRunnable);
        shownAdKeys.clear();
        adsByOffset.clear();
        if(currentAds != null){
            currentAds.clear();
        }
        adPlaying = false;
        checkingAds = false;
        numIndex = 0;
        skipCountdown = TIME_CHECK_ADS_BEFORE;
        startSent = false;
        thirdQuartileSent = false;
        midpointSent = false;
        firstQuartileSent = false;
        if (videoView != null) {
            try {
				adsContainer.removeView(videoView);
				adsContainer.removeAllViews();
                videoView = null;
            } catch (Exception e) {
            }
        }
        prepared = false;
        inAdBreak = false;
        skipOffset = AdsConstants.defaultSkipOffset;
        adPlaying = false;
        setControlsVisibility(View.GONE);
	}

    /**
     * Index of the ad being played within currentAds; advanceAd moves it on and sets it back to 0
     * when the list is done.
     */
    public int numIndex;

    /**
     * Moves to the next ad of the break. Past the last one it empties the break's list, rewinds
     * the content a little, removes the ad VideoView with a fade-out and hides the controls.
     * Otherwise it stops the current ad and clears adPlaying, so the next checkAds tick passes
     * currentAds.get(numIndex) to showAd.
     */
    public void advanceAd() {
        numIndex ++;
        startSent = false;
        thirdQuartileSent = false;
        midpointSent = false;
        firstQuartileSent = false;
        // Clearing this shared list means the break no longer has ads to show on later ticks.
        if(numIndex >= currentAds.size()){
            currentAds.clear();
            numIndex = 0;
            int curentTime = player.getCurentTime();
            int duration = player.getDuration();
            // -1000 means no seek. The content is rewound 2000 ms, to 0 when that would go
            // negative, and left alone once the position has reached the duration: 62400 gives
            // 60400, 1500 gives 0.
            int seek = -1000;
            if (curentTime - 2000 > 0) {
                if (curentTime < duration) {
                    seek = curentTime - 2000;
                } else {
                    seek = -1000;
                }
            } else {
                seek = 0;
            }

            // contentresumerequested is reported only when a seek was made.
            if (seek != -1000) {
                player.seekTo(seek);
                sendTrackingEvents(null, AdsEvent.EventType.contentresumerequested);
            }
            if (videoView != null) {
                videoView.reset();
            }
            try {
                adsContainer.removeView(videoView);
                adsContainer.removeAllViews();
                videoView = null;
            } catch (Exception e) {
            }
            Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_ads);
            adsContainer.startAnimation(fadeOut);
            setControlsVisibility(View.GONE);
            adPlaying = false;
            inAdBreak = false;
        }else{
            // More ads remain in the break: only playback stops here, and the VideoView stays in
            // place to be reused for the next one.
            if(videoView != null)
            videoView.stopPlayback();
            adPlaying = false;
            Log.i(LOG_TAG, "checkProgressAds : >= 99 : " + 99 + "%   currentListVast: " + currentAds.get(0).getAdTitle());
        }


    }

    /**
     * Styles the progress views and sets up the click handlers. It also creates progressRunnable
     * and checkAdsRunnable as method references held in fields, so the same objects are posted and
     * later cancelled by removeCallbacks.
     */
    public final void initListeners() {
        loadingProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_progress_ads), PorterDuff.Mode.SRC_IN);

        videoProgress.setMax(100);
        videoProgress.setProgress(0);
        // The countdown ring runs down from TIME_CHECK_ADS_BEFORE, which is also skipCountdown's
        // start value.
        countdownProgress.setmMaxProgress(TIME_CHECK_ADS_BEFORE);
        countdownProgress.setTextColor(Color.WHITE);
        countdownProgress.setProgress(TIME_CHECK_ADS_BEFORE);

		// Opens the current ad's click-through URL with ACTION_VIEW and reports clicked; an empty
		// list, a bad index or no activity to handle the intent ends in the catch without a click
		// event.
		learnMoreText.setOnClickListener((View v) -> {
            try {
                AdsModel currentAd = currentAds.get(numIndex);

                if (!TextUtils.isEmpty(currentAd.getVideoClicks().getValue())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentAd.getVideoClicks().getValue()));
                    getContext().startActivity(intent);
                    sendTrackingEvents(currentAds.get(numIndex), AdsEvent.EventType.clicked);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        skipText.setOnClickListener((View v) -> {
        	skipCurrentAd();
        });

        // Toggles sound only once the ad is prepared, and taps before that change nothing;
        // unmuting restores the volume saved by attachVideoView rather than a fixed level.
        muteButton.setOnClickListener((View v)-> {
            if(videoView != null && prepared){
                if(!this.muted){
					muteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_mute));
                    videoView.setVolume(0);
                    sendTrackingEvents(null, AdsEvent.EventType.mute);
                }else{
                    muteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_unmute));
                    videoView.setVolume(volume);
                    sendTrackingEvents(null, AdsEvent.EventType.unmute);
                }
                muted = !muted;
            }
        });

		this.progressRunnable = this::updateProgress;
		this.checkAdsRunnable = this::checkAds;
    }

	/**
     * Skips the current ad and moves on to the next one.
     */
    public void skipCurrentAd() {
        // get throws when currentAds has no ad at numIndex; the catch drops the skipped event so
        // that advanceAd still runs.
        try {
            sendTrackingEvents(currentAds.get(numIndex), AdsEvent.EventType.skipped);
        } catch (Exception e) {
        }
        advanceAd();
    }

    @Override
    public void onPrepared() {
        // prepared is read by the mute button, setMuted and the end of the mid-roll countdown.
        prepared = true;
        // During a mid-roll countdown the ad is only buffered, and checkAds starts it once
        // skipCountdown drops below 0. Otherwise it starts now, and the stored mute state is
        // applied, which setMuted skipped while the ad was unprepared.
        if (!inAdBreak) {
            loadingProgress.setVisibility(GONE);
            videoView.start();
            setMuted(muted);
            AdsModel currentVast = null;
            if(currentAds != null && currentAds.size() > 0){
                try {
                    currentVast = currentAds.get(numIndex);
                } catch (Exception e) {
                }
            }
            sendTrackingEvents(currentVast, AdsEvent.EventType.loaded);
        }
        // Progress updates start a second after preparation in both cases, then reschedule
        // themselves until onCompletion or reset() removes them.
        postDelayed(progressRunnable, 1000);
    }

    @Override
    public void onCompletion() {
        // Progress updates stop here and are scheduled again by onPrepared of the next ad.
        removeCallbacks(progressRunnable);
        if (currentAds != null) {
            // Completion is reported for the ad at numIndex before advanceAd changes that index.
            sendTrackingEvents(currentAds.get(numIndex), AdsEvent.EventType.complete);
            advanceAd();
        }
    }

    /**
     * Treats a playback error as a skip: skipped is reported for the failing ad and the break
     * moves on, then playError goes out without an ad. Returning true marks the error as handled.
     */
    @Override
    public boolean onError(Exception e) {
    	skipCurrentAd();
        sendTrackingEvents(null, AdsEvent.EventType.playError);
        Log.d(LOG_TAG, "onError Exception: " + e.getMessage());
        return true;
    }

    /**
     * Must run on a new videoView before it is used: it registers this view for the three playback
     * callbacks and saves the volume that unmuting restores.
     */
    public final void attachVideoView() {
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        volume = videoView.getVolume();
        // A zero volume would make unmute silent, so 0.5 is saved instead.
        if (volume <= 0) {
            volume = 0.5f;
        }
        muteButton.setImageResource(R.drawable.icon_unmute);
    }

    /**
     * Turns an ad response into entries of adsByOffset and then starts the checkAds loop. A
     * response whose AdsModel has media files is one inline ad. One without media files is read as
     * a VMAP, and the URL of each vmap:AdSource is fetched and parsed in turn, so the calling
     * thread blocks for every request.
     */
    public final void parseAds(String xml) {
        final Document document = XmlTools.parseDocument(xml);
        AdsModel vastModel = new AdsModel(document);
        int numberOfAds = vastModel.getMediaFiles().size();
        if (numberOfAds == 0) {
            // No media files: treat the response as a VMAP and load each ad break's source
            VastDocument vastDocument = new VastDocument(document);
            List<AdsModel> vastModels = new ArrayList<>(5);
            // Each vmap:AdSource child of an AdBreak becomes one AdsModel whose path is that
            // break's timeOffset attribute.
            final NodeList adbreaks = vastDocument.document.getElementsByTagName("vmap:AdBreak");
            for (int i = 0, l = adbreaks.getLength(); i < l; i++) {
                Node adbreakNode = adbreaks.item(i);
                String timeOffset = XmlTools.getAttribute(adbreakNode, "timeOffset");
                NodeList nodes = adbreakNode.getChildNodes();
                for (int j = 0; j < nodes.getLength(); j++) {
                    Node node = nodes.item(j);
                    if (node.getNodeName().equalsIgnoreCase("vmap:AdSource")) {
                        String adSourceUrl = node.getTextContent().trim();
                        String adsXml;
                        try {
                            // Lifts the StrictMode checks on the current thread so the blocking
                            // network call below is not flagged; the relaxed policy stays in force
                            // for that thread afterwards.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                            adsXml = APIRequest.getRequest(adSourceUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            adsXml = "";
                        }
                        // A failed fetch leaves adsXml empty, and an AdsModel is still built and
                        // added for it.
                        vastModel = new AdsModel(XmlTools.parseDocument(adsXml));
                        vastModel.path = timeOffset;
                        vastModels.add(vastModel);
                    }
                }
            }
            // Appends each VMAP ad to the list under its getParentPath() key, creating a
            // CopyOnWriteArrayList for a new key; ads that share a break keep document order.
            for (AdsModel adsFomat : vastModels) {
                String key = adsFomat.getParentPath();
                if (adsByOffset.containsKey(key)) {
                    List<AdsModel> oldArray = adsByOffset.get(key);
                    if (oldArray == null) {
                        oldArray = new CopyOnWriteArrayList<>();
                    }
                    oldArray.add(adsFomat);
                    adsByOffset.remove(key);
                    adsByOffset.put(key, oldArray);
                } else {
                    List<AdsModel> array = new CopyOnWriteArrayList<>();
                    array.add(adsFomat);
                    adsByOffset.put(key, array);
                }
            }
        } else {
            // The key is built from whole seconds plus TIME_CHECK_ADS_BEFORE so it matches what
            // checkAds looks up, e.g. 62400 ms gives 62, then 67. At 0 s no offset is added, so the
            // key formats as "00:00:00" and becomes "start".
            int currentTime = (player.getCurentTime() / 1000);
            String currentTimeStr;
            if (currentTime <= 0) {
                currentTimeStr = TimeFormatter.format(currentTime);
            }else{
                currentTimeStr = TimeFormatter.format(currentTime + TIME_CHECK_ADS_BEFORE);
            }
            // An offset carried by the ad itself wins, and only an empty one falls back to the
            // time-based key.
            String key = vastModel.getParentPath();
            if (TextUtils.isEmpty(key)) {
                if(currentTimeStr.equals("00:00:00")){
                    key = "start";
                }else{
                    key = currentTimeStr;
                }
            }
            // A zero offset from either source is stored under "start", the key checkAds reads for
            // pre-roll.
            if (key.equals("00:00:00")) {
                key = "start";
            }

            if (adsByOffset.containsKey(key)) {
                List<AdsModel> oldArray = adsByOffset.get(key);
                if (oldArray == null){
                    oldArray = new CopyOnWriteArrayList<>();
                }
                oldArray.add(vastModel);
                adsByOffset.remove(key);
                adsByOffset.put(key, oldArray);
            } else {
                List<AdsModel> array = new CopyOnWriteArrayList<>();
                array.add(vastModel);
                adsByOffset.put(key, array);
            }
            Log.d(LOG_TAG, "vastModel2 onResponse: " + key);
        }
    	// Polling is posted to adsContainer, so checkAds runs on its UI thread whichever thread
    	// parsed the response.
    	adsContainer.post(this.checkAdsRunnable);
    }

    /**
     * Returns the URL of the rendition selectRendition picks for this view's current size; showAd
     * and checkAds record this same value in shownAdKeys.
     */
    public final String getAdUrl(AdsModel vast) {
        MediaFile media = selectRendition(getWidth(), getHeight(), vast.getMediaFiles());
        return media.value;
    }

    /**
     * One polling tick, rescheduled every 1000 ms until no ads are left. It picks the break for
     * the content position and either counts down a mid-roll or shows the ad at numIndex. It then
     * decides whether any ad is left and, if none is, resumes the content and stops polling.
     */
    public final void checkAds() {
        // Busy or not yet wired: try again in a second without touching any state.
        if (adPlaying) {
            adsContainer.postDelayed(this.checkAdsRunnable, 1000);
            return;
        }
        if (checkingAds) {
            adsContainer.postDelayed(this.checkAdsRunnable, 1000);
            return;
        }
        if (player == null) {
            adsContainer.postDelayed(this.checkAdsRunnable, 1000);
            return;
        }

        boolean hideContainer = false;
        // Stays set until the end of the tick so that an overlapping call only reschedules.
        checkingAds = true;
        int duration = this.player.getDuration();
        int currentPosition = this.player.getCurentTime();

        // The key is looked up TIME_CHECK_ADS_BEFORE seconds ahead of the playhead, as parseAds
        // builds it. A mid-roll is therefore found about that many ticks before its offset, which
        // leaves room for the countdown. For example, at 62.4 s this looks up the key for second
        // 67.
        String currentTime = TimeFormatter.format((this.player.getCurentTime()/1000) + TIME_CHECK_ADS_BEFORE);

        Log.d(LOG_TAG, "currentPosition):  " + currentPosition + " duration:  " + duration );

        // Pre-roll applies up to the first second of content, post-roll once whole seconds reach
        // the duration, and mid-roll when a key exists for the position plus TIME_CHECK_ADS_BEFORE
        // seconds. Only mid-roll sets inAdBreak, so only mid-rolls get the countdown; the others go
        // straight to showAd.
        if (currentPosition <= 1000) {
            // Play before start
            inAdBreak = false;
            // currentAds becomes null when no pre-roll is stored, and content is paused here only
            // when one exists.
            currentAds = adsByOffset.get("start");
            if(currentAds != null && !currentAds.isEmpty()){
                this.player.pause();
            }
        } else if(currentPosition/1000 >= duration/1000){
            // Play after end
            inAdBreak = false;
            currentAds = adsByOffset.get("end");
            Log.d(LOG_TAG, "currentPosition):  " + currentPosition + " duration end :  " + duration );
        }else if (adsByOffset.containsKey(currentTime)) {
            // Ad break
            inAdBreak = true;
            // When no branch matches, currentAds and inAdBreak keep their values from the last
            // tick, so the countdown goes on after the playhead has moved past the looked-up key.
            currentAds = adsByOffset.get(currentTime);
        }

        if (currentAds != null && !currentAds.isEmpty()) {
            if (inAdBreak) {
                if(beforeAdsContainer.getVisibility() != View.VISIBLE){
                    beforeAdsContainer.setVisibility(View.VISIBLE);
                }
                countdownProgress.setProgress(skipCountdown);
                Log.d(LOG_TAG, "checkAdsBefore TIME_CHECK_ADS_BEFORE: " + skipCountdown);

                // Countdown just started: prepare the first ad of the break
                if(skipCountdown == TIME_CHECK_ADS_BEFORE){
                    Animation slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.translate_left_right);
                    beforeAdsContainer.startAnimation(slideIn);

                    // The ad is loaded during the countdown so it can buffer, and onPrepared only
                    // marks it prepared because inAdBreak is true. numIndex goes back to 0 so that
                    // each break starts from its first ad.
                    if (videoView == null) {
                        videoView = new VideoView(getContext());
                        attachVideoView();
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
                        adsContainer.addView(videoView, layoutParams);
                    }
                    if (videoView != null) {
                        videoView.stopPlayback();
                    }
                    prepared = false;
                    numIndex = 0;
                    if (currentAds != null && numIndex < currentAds.size()) {
                        AdsModel currentVast = currentAds.get(numIndex);
                        String adUrlReady = getAdUrl(currentVast);
                        if (!TextUtils.isEmpty(adUrlReady)) {
                            // selectRendition runs again on the same list and size, so this URI
                            // matches adUrlReady.
                            final Uri contentUri = Uri.parse(selectRendition(getWidth(), getHeight(),
                                    currentVast.getMediaFiles()).getValue());
                            videoView.setVideoURI(contentUri);
                            sendTrackingEvents(currentVast, AdsEvent.EventType.adbreakready);
                        }
                    }
                }
                // The countdown takes seven ticks: skipCountdown enters at 5, 4, 3, 2, 1 and 0 and
                // is decremented each time, and the ad starts on the tick it enters at -1. That is
                // about six seconds after the break was found, so with the key five seconds ahead
                // the ad starts roughly one second past the break's offset.
                if(skipCountdown < 0){
                    Animation lateralSlide = AnimationUtils.loadAnimation(getContext(), R.anim.translate_right_left);
                    beforeAdsContainer.startAnimation(lateralSlide);

                    inAdBreak = false;
                    skipCountdown = TIME_CHECK_ADS_BEFORE;
                    beforeAdsContainer.setVisibility(View.GONE);
                    // If the ad is not prepared yet, it is not started here. inAdBreak is now
                    // false, so onPrepared starts it when preparation finishes. Started here, it
                    // pauses content, shows its title and counts as shown, as showAd does.
                    if (this.prepared && this.videoView != null) {
                        setControlsVisibility(View.VISIBLE);
                        loadingProgress.setVisibility(View.GONE);
                        adPlaying = true;
                        player.pause();
                        sendTrackingEvents(currentAds.get(numIndex), AdsEvent.EventType.contentpauserequested);
                        adsTitleText.setText(currentAds.get(numIndex).getAdTitle());
                        shownAdKeys.add(getAdUrl(currentAds.get(numIndex)));
                        videoView.start();
                    }
                    beforeAdsContainer.setVisibility(View.GONE);
                } else {
                    skipCountdown -= 1;
                }
            } else if (adsContainer.getVisibility() != View.VISIBLE || numIndex < currentAds.size()) {
                try {
                    Log.d(LOG_TAG, "checkAds numberOfAds multi " + numIndex + " of " + currentAds.size() );
                    showAd(currentAds.get(numIndex));
                } catch (Exception e) {
                    skipCurrentAd();
                    e.getMessage();
                }
            }
        }

        checkingAds = false;

        // Ads are finished only when no ad is left in the current list and no ad is left under any
        // offset key: advanceAd clears each break's list, which adsByOffset holds, once it ends.
        int numberOfAds = 0;
        // A list under any key keeps the loop alive, including a break that has not been reached
        // yet.
        for (List<AdsModel> ads : adsByOffset.values()) {
            numberOfAds += ads.size();
        }
        // currentAds is null when this tick's pre- or post-roll lookup found no stored list.
        if (currentAds == null || numIndex >= currentAds.size()) {
            if(numberOfAds == 0) {
                hideContainer = true;
            }
        }

        if (hideContainer) {

            adsContainer.removeCallbacks(checkAdsRunnable);
            //NO MORE ADS ARE REMAIN, START CONTENT VIDEO

            if(currentAds == null || currentAds.isEmpty()){
                sendTrackingEvents(null, AdsEvent.EventType.alladscompleted);
            }else{
                try {
                    sendTrackingEvents(currentAds.get(numIndex), AdsEvent.EventType.alladscompleted);
                } catch (Exception e) {
                }
            }
            // The loop is not rescheduled after this, so polling only starts again when
            // checkAdsRunnable is posted anew, as parseAds does.
            this.player.resume();
            return;
        }
        adsContainer.postDelayed(this.checkAdsRunnable, 1000);
    }

    /**
     * Notifies the listener first, when one is set, for every event including those without an ad.
     * With an ad, it collects the Tracking URLs of all linear and non-linear creatives, inline or
     * wrapper, grouped by event name. It then requests only the first URL stored for this event
     * type, and the document is queried again on each call.
     */
    public final void sendTrackingEvents(final AdsModel currentVast, final AdsEvent.EventType eventType) {
    	OnAdsEventListener listener = adsEventListener;
        AdsEvent event = new AdsEvent() {
            @Override
            public AdsEvent.EventType getType() {
                return eventType;
            }

            @Override
            public AdsModel getAds() {
                return currentVast;
            }
        };
    	if(listener != null) {
            listener.onAdsEventListener(event);
        }

        if(currentVast == null)
            return;

        // Collect the tracking URLs of the ad, grouped by event type
        AdsLog.log(AdsModel.logTag, "getTrackingUrls");
        Map<AdsEvent.EventType, List<String>> trackingUrls = new HashMap<>();
        XPath xPath = XPathFactory.newInstance().newXPath();
        try {
            NodeList trackings = (NodeList) xPath.evaluate("/VAST/Ad/InLine/Creatives/Creative/Linear/TrackingEvents/Tracking|/VAST/Ad/InLine/Creatives/Creative/NonLinearAds/TrackingEvents/Tracking|/VAST/Ad/Wrapper/Creatives/Creative/Linear/TrackingEvents/Tracking|/VAST/Ad/Wrapper/Creatives/Creative/NonLinearAds/TrackingEvents/Tracking",
                    currentVast.document, XPathConstants.NODESET);
            if (trackings != null) {
                for (int i = 0; i < trackings.getLength(); i++) {
                    Node node = trackings.item(i);
                    // A Tracking node without an event attribute throws here, and the outer catch
                    // then drops the whole map, so no URL is requested on this call.
                    String eventName = node.getAttributes().getNamedItem("event").getNodeValue();
                    AdsEvent.EventType trackingType;
                    try {
                        // Event names must equal an EventType constant exactly, because valueOf is
                        // case-sensitive; other names are skipped.
                        trackingType = AdsEvent.EventType.valueOf(eventName);
                    } catch (IllegalArgumentException e) {
                        if (AdsLog.enabled) {
                            System.out.println(AdsModel.logTag + " : " + "Event:" + eventName + " is not valid. Skipping it.");
                        }
                        continue;
                    }
                    String trackingUrl = XmlTools.getText(node);
                    if (trackingUrls.containsKey(trackingType)) {
                        trackingUrls.get(trackingType).add(trackingUrl);
                    } else {
                        List<String> urls = new ArrayList<>();
                        urls.add(trackingUrl);
                        trackingUrls.put(trackingType, urls);
                    }
                }
            }
        } catch (Exception e) {
            AdsLog.log(AdsModel.logTag, e.getMessage(), e);
            trackingUrls = null;
        }

        if (trackingUrls != null) {
    		if(trackingUrls.containsKey(eventType)) {
    			List<String> urlList = trackingUrls.get(eventType);
    			if(urlList != null && urlList.size() > 0) {
                    try {
                        // Only the first URL is requested, so with two start trackers the second
                        // one is not called; failures of the request are ignored.
                        APIRequest.postRequest(urlList.get(0));
                    } catch (Exception e) {
                    }
    			}
    		}
    	}
    }

    /**
     * Starts the given ad unless its chosen URL is already in shownAdKeys, and sets it up in full:
     * content paused, controls shown, URI set, skip offset read and the counter filled. Playback
     * itself begins in onPrepared, which sees inAdBreak as false on this path.
     */
    public final void showAd(AdsModel ad) {
        MediaFile mediafile = selectRendition(this.getWidth(), this.getHeight(), ad.getMediaFiles());
        String adUrl = mediafile.value;
        boolean alreadyShown = false;
        if (shownAdKeys != null) {
            alreadyShown = shownAdKeys.contains(adUrl);
        } else {
            shownAdKeys = new CopyOnWriteArrayList<>();
        }

        // An ad already shown is passed over: while content plays nothing happens, otherwise
        // skipCurrentAd moves numIndex on.
        if (alreadyShown) {
            Log.d(LOG_TAG, "Available Ads loaded");
            if (player.isPlaying()) {
                return;
            }
            skipCurrentAd();
            return;
        }
        player.pause();

        // Recorded before playback starts, so later ticks do not start this ad again.
        shownAdKeys.add(adUrl);

        skipText.setVisibility(View.GONE);

        if (videoView == null) {
            videoView = new VideoView(getContext());
            attachVideoView();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            adsContainer.addView(videoView,layoutParams);
        }
        // The fade-in runs only for the first ad of a break.
        if (numIndex <= 0) {
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_ads);
            adsContainer.startAnimation(fadeIn);
        }
        videoProgress.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        muteButton.setVisibility(View.VISIBLE);
        learnMoreText.setVisibility(View.VISIBLE);
        adsContainer.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        adsTitleText.setVisibility(View.VISIBLE);
        adsTitleText.setText(ad.getAdTitle());


        // Stops whatever the reused VideoView was playing before the new URI is set.
        if(videoView != null){
            try {
                videoView.stopPlayback();
            } catch (Exception e) {
            }
        }

        Uri contentUri = null;
        try {
            contentUri = Uri.parse(adUrl);
            if (contentUri == null) {
                throw new NullPointerException("Adverts uri is null.");
            }
        } catch (Exception e) {
            skipCurrentAd();
            return;
        }

        if (contentUri != null) {
            videoView.setVideoURI(contentUri);
            sendTrackingEvents(ad, AdsEvent.EventType.adbuffering);
            // Used when the ad has no Linear element; with several, the loop below keeps the
            // attribute of the last one.
            String skipoffset = "00:00:05";
            try {
                AdsLog.log(AdsModel.logTag, "getLinearAttributes");
                XPath xPath = XPathFactory.newInstance().newXPath();
                try {
                    // To start with Ad Linear
                    String linearExpression = "//Linear";
                    NodeList linears = (NodeList) xPath.evaluate(linearExpression, ad.document, XPathConstants.NODESET);
                    if (linears != null) {
                        for (int i = 0; i < linears.getLength(); i++) {
                            Node node = linears.item(i);
                            skipoffset = XmlTools.getAttribute(node, "skipoffset");
                        }
                    }
                } catch (Exception ex) {
                    AdsLog.log(AdsModel.logTag, ex.getMessage(), ex);
                    skipoffset = null;
                }
            } catch (Exception e) {
                skipoffset = null;
            }

            try {
                // Only hh:mm:ss is accepted, so "00:00:15" gives 15 seconds. A missing attribute,
                // a percentage or a value with milliseconds such as "00:00:05.000" fails to parse
                // and falls back to 6.
                String[] split = skipoffset.split(":");
                int hours = Integer.parseInt(split[0]);
                int minutes = Integer.parseInt(split[1]);
                int seconds = Integer.parseInt(split[2]);
                // The result goes into a static field, so it is shared by every VastAdView and
                // read by updateProgress.
                AdsConstants.defaultSkipOffset = (hours * 3600) + (minutes * 60) + seconds;
            } catch (Exception e) {
                AdsConstants.defaultSkipOffset = 6;
            }
            skipOffset = AdsConstants.defaultSkipOffset;
            // For example, the second of three ads reads "2 of 3 Ads"; a single ad hides the
            // counter.
            if (currentAds.size() > 1) {
                adsCountText.setVisibility(View.VISIBLE);
                adsCountText.setText(String.format("%d of %d Ads", numIndex + 1, currentAds.size()));
            } else {
                adsCountText.setVisibility(View.GONE);
                adsCountText.setText("");
            }
            if (adsEventListener != null) {
                sendTrackingEvents(ad, AdsEvent.EventType.loaded);
            }
        }

        // Set here, before the ad is prepared, so checkAds leaves it alone while it buffers.
        adPlaying = true;
        sendTrackingEvents(currentAds.get(numIndex), AdsEvent.EventType.contentpauserequested);
    }

    /*
    * Desc: select the smallest MediaFile that covers the given size,
    * or the biggest one if none does
    *
    * Return: MediaFile selected
     */
    public final MediaFile selectRendition(int width, int height, List<MediaFile> renditions) {
        // Sort all renditions from smallest resolution to biggest rendition
        Collections.sort(renditions, VastAdView::compareRenditions);

        // The list passed in is sorted in place. Example: a 1080x607 view with 640x360, 1280x720
        // and 1920x1080 gets 1280x720; before layout, at 0x0, the smallest one matches. An empty
        // list yields this new MediaFile.
        MediaFile rendition = new MediaFile();

        // Select rendition which is as close as possible to the view dimensions
        for (MediaFile item : renditions) {
            if (item.width >= width && item.height >= height) {
                return item;
            }
        }

        if(rendition.value == null){
            if(renditions.size() > 0){
                try {
                    return renditions.get(renditions.size() - 1);
                } catch (Exception e) {
                }
            }
        }

        return rendition;
    }

    /**
     * Runs once a second while an ad is loaded: it sends adprogress, fires each start and quartile
     * event once, moves the progress bar and updates the skip label.
     */
    @SuppressLint("SetTextI18n")
    public final void updateProgress() {
        if (videoView == null) {
            return;
        }
        // Get Current Position
        final long position = videoView.getCurrentPosition();
        // Get video Duration
        final long duration = videoView.getDuration();

        // Example: 30000 of 40000 ms gives 75. While the duration is still 0, 0 / 0f is NaN, which
        // casts to 0.
        final int percent = (int) (position / (float) duration * 100);
        try {
            sendTrackingEvents(currentAds.get(numIndex), AdsEvent.EventType.adprogress);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The chain fires at most one event per tick, and only the highest stage reached: a jump
        // from 10% to 80% sends thirdQuartile but neither firstQuartile nor midpoint for this ad.
        if (percent >= 75) {
            if(!thirdQuartileSent) {
                Log.i(LOG_TAG, "checkProgressAds : >= " + 75 + " : " + percent + "%   numberAdsShow: " + numIndex);
                sendTrackingEvents(currentAds.get(numIndex), AdsEvent.EventType.thirdQuartile);
                thirdQuartileSent = true;
            }
        } else if(percent >= 50) {
            if(!midpointSent) {
                Log.i(LOG_TAG, "checkProgressAds : >= " + 50 + " : " + percent + "%   numberAdsShow: " + numIndex);
                sendTrackingEvents(currentAds.get(numIndex), AdsEvent.EventType.midpoint);
                midpointSent = true;
            }
        }else if(percent >= 25) {
            if(!firstQuartileSent) {
                Log.i(LOG_TAG, "checkProgressAds : >= " + 25 + " : " + percent + "%   numberAdsShow: " + numIndex);
                sendTrackingEvents(currentAds.get(numIndex), AdsEvent.EventType.firstQuartile);
                firstQuartileSent = true;
            }
        }else {
            if(percent >= 0 && !startSent) {
                Log.i(LOG_TAG, "checkProgressAds : >= " + 0 + " : " + percent + "%   numberAdsShow: " + numIndex);
                sendTrackingEvents(currentAds.get(numIndex), AdsEvent.EventType.start);
                startSent = true;
            }
        }

        videoProgress.setProgress(percent);
        // Example: with a 15 s offset and the ad at 4000 ms this leaves 11, shown after skipLabel
        // with the button disabled; at 0 or below the button becomes active.
        skipOffset = AdsConstants.defaultSkipOffset - videoView.getCurrentPosition() / 1000;

        // The countdown label is visible only while the ad is actually playing.
        if (skipOffset > 0) {
            if(videoView.isPlaying()){
                skipText.setVisibility(View.VISIBLE);
            }else{
                skipText.setVisibility(View.GONE);
            }
            skipText.setText(skipLabel + " " + skipOffset);
            skipText.setEnabled(false);
        } else {
            skipText.setText(getContext().getString(R.string.string_skipable));
            skipText.setEnabled(true);
        }
        // Reschedules itself; onCompletion and reset() are what stop it.
        postDelayed(progressRunnable, 1000);
    }

    /**
     * Records the mute state but applies it only when the ad is prepared. onPrepared calls this
     * again with the stored value, so a choice made earlier takes effect when playback starts.
     */
    public final void setMuted(boolean mute) {
        if (videoView == null) {
            muted = mute;
            return;
        }
        if (prepared) {
            if (mute) {
				muteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_mute));
                videoView.setVolume(0);
                sendTrackingEvents(null, AdsEvent.EventType.mute);
            } else {
                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_unmute));
                videoView.setVolume(volume);
                sendTrackingEvents(null, AdsEvent.EventType.unmute);
            }
        }
        muted = mute;
    }

    /**
     * Shows or hides all nine ad overlay views together, including the ad container and the
     * countdown box.
     */
    public final void setControlsVisibility(int visibility) {
        loadingProgress.setVisibility(visibility);
        videoProgress.setVisibility(visibility);
        beforeAdsContainer.setVisibility(visibility);
        muteButton.setVisibility(visibility);
        learnMoreText.setVisibility(visibility);
        skipText.setVisibility(visibility);
        adsCountText.setVisibility(visibility);
        adsContainer.setVisibility(visibility);
        adsTitleText.setVisibility(visibility);
    }

}
