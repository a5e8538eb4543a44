/*
 * Registers the device for push messaging and keeps the backend and topic subscriptions in step
 * with its token. onHandleIntent fetches a token from InstanceID and hands it to
 * sendRegistrationToServer. That method stores it in ImsSession under TAG_GCM_TOKEN and posts it
 * to the backend through pushSimpleRequest, retrying on failure. onHandleIntent then subscribes
 * the token to the fixed topic list and drops the forbidden ones. The outcome is recorded as the
 * SENT_TOKEN_TO_SERVER preference and announced with a local REGISTRATION_COMPLETE broadcast. The
 * static helpers build hashed topic names and subscribe or unsubscribe the stored token later, so
 * they act only once a token has been saved.
 */
package com.telvonor.mimusops.mobile.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.HttpService;
import com.telvonor.mimusops.mobile.utils.CryptoTools;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

/**
 * Runs on the IntentService worker thread, so the blocking network calls and the waits between
 * retries do not hold the main thread.
 */
public class RegistrationIntentService extends IntentService {

    /**
     * Key under which the token is stored in ImsSession; the static subscribe and unsubscribe
     * helpers read the token back with it.
     */
    public static final String TAG_GCM_TOKEN = "qdfzefzqedqzlkzjdf";
    private static final String TAG = "ImsGCMRegIntentService";
    /**
     * Subscribed on each registration; the token is then unsubscribed from every entry of
     * FORBIDDENTOPICS.
     */
    private static final String[] TOPICS = {"globalProdTopic"};
    private static final String[] FORBIDDENTOPICS = {"global"};
    /**
     * getTopicName and getTopicUser pick this prefix or topic_prefix depending on whether
     * HttpService.WEBSERVICENAME contains "dev".
     */
    private static String topic_prefix_dev = "imsdev_"; //TODO : search the server program to set this prefix of topic
    private static String topic_prefix = "ims_";
    private static CookieManager _cookieManager = null;
    /**
     * Connect timeout in milliseconds, 60 s, applied to each request in pushSimpleRequest.
     */
    private static int _defaultTimeOut = 60000;


    public RegistrationIntentService() {
        // The name passed here names the IntentService worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG,"========================================================");
        Log.i(TAG,"============       STARTHADLE GCM CONF       ===========");
        Log.i(TAG,"========================================================");
        Log.i(TAG,"========================================================");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // [START register_for_gcm]
            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            // R.string.gcm_defaultSenderId (the Sender ID) is typically derived from google-services.json.
            // [START get_token]
            InstanceID instanceID = InstanceID.getInstance(this);
            // Blocks until a token arrives. A failure here skips the server update and the topic
            // steps and lands in the catch below, which marks the token as not sent.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            Log.i(TAG, "GCM Registration Token received");
            // [END get_token]

            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);

            // You should store a boolean that indicates whether the generated token has been
            // sent to your server. If the boolean is false, send the token to your server,
            // otherwise your server should have already received the token.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            // sendRegistrationToServer catches its own errors, so the flag written here reflects
            // only the token fetch and the topic subscription.
            Log.i(TAG, "Failed to complete token refresh", e);
            // If an exception happens while fetching the new token or updating our registration data
            // on a third-party server, this ensures that we'll attempt the update at a later time.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        // Sent on both success and failure, so listeners must read SENT_TOKEN_TO_SERVER to learn
        // the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Persist registration to third-party servin.
     * @param token  The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Retry budget of 10 attempts. After each failed one the thread waits 10 s, including
        // after the tenth, so a backend that never answers costs about 100 s of waiting plus each
        // attempt's own time of up to 60 s to connect.
        int counter = 0 ;
        int maxCount = 10 ;
        boolean isDone = false ;

        // Saved before any attempt, so the static topic helpers can use the token even if every
        // push below fails.
        ImsSession.get_instance(this).saveStringParameter(TAG_GCM_TOKEN, token);

