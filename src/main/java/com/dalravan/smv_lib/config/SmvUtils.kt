/*
 * Reads and writes user and device values in the private shared preferences file
 * mSharedPreference, opening it afresh from the given Context on each call. Getters fall back to
 * fixed placeholder strings when a key was never stored, so callers must compare against those
 * placeholders rather than check for null. The save methods write with apply, so a read straight
 * after sees the new value in memory while the disk write may still be pending.
 */
package com.dalravan.smv_lib.config

import android.content.Context

class SmvUtils {
    companion object {
        fun getPhoneNumber(context: Context): String {
            val preferences = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
            // A stored value equal to no_msisdn is also treated as absent.
            val phoneNumber = preferences.getString("phone_number", "no_msisdn")
            // A blank placeholder stands in when no number has been stored
            return if (phoneNumber != "no_msisdn") {
                phoneNumber!!
            } else {
                "    "
            }
        }

        /**
         * Returns a nullable type, passing on whatever getString gives; an unset key yields
         * no_code_login.
         */
        fun getLoginCode(context: Context): String? {
            val preferences = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
            return preferences.getString("login_code", "no_code_login")
        }

        fun getIdentityKey(context: Context): String {
            val preferences = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
            return preferences.getString("identity_key", "no_identity_key")!!
        }

        fun getEndpointKey(context: Context): String {
            val preferences = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
            return preferences.getString("endpoint_key", "no_endpoint_key")!!
        }

        fun saveIdentitySecret(context: Context, secret: String) {
            val preferences = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString("identity_secret", secret)
            editor.apply()
        }

        /**
         * The device's unique id, made at its first registration; empty before that.
         */
        fun getUdid(context: Context): String {
            val preferences = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
            return preferences.getString("udid", "")!!
        }

        fun getMsisdnIdentityKey(context: Context): String {
            val preferences = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
            return preferences.getString("msisdn_identity_key", "no_msisdn_identity_key")!!
        }

        /**
         * Chains edit, put and apply in one expression, with the same effect as the steps in
         * saveIdentitySecret.
         */
        fun saveHashedMsisdn(context: Context, hashedMsisdn: String) {
            val preferences = context.getSharedPreferences("mSharedPreference", Context.MODE_PRIVATE)
            preferences.edit().putString("hashed_msisdn", hashedMsisdn).apply()
        }
    }
}
