package com.google.android.gms.safetynet;

/** Stand-in for play-services-safetynet's SafetyNetApi (not on the class path): the answer of a reCAPTCHA check. */
public interface SafetyNetApi {

    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
