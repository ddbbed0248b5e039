/*
 * Decides, on each showInterstitial call, whether to show a preloaded interstitial ad. At
 * construction, a JSON config is fetched on a background thread. When the config parses, its entry
 * for today sets whether ads show and how often; otherwise a built-in weekday rule applies. The
 * call counter and the show decision are static, so every instance shares them. A request that
 * arrives before the ad has loaded is parked in pendingShow and completed from the load callback.
 */
package com.mivoro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To Display Interstitial Ad
 *
 */

public class InterstitialAdManager {


	/**
	 * This field is static, so setInterval on any instance changes the delay for all of them.
	 */
	private static int adIntervalMs=1000;
	InterstitialAd interstitial = null;
    Activity activity = null;
    
    //Without a config:
    //on monday + tuesday  => every other launch
    //on wednesday + thursday => every 3rd launch
    //on friday+saturday+sunday => all launches
    private boolean pendingShow = false;
    /**
     * The fetch thread writes this field and the show path reads it, hence volatile. An empty
     * value means there is no usable config.
     */
    volatile String json="";
    URL configUrl = null;
    
    public InterstitialAdManager(Activity activity,String fbUnitID,Integer admobUnitID){// Unused: fbUnitID
    	this.activity=activity;
        interstitial = new InterstitialAd(this.activity);
        // admobUnitID is a string resource id, which is looked up to get the unit id.
        interstitial.setAdUnitId(this.activity.getResources().getString(admobUnitID));
        interstitial.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        log("onAdLoaded ... " + pendingShow);
                        // Completes a show that showInterstitial deferred because the ad had not
                        // loaded yet.
                        if (pendingShow){
                            log("Lets showInterstitial");
                            maybeShowAd();
                        }
                    }
                }
        );
    	AdRequest adRequest = new AdRequest.Builder().build();
    	interstitial.loadAd(adRequest);
        try {
            configUrl = new URL("https://www.config-host.example/ads_config.json");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					fetchConfig();
				}catch(Exception ex){ex.printStackTrace();}
			}
		}).start();
    	log("JSON = " + json);
    }

    /**
     * Counts calls to maybeShowAd across all instances. Both show rules test its value before the
     * increment.
     */
    private static int showCount=0;
    
    // Logging is disabled
    private void log(String message) {
	}

	private static boolean shouldShow=true;//If shouldShow==false, no ad is shown
	
	/**
	 * Returns true when the config decides, and in that case shouldShow holds the answer. The
	 * screen section falls back to Default when VideoCutView is absent. All seven day objects must
	 * exist, and today's object needs both show and show_count; if any is missing, false is
	 * returned and the caller decides. A show value other than "true", in any letter case, turns
	 * ads off for the day.
	 */
	private boolean shouldShowFromConfig(){
    	int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    	try {
			JSONObject root = new JSONObject(json);
			JSONObject appConfig = root.getJSONObject("ReverseVideo");
			JSONObject screenConfig=null;
			try{
				screenConfig = appConfig.getJSONObject("VideoCutView");
			}catch(JSONException ex){
				screenConfig = appConfig.getJSONObject("Default");
			}
			JSONObject mon = screenConfig.getJSONObject("mon");
			JSONObject tue = screenConfig.getJSONObject("tue");
			JSONObject wed = screenConfig.getJSONObject("wed");
			JSONObject thu = screenConfig.getJSONObject("thu");
			JSONObject fri = screenConfig.getJSONObject("fri");
			JSONObject sat = screenConfig.getJSONObject("sat");
			JSONObject sun = screenConfig.getJSONObject("sun");
			JSONObject todayConfig = null;
			switch(day){
				case Calendar.MONDAY	: todayConfig=mon;break;
				case Calendar.TUESDAY	: todayConfig=tue;break;
				case Calendar.WEDNESDAY	: todayConfig=wed;break;
				case Calendar.THURSDAY	: todayConfig=thu;break;
				case Calendar.FRIDAY	: todayConfig=fri;break;
				case Calendar.SATURDAY	: todayConfig=sat;break;
				case Calendar.SUNDAY	: todayConfig=sun;break;
				default					: todayConfig=mon;break;
			}
			try {
				String shouldShowString = todayConfig.getString("show");
				String showCountString = todayConfig.getString("show_count");
				boolean showToday = Boolean.parseBoolean(shouldShowString);
				if (!showToday) {
					InterstitialAdManager.shouldShow = false;
				} else {
					// A non-numeric count goes to the NumberFormatException branch and leaves the
					// config undecided.
					Integer showEveryN = Integer.parseInt(showCountString);
					if (showEveryN > 0) {
						// The count is taken before its increment. With n = 3, counts 1, 4, 7
						// show. With n = 1 or n <= 0, every call shows.
						showToday = (showCount % showEveryN == 1 % showEveryN);
					}
					InterstitialAdManager.shouldShow = showToday;
				}
				return true;
			} catch(JSONException ex){
				log("J " + ex.getMessage());
			} catch(NumberFormatException ex){
				log("K " + ex.getMessage());
			}
		} catch (JSONException ex) {
    		log("L " + ex.getMessage());
		}
    	
    	return false;
    }
    
    /**
     * Lines are joined without newlines, which JSON tolerates. json takes the whole text at once,
     * so a show request never parses a partial read; after an IOException it stays "".
     */
    private void fetchConfig(){
    	json = "";
		log("TRYING to read JSON from the web.");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(configUrl.openStream()))) {
            String inputLine;
            String read = "";
            while ((inputLine = in.readLine()) != null) {
            	read += inputLine;
            }
            json = read;
		} catch (IOException ex) {
			ex.printStackTrace();
			log("ERROR reading JSON: " + ex.getMessage() + " => " + ex.getCause());
		}
		log("READ JSON=" + json);
    }
    
	/**
	 * Reached from showInterstitial when the ad is loaded, or from onAdLoaded when a show was
	 * pending.
	 */
	private void maybeShowAd(){
        this.pendingShow = false;
    	int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    	boolean configUndecided = true;
    	// The config does not decide when json is empty or failed to parse.
    	if (!json.isEmpty()) {
	    	configUndecided = !shouldShowFromConfig();
    	}
    	// When json is present but the config cannot decide, shouldShow stays true and the weekday
    	// rule below is skipped, so the ad shows.
    	if (configUndecided){
    		InterstitialAdManager.shouldShow = true;
    		if (json.isEmpty()){//ONLY IF NOT READING FROM config
	    		// The weekday rule uses the count before its increment. On Monday, counts 1, 3 and
	    		// 5 show; on Wednesday, counts 2, 5 and 8 show.
	    		switch(day){
        		case Calendar.MONDAY:
        		case Calendar.TUESDAY:
        			InterstitialAdManager.shouldShow = ((showCount % 2) == 1);//On 2 out of 7 days we show ads every other time
        			break;
        		case Calendar.WEDNESDAY:
        		case Calendar.THURSDAY:
        			InterstitialAdManager.shouldShow=((showCount % 3) == 2);//On 2 out of 7 days we show ads once every 3 launches
        			break;
        		case Calendar.FRIDAY:
        		case Calendar.SATURDAY:
        		case Calendar.SUNDAY:
        		default						: InterstitialAdManager.shouldShow=true;
        		}
    		}
    	}
    	// The count is incremented whether or not the ad shows.
    	showCount += 1;
    	log("SHOW AD ?" + InterstitialAdManager.shouldShow + " COUNT=" + showCount);
    	if (InterstitialAdManager.shouldShow ){
    		log("JSON2 = " + json);
    		interstitial.show();
    	}
	}

	/**
	 * Waits adIntervalMs on the main looper before checking. If the ad has not loaded, pendingShow
	 * is set instead of dropping the request.
	 */
	public void showInterstitial(){
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
            	log("show Interstitial =" + (interstitial == null ? "NULL" : "EXIST"));
                if (interstitial!=null) {
                    log("IS LOADED ? " + interstitial.isLoaded());
                	if (interstitial.isLoaded()) {
                		maybeShowAd();
                	} else {
                        pendingShow = true;
                	}
                }
            }
        },
                adIntervalMs
        );
	}
	
	public void setInterval(int ms){
		adIntervalMs = ms;
	}
	
}
