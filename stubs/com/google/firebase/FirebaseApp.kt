// Stand-in for Firebase's FirebaseApp (firebase-common): no Firebase service is reachable here.
// It keeps the application context for the other Firebase stand-ins.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        private var defaultApp: FirebaseApp? = null

        fun initializeApp(context: Context): FirebaseApp? {
            defaultApp = FirebaseApp(context.applicationContext)
            return defaultApp
        }

        fun getInstance(): FirebaseApp =
            defaultApp ?: throw IllegalStateException("Default FirebaseApp is not initialized")
    }
}
