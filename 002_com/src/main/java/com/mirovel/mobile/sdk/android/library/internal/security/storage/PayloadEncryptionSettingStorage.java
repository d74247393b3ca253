/*
 * Stores one boolean flag in the preferences store named "mirovelPayloadEncryption". The flag
 * reads as false until enable() writes true. No method here sets it back to false.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;

public class PayloadEncryptionSettingStorage {

  private SharedPreferencesStorage sharedPreferencesStorage;

  public PayloadEncryptionSettingStorage(Context context){
    sharedPreferencesStorage = new SharedPreferencesStorage(context,"mirovelPayloadEncryption");
  }

  public boolean isEnabled(){
    return sharedPreferencesStorage.loadBooleanFromStorage("mirovelPayloadEncryptionEnabled", false);
  }

  public boolean isDisabled(){
    return !isEnabled();
  }

  public void enable(){
    // The write is skipped when the stored flag is already true, so repeated calls write at most
    // once.
    if (isDisabled()){
      sharedPreferencesStorage.addBooleanToStorage("mirovelPayloadEncryptionEnabled",true);
    }
  }

}
