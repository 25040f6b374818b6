/*
 * Binds the trial account type's authenticator so AccountManager accepts accounts of that type.
 * The app only creates such accounts directly and reads their user data, as LicenceTest does. No
 * authenticator operation is ever needed, so each one gives null.
 */
package com.example.youtubeinbackground

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * The authenticator of TRIAL_ACCOUNT_TYPE, which lets the app keep the trial's start in an account of its own.
 * The account has no credentials, so nothing here is supported.
 */
class TrialAuthenticatorService : Service() {
    /**
     * Each bind builds a fresh authenticator and hands out its binder. The authenticator keeps no
     * state, so instances need not be shared.
     */
    override fun onBind(intent: Intent?): IBinder = TrialAuthenticator(this).iBinder
}

private class TrialAuthenticator(context: Context) : AbstractAccountAuthenticator(context) {
    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null

    /**
     * The trial account never goes through this flow. It is made with
     * AccountManager.addAccountExplicitly, with no password and the trial's start in milliseconds,
     * as a string under the user data key trial_start.
     */
    override fun addAccount(
        response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
        requiredFeatures: Array<out String>?, options: Bundle?,
    ): Bundle? = null

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null

    override fun getAuthToken(
        response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?,
    ): Bundle? = null

    override fun getAuthTokenLabel(authTokenType: String?): String? = null

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?,
    ): Bundle? = null

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle? = null
}
