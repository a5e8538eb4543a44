/*
 * Holds string helpers and an AES cipher builder. Neither public method runs a cipher: each gets
 * the input's bytes in the platform default charset and decodes them as UTF-8, and cryptedString
 * first escapes double quotes. getCipher builds an AES/CBC/PKCS5Padding cipher from the key and IV
 * in either encrypt or decrypt mode.
 */
package com.telvonor.mimusops.mobile.utils;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoTools
{
  /**
   * The key's UTF-8 bytes are the AES key, and their count must be 16, 24 or 32.
   */
  protected static final String cryptoKey = "REPLACE_WITH_KEY";
  private final static String _className = ImsToolKit.getTagClass(CryptoTools.class);
  /**
   * CBC needs an IV of exactly 16 bytes, the AES block size.
   */
  protected static byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	         };
  private static String defaultCharset = "UTF-8";
  
  public static String getUnCryptedString(String cryptedData) { 	  
	  String result = null;
	  try
	    {
		// Empty input is only logged and the method goes on to return an empty string. Null input
		// throws NullPointerException here, which is not caught.
		if(cryptedData.length() < 1){
			Log.e(_className,"Failed by exception : " +"Invalid Stream No Data To Read");
		
		}
	   // On Android the default charset is UTF-8, so the returned text equals the input.
	   return (new String( cryptedData.getBytes(), defaultCharset));
	    }
	    catch (UnsupportedEncodingException e) 
	    {
	    	Log.e(_className,"Failed by exception : " ,e);
	    }
	 // This is reached only when UTF-8 is reported unsupported.
	 return result;   
}
  public static String cryptedString(String dataToCrypt)   
  { 
   
	  String result = null;
	  try
	    {
		if(dataToCrypt.length() < 1){
			Log.e(_className,"Failed by exception : " +"Invalid Stream No Data To Read");
		
		}
		// For example, a"b becomes a\"b before the conversion.
		dataToCrypt =  sanitize(dataToCrypt);
	    return(new String(dataToCrypt.getBytes(), defaultCharset));
	    }
	    catch (UnsupportedEncodingException e) 
	    {
	    	Log.e(_className,"Failed by exception : " ,e);
	    }
	 return result;
  } 
 
  @SuppressLint("TrulyRandom")
private	  
static Cipher getCipher(boolean cryptAction) {
	  
	  // This check only logs, and the cipher is still built with the same key.
	  if (cryptoKey == null || cryptoKey.length() == 0)
	  {
		  Log.e(_className,"Failed by exception : " +"Invalid Key");
		 
	    }
	  Cipher dcipher = null; 
	  try
	    {
		  
		  SecretKeySpec skeySpec = new SecretKeySpec( cryptoKey.getBytes("UTF-8"), "AES");
		  dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		  if( cryptAction ){
			  dcipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
		  	
		  }else{
			  dcipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
			  
		  }   
	    }
	    catch (NoSuchAlgorithmException e1) 
	    {
	    	Log.e(_className,"Failed by exception : " ,e1);
	    }
	    catch (NoSuchPaddingException e1) 
	    {
	    	Log.e(_className,"Failed by exception : " ,e1);
	    }
	    catch (InvalidKeyException e1) 
	    {
	    	Log.e(_className,"Failed by exception : " ,e1);
	    }catch (UnsupportedEncodingException e1) 
	    {
	    	Log.e(_className,"Failed by exception : " ,e1);
	    }catch (InvalidAlgorithmParameterException e1) 
	    {
	    	Log.e(_className,"Failed by exception : " ,e1);
	    }
	  // The result is null when getInstance fails and uninitialized when init fails, since each
	  // exception is only logged.
	  return dcipher;
}

  // Escapes double quotes with a backslash.
private static String sanitize(String string)
  {
    // Backslashes already in the text are left unchanged.
    return string.replace("\"", "\\\"");
  }
}
