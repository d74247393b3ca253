/*
 * Holds one current user profile per injector scope. isCurrentUserProfile compares with equals and
 * returns false while no profile is set, even for a null argument.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.support.annotation.Nullable;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

import javax.inject.Singleton;

@Singleton
public final class UserProfileStore {

  private UserProfile userProfile;

  public final void setUserProfile(final UserProfile user) {
    this.userProfile = user;
  }

  @Nullable
  public final UserProfile getUserProfile() {
    return this.userProfile;
  }

  public final boolean isCurrentUserProfile(final UserProfile userProfile) {
    if (this.userProfile == null) {
      return false;
    } else {
      return this.userProfile.equals(userProfile);
    }
  }

}
