package com.tortator.sandag.speech;

import android.content.Context;
import android.location.Location;
import android.speech.tts.TextToSpeech;

import com.google.android.m4b.maps.model.LatLng;
import com.tortator.sandag.fragment.MappingFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Queues text-to-speech messages and keeps a per-layer history of what was spoken. The history
 * suppresses repeats and feeds respeak().
 */
public class SpeechManager implements TextToSpeech.OnInitListener {

    private TextToSpeech speech;
    private Context context;
    private TextToSpeech.OnUtteranceCompletedListener utteranceListener;
    /**
     * messageQueue and callbackQueue are parallel. Entry i in each belongs to the same utterance.
     */
    private List<String> messageQueue;
    private List<HashMap<String, String>> callbackQueue;
    private List<SpeechHolder> holderQueue;
    /**
     * Static, so the history is shared by all instances and survives recreating the manager.
     * destruct() clears it for everyone.
     */
    private static Map<String, List<SpeechHolder>> lastSpoken;
    private SpeechHandler speechClass;
    
    /**
     * While true, neither speak(...) nor respeak() queues or records anything.
     */
    private boolean hold = false;
    
    static {
        lastSpoken = new HashMap<String, List<SpeechHolder>>();
    }
    
    public SpeechManager(Context inContext) {
        
        this.messageQueue = new ArrayList<String>();
        this.callbackQueue = new ArrayList<HashMap<String, String>>();
        this.holderQueue = new ArrayList<SpeechHolder>();
        this.context = inContext;
        // Engine initialisation is asynchronous. The language and the completion listener are only
        // set later in onInit.
        this.speech = new TextToSpeech(context, this);
    }
    
    public void setSpeechFinisher(SpeechHandler handler) {
        this.speechClass = handler;
    }
    
    public void removeSpeechFinisher() {
        this.speechClass = null;
    }
    
    public void holdSpeech() {
        this.hold = true;
    }

    public void allowSpeech() {
        this.hold = false;
    }
    
    /**
     * Matches ident case-insensitively within one layer. An unknown layer gives false.
     */
    public boolean hasBeenSpokeId(String layerName, String ident) {
        boolean found = false;
        
        if ((lastSpoken != null) && (lastSpoken.containsKey(layerName))) {   
            
            for (int i=0; i < lastSpoken.get(layerName).size(); i++) {
                if (lastSpoken.get(layerName).get(i).getIdent().equalsIgnoreCase(ident)) {

                    found= true;
                    break;
                }
            }
        }
        
        return found;
    }
    
    /**
     * Same as hasBeenSpokeId, but compares the message text.
     */
    public boolean hasBeenSpoke(String layerName, String message) {

        boolean found = false;
        
        if ((lastSpoken != null) && (lastSpoken.containsKey(layerName))) {   
            
            for (int i=0; i < lastSpoken.get(layerName).size(); i++) {
                if (lastSpoken.get(layerName).get(i).getMessage().equalsIgnoreCase(message)) {

                    found= true;
                    break;
                }
            }
        }
        
        return found;
    }
    