        while ( (counter < maxCount) && (!isDone) ){
            try {
                // Rebuilt on each attempt because pushSimpleRequest overwrites the message's type
                // and data with the outcome.
                Message message = new Message(MessageType.TYPE_UPDATE_PROFILE, JsonTools.makeJsonUpdateKeyGCM(token));
                // Only the boolean matters here. True means some outcome was recorded, including
                // 401, 400, 500 or a refused connection, so those also end the loop.
                isDone = pushSimpleRequest(message);
            }catch (Exception e){
                // A thrown exception, such as a socket timeout, counts as a failed attempt and
                // falls through to the wait.
                Log.e(TAG, e) ;
            }
            counter++ ;

            if(!isDone) {
                // wait must hold this object's monitor, hence the synchronized block; here it
                // serves as a 10 s pause between attempts.
                synchronized (this) {
                    try {
                        wait(10000);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        Log.i(TAG,"========================================================");
        Log.i(TAG,"============     SUBSCRIBE TO TOP GLOBAL     ===========");
        Log.i(TAG,"========================================================");
        Log.i(TAG,"========================================================");
        // Topic names get the "/topics/" prefix. An IOException from any subscribe or unsubscribe
        // call skips the remaining ones and is handled in onHandleIntent.
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
        for(String topic:FORBIDDENTOPICS){
            pubSub.unsubscribe(token, "/topics/"+topic);
        }
    }


    /**
     * Hashes the prefix plus the id to form the topic. The "dev" check on
     * HttpService.WEBSERVICENAME picks the prefix, so for id 42 on a name containing "dev" the
     * hashed input would be "imsdev_42".
     */
    public static String getTopicName(long id_ims){
        // The web service name never contains "dev", so the "ims_" prefix is used. For id 42 the
        // hashed input is "ims_42".
        if ( HttpService.WEBSERVICENAME.contains("dev") ){
            Log.i(TAG, "hash of "+topic_prefix_dev+id_ims) ;
            return ImsToolKit.getHash(topic_prefix_dev + id_ims) ;
        }else {
            Log.i(TAG, "hash of "+topic_prefix+id_ims) ;
            return ImsToolKit.getHash(topic_prefix + id_ims);
        }
    }

    /**
     * Same prefix choice as getTopicName, with "user" between prefix and id; user 7 hashes
     * "ims_user7" or "imsdev_user7".
     */
    public static String getTopicUser(long user_id){
        if ( HttpService.WEBSERVICENAME.contains("dev") ){
            Log.i(TAG, "hash topic of :"+topic_prefix_dev+ "user" + user_id) ;
            return ImsToolKit.getHash(topic_prefix_dev + "user" + user_id) ;
        }else {
            Log.i(TAG, "hash topic of :"+topic_prefix + "user" + user_id) ;
            return ImsToolKit.getHash(topic_prefix + "user" + user_id);
        }
    }


    /**
     * Subscribes the stored token to the trimmed topic, with counter as the attempt budget.
     * Counter 3 allows up to three tries, each IOException recursing at once with counter - 1, and
     * counter 0 does nothing. Any other exception is logged and ends the attempts.
     */
    public  static void subscribeTopics(Context context, String ims_id, int counter) {
        Log.i(TAG, "GCM : reqister to the topic " + ims_id.trim() );
        if (counter != 0) {
            String token = ImsSession.get_instance(context).getStringParameter(TAG_GCM_TOKEN);
            // Skips when no token is stored or when the stored one ends in "none", compared
            // case-insensitively.
            if( (token != null) && (!token.toLowerCase().endsWith("none")) ){
                    try {
                        Log.i(TAG, "GCM : all condition is OK") ;
                        GcmPubSub pubSub = GcmPubSub.getInstance(context);
                        pubSub.subscribe(token, "/topics/" + ims_id.trim() , null);
                    }catch(IOException e){
                        subscribeTopics(context, ims_id, counter - 1);
                    }catch (Exception e){
                        Log.e(TAG, "Impossible de registred to topic", e);
                    }
            }
        }
    }

    /**
     * Same budget and token rules as subscribeTopics(Context, String, int), and the same
     * "/topics/" form of the topic.
     */
    public  static void unSubscribeTopics(Context context, String ims_id, int counter) {
        Log.i(TAG, "GCM : unreqister to the topic " + ims_id.trim() );
        if (counter != 0) {
            String token = ImsSession.get_instance(context).getStringParameter(TAG_GCM_TOKEN);
            if( (token != null) && (!token.toLowerCase().endsWith("none")) ){
                try {
                    Log.i(TAG, "GCM : all condition is OK") ;
                    GcmPubSub pubSub = GcmPubSub.getInstance(context);
                    pubSub.unsubscribe(token, "/topics/" + ims_id.trim());
                }catch(IOException e){
                    // Recursion depth equals the number of IOExceptions, bounded by the starting
                    // counter when it is positive.
                    unSubscribeTopics(context, ims_id, counter - 1);
                }catch (Exception e){
                    Log.e(TAG, "Impossible de unreqister to topic", e);
                }
            }
        }
    }


    /**
     * Sends one request and records the outcome in the message itself. For 401, 400, 500, a
     * refused connection or an authentication-challenge error, its type and data are replaced.
     * When a reason phrase comes back, its data is replaced by the processed body. Returns true in
     * those cases and false otherwise, which makes the caller retry; socket timeouts and other I/O
     * errors propagate.
     */
    private boolean pushSimpleRequest(Message request) throws Exception {

        // Only logs cookies; nothing here attaches them to the request.
        if( (_cookieManager != null) && (_cookieManager.getCookieStore() !=null) ) {
            Iterator<HttpCookie> cookies = _cookieManager.getCookieStore().getCookies().iterator();
            Log.i(TAG, " ----------cookie------------ ");
            while (cookies.hasNext()) {
                HttpCookie cookie = cookies.next();
                Log.i(TAG, " " + cookie.getName() + " : " + cookie.getValue());
            }
            Log.i(TAG, " ----------fin------------ ");
        }else{
            Log.i(TAG, " ---------- NO Cookie  !!!!!!!!!!!!!!!!!? Y_Y ------------ ");
        }



        boolean retour = false ;
        HashMap<String, String> params = new HashMap<>() ;
        // The action is the message type's code as text and data is the payload. Both go in the
        // query string for non-POST methods and in the form body for POST.
        params.put("action", "" + request.get_type().get_code()) ;
        params.put("data", request.get_data()) ;
        URL url ;
        // The base address comes from the system property mimusops.registration.address, else the
        // built-in default, followed by /web-mobile/ and the type's servlet name.
        if (!request.get_type().get_methodName().equals("POST"))
            url = new URL(System.getProperty("mimusops.registration.address", "https://app.mobile-backend.example:443") + "/web-mobile/" + request.get_type().get_ServletName() + "?" + _getQuery(params));
        else
            url = new URL(System.getProperty("mimusops.registration.address", "https://app.mobile-backend.example:443") + "/web-mobile/" + request.get_type().get_ServletName());
        Log.i(TAG, "request in loading: " + url.toString()) ;

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(_defaultTimeOut);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod(request.get_type().get_methodName());


        if (request.get_type().get_methodName().equals("POST")) {
            urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.setDoOutput(true);  //POST
            // Chunk length 0 selects the default chunk size, so the body length need not be known
            // in advance.
            urlConnection.setChunkedStreamingMode(0);

            // Getting the output stream opens the connection, so the body is sent before the
            // connect() call below, which then has no further effect.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(_getQuery(params));
            writer.flush();
            writer.close();
            os.close();
        }else{
            urlConnection.addRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
        }
        Log.i(TAG, "wait for response ...");
        // A timeout is rethrown to the caller, where it counts as a failed attempt. A refused
        // connection is instead recorded as a fatal-error outcome and returns true.
        try {
            urlConnection.connect();
        } catch (SocketTimeoutException ste) {
            throw ste ;
        }catch (ConnectException ce){
            Log.e(TAG, ce.getMessage()) ;
            request.set_type(MessageType.TYPE_FATAL_ERROR_SYSTEM);
            request.set_data(JsonTools.makeResponseFailed(""));
            return true ;
        }
        Log.i(TAG, " finsih waiting.");

        /////////////////////////////////////////////////////////////
        //TODO verifier l'erreur open failed ECONNNREFUSED
        ////////////////////////////////////////////////////////////

        String response = null ;

        try {
            // The status reason phrase, such as "OK". If none comes back, response stays null or
            // empty and a status other than 401, 400 or 500 yields false.
            response = urlConnection.getResponseMessage();
        }catch(IOException e) {
            Log.w(TAG, e.getMessage() + " .");
            // A null message or an authentication-challenge error is treated as unauthorized.
            // Other I/O errors here are logged, and evaluation continues with the status code.
            if(e.getMessage()==null || e.getMessage().toLowerCase().contains("authentication challenge")){
                request.set_type(MessageType.TYPE_UNAUTHORIZED_ERROR_SYSTEM);
                request.set_data(JsonTools.makeResponseFailed(""));
                return true;
            }
        }

        // Checks run in order: 401 first, then 500 or 400, then a non-empty reason phrase. Only
        // the last branch reads the body.
        if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
            //TODO : FIXED AND DIMINUE IT
            Log.i(TAG, "authentification error: " + request.get_data()) ;
            request.set_type(MessageType.TYPE_UNAUTHORIZED_ERROR_SYSTEM);
            request.set_data(JsonTools.makeResponseFailed("")) ;
            retour = true ;
        }else if( (urlConnection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)
                || (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) )
        {
            if( urlConnection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR )
                Log.i(TAG, "HttpURLConnection.HTTP_INTERNAL_ERROR ");
            if( urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST )
                Log.i(TAG, "HttpURLConnection.HTTP_BAD_REQUEST ");

            request.set_type(MessageType.TYPE_FATAL_ERROR_SYSTEM);
            request.set_data(JsonTools.makeResponseFailed("")) ;
            retour = true ;
        } else if( (response != null) && (response.length() > 0) ){
            Log.i(TAG, " request done :" + url.toString()) ;
            Log.i(TAG, " content length : " + urlConnection.getContentLength()) ;
            Log.i(TAG, " content status code : " + urlConnection.getResponseCode() ) ;
            Log.i(TAG, " content type : " + urlConnection.getContentType() ) ;
            Log.i(TAG, " content time response : " + new SimpleDateFormat().format(new Date(urlConnection.getDate()))) ;
            Log.i(TAG, " content encode : " + urlConnection.getContentEncoding() ) ;

            // The whole body is read, passed through CryptoTools.getUnCryptedString, and stored as
            // the message data.
            String resultat = readStream(urlConnection.getInputStream()) ;
            Log.i(TAG, " response = " + resultat);
            request.set_data(CryptoTools.getUnCryptedString(resultat)) ;
            urlConnection.disconnect() ;
            retour = true ;
        }
        return retour ;
    }

    /**
     *
     * Function to read the input stream sent by the server
     *
     * @param in InputStream
     * @return String conversted From inputStream
     * @throws IOException
     */
    private String readStream(InputStream in) throws IOException {
        // The \A delimiter matches only at input start, so the single token is the whole stream
        // and an empty stream gives "". Bytes are decoded with the platform default charset.
        Scanner s = new Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     *
     * @param params hashMap of params
     * @return String converted From hashMap
     * @throws UnsupportedEncodingException
     */
    private String _getQuery(HashMap<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true ;

        // Keys and values are URL-encoded as UTF-8 and joined with "&". Since HashMap order is
        // unspecified, either pair may come first. A data value of {"k":"v"} becomes
        // data=%7B%22k%22%3A%22v%22%7D, and an empty map gives "".
        for(String pair: params.keySet()){
            if(first) first = false ;
            else result.append("&") ;


            result.append(URLEncoder.encode(pair, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(params.get(pair), "UTF-8"));
        }
        return result.toString() ;
    }


}
