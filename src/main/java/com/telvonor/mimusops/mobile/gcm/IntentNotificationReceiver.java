/*
 * Handles accept and reject actions sent from a follower notification: onReceive cancels the
 * notification, then a background thread logs in with the stored credentials and sends an
 * accept-follower or delete-follower message. tryPush retries pushSimpleRequest, which builds an
 * HTTPS request, maps the status code to a result type written back into the Message, and copies
 * Set-Cookie pairs into the static _cookieManager. Login is pushed first, on the same thread, so
 * any cookie it returns is in that store when the follower request runs. onReceive replaces the
 * store on each broadcast.
 */
package com.telvonor.mimusops.mobile.gcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.utils.CryptoTools;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieHandler;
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
import java.util.List;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

public class IntentNotificationReceiver extends BroadcastReceiver{
    
    final static String TAG="ImsIntentNotificationReceiver";
    /** Web service host; the setting mimusops.receiver.host points it elsewhere. */
    static String host() {
        // The host is read on every call, so changing the property affects later requests, cookie
        // domains included.
        return System.getProperty("mimusops.receiver.host", "app.sample-host.example");
    }
    
    /**
     * Installed as the process-wide CookieHandler in onReceive, so HttpURLConnection reads and
     * writes cookies through it; pushSimpleRequest also adds Set-Cookie pairs by hand.
     */
    private static CookieManager _cookieManager = null;
    /**
     * Connect timeout in milliseconds: 1 * 60 * 1000 = 60000, one minute.
     */
    private static int _defaultTimeOut = 1 * 60 * 1000;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle answerBundle = intent.getExtras();
        // Bundle.getLong returns 0 when "fromId" is absent, so the request then carries user id 0.
        final long userId = answerBundle.getLong("fromId");
        String action = answerBundle.getString("action");
        
        // A fresh manager per broadcast drops cookies kept from earlier broadcasts.
        _cookieManager = new CookieManager();
        CookieHandler.setDefault(_cookieManager);
        