    /**
     * Respeak text bubbles from less than 3 minutes ago
     */
    public synchronized void respeak() {

        if (!hold) {
            for (String layerName : lastSpoken.keySet()) {
                if (lastSpoken.containsKey(layerName)) {
                    
                    List<SpeechHolder> holders = lastSpoken.get(layerName);
                    
                    for (int i=0; i < holders.size(); i++) {
                        
                        SpeechHolder holder = holders.get(i);

                        // 3*60*1000 = 180000 ms, so only items queued within the last three
                        // minutes are repeated.
                        if ((System.currentTimeMillis() - 3*60*1000) <= holder.getTime()) {
                            HashMap<String, String> callBackData = new HashMap<String, String>();
                            callBackData.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, holder.getIdent());

                            this.callbackQueue.add(callBackData);
                            this.messageQueue.add(holder.getMessage());
                            this.holderQueue.add(holder);
                            
                            // Starts speech only when idle. Otherwise the completion listener
                            // drains the queue.
                            if (!this.speech.isSpeaking()) {
                                this.speak(true);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Dequeue a speech item and speak it out
     * 
     * @param needBubble not used
     */
    @SuppressWarnings("deprecation") 
    public synchronized void speak(boolean needBubble) {

        String message;
        HashMap<String, String> callback;

        // Both queues must be non-empty. Their heads are removed together so they stay aligned.
        callback = this.callbackQueue.remove(0);
        message = this.messageQueue.remove(0);
        
        // QUEUE_ADD lets anything still playing finish first, as isSpeaking may not report it yet.
        // The utterance id in the params is what makes onUtteranceCompleted fire.
        this.speech.speak(message, TextToSpeech.QUEUE_ADD, callback);
    }
   
    /**
     * Enqueue a speech item for TTS speak out.  If the message has been spoken before 
     * and force is false, it will not be spoken again.
     * 
     * @param layerName layer that this message relates to
     * @param title title of the message to show in a talkbubble
     * @param snippet description of the message to show in a talkbubble
     * @param message message to speak
     * @param ident unique identifier of the message to speak
     * @param force true if the message should be spoken again, regardless of whether it has been spoken recently
     * @param point geographic location of the message to speak
     * @param source short description of source of the information
     * @param current Android location object representing the device's physical location
     */
    public synchronized void speak(String layerName, String title, String snippet, String message, String ident, 
            boolean force, LatLng point, String source, Location current) {

        if (!hold) {
            // Duplicates are detected by message text, not by ident.
            boolean spoken = hasBeenSpoke(layerName, message);

            if ((force) || (!spoken) ) { //speak new messages, and previously spoken if forced
                
                if (!lastSpoken.containsKey(layerName)) {
                    lastSpoken.put(layerName, new ArrayList<SpeechHolder>());
                }

                SpeechHolder newHolder = new SpeechHolder(layerName, ident,title,snippet,message, 
                        System.currentTimeMillis(), point, source);
                // A forced repeat adds another holder, so the same message can appear in the
                // history more than once.
                lastSpoken.get(layerName).add(newHolder);

                HashMap<String, String> callBackData = new HashMap<String, String>();
                callBackData.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ident);

                this.callbackQueue.add(callBackData);
                this.messageQueue.add(message);
                this.holderQueue.add(newHolder);

                if (!this.speech.isSpeaking()) {
                    this.speak(false);
                }
            }

            //forget messages older than 3 minutes that are farther away than the TTS distance
            if (current != null) {

                for (String tmpLayerName : lastSpoken.keySet()) {
                    if (lastSpoken.containsKey(tmpLayerName)) {

                        List<SpeechHolder> holders = lastSpoken.get(tmpLayerName);
                        // Miles to meters. For example, 2 miles x 1609.34 = 3218.68 m.
                        float distanceMeters = MappingFragment.ttsDistanceMiles * 1609.34f;
                        
                        for (int i=0; i < holders.size(); i++) {

                            SpeechHolder holder = holders.get(i);
                            
                            Location holderLocation = new Location("me");
                            holderLocation.setLatitude(holder.getGeoPoint().latitude);
                            holderLocation.setLongitude(holder.getGeoPoint().longitude);

                            // An item is dropped only if it is both older than three minutes and
                            // farther away than the distance. Recent or nearby items stay.
                            if ((holders.get(i).getTime() + 3*60*1000 < System.currentTimeMillis()) && 
                                    (current.distanceTo(holderLocation) > distanceMeters)) {
                                holders.remove(i);
                                // Step back so the element that shifted into slot i is not
                                // skipped.
                                i--;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Drops pending items and silences the engine. The spoken history is kept.
     */
    public synchronized void stop() {
        
        this.messageQueue.clear();
        this.callbackQueue.clear();
        this.holderQueue.clear();
        this.speech.stop();
    }

    /**
     * Shuts the engine down and nulls it, so this instance cannot be used afterwards.
     */
    public synchronized void destruct() {

        lastSpoken.clear();
        this.utteranceListener = null;
        
        if (this.messageQueue != null) {
            this.messageQueue.clear();
        }
        if (this.callbackQueue != null) {
            this.callbackQueue.clear();
        }
        if (this.holderQueue != null) {
            this.holderQueue.clear();
        }
        
        this.speech.shutdown();
        this.speech = null;
        this.context = null;
    }
    
    @Override
    public void onInit(int status) {
        // Guards against onInit arriving after destruct() has nulled the engine. The listener is
        // set whatever the status.
        if (this.speech != null) {
            this.speech.setLanguage(Locale.US);
            this.utteranceListener = new MyUtteranceListener();
            this.speech.setOnUtteranceCompletedListener(this.utteranceListener);
        }
    }
    
    private class MyUtteranceListener implements TextToSpeech.OnUtteranceCompletedListener {

        @Override
        public void onUtteranceCompleted(String utteranceId) {

            // Each finished utterance starts the next queued one, one at a time. It runs on the
            // engine's thread, so the queues are only touched under the manager's lock.
            synchronized (SpeechManager.this) {
                if ((messageQueue.size() > 0) && (callbackQueue.size() > 0)) {
                    speak(true);
                }
            }
        }
    }
        
    /**
     * One queued or spoken item. time is when it was queued, and is used for the three-minute
     * rules.
     */
    private class SpeechHolder {

        private String layerName;
        private String message;
        private long time;
        private LatLng place;
        private String ident;
        private String desc;
        private String title;
        private String source;

        public SpeechHolder(String inLayerName, String inIdent, String inTitle, String inDesc, 
                String inMessage, long inTime, LatLng inPlace, String inSource) {
            layerName = inLayerName;
            message   = inMessage;
            time      = inTime;
            place     = inPlace;
            ident     = inIdent;
            desc      = inDesc;
            title     = inTitle;
            source    = inSource;
        }

        public String getMessage() {
            return message;
        }

        public long getTime() {
            return time;
        }
        public LatLng getGeoPoint() {
            return place;
        }
        public String getIdent() {
            return ident;
        }
        public String getTitle() {
            return title;
        }
        public String getDesc() {
            return desc;
        }
        public String getLayerName() {
            return layerName;
        }
        public String getSource() {
            return source;
        }
    }
}