        // equals on the constant tolerates a null action; if neither action matches, nothing is
        // sent.
        if(ScanMapActivityImsMobile.ACCEPT_ACTION.equals(action))
        {
            //notification
            int notifId = answerBundle.getInt("notifId");
            // getInt returns 0 when "notifId" is missing, so notification 0 is cancelled.
            NotificationManager notifManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            notifManager.cancel(notifId);            
            
            // Network calls run off the receiver's main thread, where Android rejects network
            // access.
            Thread tLog = new Thread(new Runnable() {
                public void run() {
                    final String email = ImsSession.get_instance(context).getStringParameter("user_email");
                    String password = ImsSession.get_instance(context).getStringParameter("user_password");
                    Log.i(TAG,"J'ai recu des info de tierce personne ( new intent )");

                    // A stored password ending in "none" (any case) is sent unchanged; any other
                    // value is decrypted first.
                    if (!StringUtils.endsWithIgnoreCase(password, "none")) {
                        password = CryptoTools.getUnCryptedString(password);
                    }

                    // Each push gets up to 10 attempts; tryPush returns nothing, so the follower
                    // request runs even if login never succeeds.
                    tryPush(new Message(MessageType.TYPE_LOGIN, JsonTools.makeLogin(email, password)), 10);                        
                    tryPush(new Message(MessageType.TYPE_ACCEPT_FOLLOWERS, JsonTools.makeJsonAcceptFollower(userId)), 10);                        
                }
            });
            tLog.start();
            
            // Logged right after the thread starts, before either request has finished.
            Log.i(TAG, "ACCEPT_ACTION   !!!!!!!!!!! " + userId);
        }
        else if(ScanMapActivityImsMobile.REJECT_ACTION.equals(action))
        {
            int notifId = answerBundle.getInt("notifId");
            NotificationManager notifManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            notifManager.cancel(notifId);
            
            Thread tLog = new Thread(new Runnable() {
                public void run() {
                    final String email = ImsSession.get_instance(context).getStringParameter("user_email");
                    String password = ImsSession.get_instance(context).getStringParameter("user_password");
                    Log.i(TAG,"J'ai recu des info de tierce personne ( new intent )");

                    if (!StringUtils.endsWithIgnoreCase(password, "none")) {
                        password = CryptoTools.getUnCryptedString(password);
                    }

                    tryPush(new Message(MessageType.TYPE_LOGIN, JsonTools.makeLogin(email, password)), 10);                       
                    // Same sequence as the accept branch, but the second message deletes the
                    // follower.
                    tryPush(new Message(MessageType.TYPE_DELETE_FOLLOWERS, JsonTools.makeJsonDeleteFollowers(userId)), 10);                     
                }
            });
            tLog.start();
            
            Log.i(TAG, "REJECT_ACTION   !!!!!!!!!!! " + userId);
        }
    }
    
    

  
    /**
     * Tente d'enregistrer un message.
     * @param m Message à envoyer.
     * @param nbTry Nombre d'essais
     */
    private void tryPush(final Message m, final int nbTry){

        // Stops at the first true result or after nbTry attempts; with nbTry 0 nothing is sent.
        int nbEssais = 0;
        boolean result = false;
        while(nbEssais < nbTry && !result)
        {
            try{
                // An exception counts as a failed attempt, like a false return.
                result = pushSimpleRequest(m);
            }
            catch(Exception e){ Log.e(TAG, e);}                      
            nbEssais ++;
            if(!result){
                synchronized(this){
                    try{
                        // Pauses 10 s on this receiver's monitor after each failure, the last one
                        // included, so 10 failures take about 100 s plus request time.
                        wait(10000L); // Attendre X seconde avant de deverouille le push , pour attendre que la connection soit réabli
                    }catch(Exception e){}
                }
            }
        }
        
    }
    
    
    
    /**
     * Push request
     * @param message message to send; its type and data are replaced by the server answer
     * @return true when a final answer was received, false to retry
     * @throws Exception
     */
    private boolean pushSimpleRequest(Message message) throws Exception{
        // Stays false unless the status is 401, 400 or 500; false makes tryPush retry.
        boolean success = false;

        if(_cookieManager != null && _cookieManager.getCookieStore() != null)
        {
            // print cookie info
            List<HttpCookie> listCookie = _cookieManager.getCookieStore().getCookies();
            Iterator<HttpCookie> it =listCookie.iterator();
            Log.i(TAG," ----------cookie------------ "); 
            while(it.hasNext()) {
                HttpCookie cookie = it.next();          
                Log.i(TAG," "+ cookie.getName()+" : "+cookie.getValue());                    
            }
            Log.i(TAG," ----------fin------------ "); 
        }
        else
            Log.i(TAG," ---------- NO Cookie  !!!!!!!!!!!!!!!!!? Y_Y ------------ ");   


        // build request url
        HashMap<String,String> params = new HashMap< >();
        // The type code goes in "action" and the payload in "data"; both are URL-encoded by
        // _getQuery.
        params.put("action", "" + message.get_type().get_code());
        params.put("data", message.get_data());
        URL url = null;
        // Any method other than "POST" carries the parameters in the URL query; POST sends them as
        // the form body.
        if(!message.get_type().get_methodName().equals("POST")){
            url = new URL( "https://" + host() + ":" + Integer.getInteger("mimusops.receiver.port", 443) + "/web-mobile/" + message.get_type().get_ServletName()+"?"+_getQuery(params));
        }
        else{
            url = new URL( "https://" + host() + ":" + Integer.getInteger("mimusops.receiver.port", 443) + "/web-mobile/" + message.get_type().get_ServletName());
        }

        // print request url
        Log.i(TAG,"request in loading: "+url.toString());             

        // build connection
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(_defaultTimeOut);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod(message.get_type().get_methodName());
        if(message.get_type().get_methodName().equals("POST")){
            urlConnection.addRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.setDoOutput(true);
            // Chunk length 0 selects the default chunk size, so the body length need not be known
            // in advance.
            urlConnection.setChunkedStreamingMode(0);


            // getOutputStream opens the connection, so the later connect() adds nothing for POST.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(_getQuery(params));
            writer.flush();
            writer.close();
            os.close();
        }		
        else
        {
            urlConnection.addRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");             
        }

        Log.i(TAG,"wait for response ...");  

        // A timeout is rethrown so tryPush retries; a refused connection becomes a fatal-error
        // result and returns true, which ends the retries.
        try
        {
            // connection
            urlConnection.connect();  

        }catch(SocketTimeoutException ste){
            throw ste;  //ce n'est pas une erreur 500;
        }catch(ConnectException ce){
            Log.e(TAG,ce.getMessage());
            message.set_type(MessageType.TYPE_FATAL_ERROR_SYSTEM);
            message.set_data(JsonTools.makeResponseFailed("")); 
            return true; // on renvoie true mais avec une error 500
        }        
        Log.i(TAG," finsih waiting.");   


        String httpMsg = null;
        //Canal de communication coupé
        try {
            // An IOException with no message or mentioning "authentication challenge" ends as
            // unauthorized; any other leaves httpMsg null and falls through to the status checks.
            httpMsg = urlConnection.getResponseMessage();
        }catch (final IOException ioe) {  
            Log.w(TAG,ioe.getMessage() + " .");            
            if (ioe.getMessage()==null || ioe.getMessage().toLowerCase().contains("authentication challenge")) {
                message.set_type(MessageType.TYPE_UNAUTHORIZED_ERROR_SYSTEM);
                message.set_data(JsonTools.makeResponseFailed(""));
                return true; 
            }   
        }	

        // start request process
        if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ){
            Log.i(TAG,"authentification error: "+ message.get_type());
            message.set_type(MessageType.TYPE_UNAUTHORIZED_ERROR_SYSTEM);
            message.set_data(JsonTools.makeResponseFailed("")); 
            success =  true;
        }
        else if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR || urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ){

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR){
                Log.i(TAG,"HttpURLConnection.HTTP_INTERNAL_ERROR ");
            }
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST){
                Log.i(TAG,"HttpURLConnection.HTTP_BAD_REQUEST ");
            }            
            message.set_type(MessageType.TYPE_FATAL_ERROR_SYSTEM);
            message.set_data(JsonTools.makeResponseFailed("")); 
            success =  true;
        }
        else if(httpMsg != null && httpMsg.length()>0)
        {   
            // keep cookie
            String headerField = urlConnection.getHeaderField("Set-Cookie");
            Log.i(TAG," SET-COOKIE = "+headerField);
            if(headerField != null){
                // Each name=value segment except Path becomes its own cookie; segments without
                // exactly one "=" (HttpOnly, Secure) are skipped. Example: "JSESSIONID=abc;
                // Path=/web-mobile; HttpOnly" stores only JSESSIONID=abc.
                String[] fieldsUse = headerField.split(";");
                for(String tmpFieldsUse : fieldsUse){
                    String[] couple = tmpFieldsUse.split("=");
                    if(couple.length==2 && !couple[0].trim().equals("Path")){
                        Log.i(TAG," cookie : "+couple[0].trim()+" = "+couple[1].trim()); 
                        HttpCookie cookie = new HttpCookie(couple[0].trim(), couple[1].trim());
                        cookie.setDomain(host());
                        cookie.setPath("/web-mobile");
                        cookie.setVersion(0);
                        // Domain and path are set by hand, and add with a null URI keeps the
                        // cookie without tying it to a request URL.
                        _cookieManager.getCookieStore().add(null,cookie);
                    }
                }        
            }



            // print response entete info
            Log.i(TAG," request done :"+url.toString());   
            Log.i(TAG," content length : "+urlConnection.getContentLength());   
            Log.i(TAG," content status code : "+urlConnection.getResponseCode());   
            Log.i(TAG," content type : "+urlConnection.getContentType());               
            Log.i(TAG," content time response : "+(new SimpleDateFormat()).format( new Date(urlConnection.getDate())));   
            Log.i(TAG," content encode : "+urlConnection.getContentEncoding());       

            // read response
            String resultat = readStream(urlConnection.getInputStream());
            Log.i(TAG," response = "+resultat);  
            // Only the data is replaced, by the decrypted body; the message type is left as it
            // was.
            message.set_data(CryptoTools.getUnCryptedString(resultat) );   
            urlConnection.disconnect(); 
            // The connection is disconnected only on this path.
            return true;  	
        }               

        return success;

    }            



    /**
     * Reads the whole stream into a string.
     */
    private String readStream(InputStream in) throws IOException {
        // The "\\A" delimiter matches only at the start of input, so the single token is the whole
        // stream; an empty stream yields "".
        Scanner s = new Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Builds a URL-encoded query string from the parameters.
     */
    private String _getQuery(HashMap<String,String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // Keys follow HashMap order, so "action" and "data" may appear in either order.
        for (String key : params.keySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // URLEncoder turns spaces into "+"; a null data value makes encode throw, which
            // tryPush counts as a failed attempt.
            result.append(URLEncoder.encode(params.get(key), "UTF-8"));
        }

        return result.toString();

    }
    
}
