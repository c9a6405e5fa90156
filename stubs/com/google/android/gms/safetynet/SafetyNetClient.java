package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for play-services-safetynet's SafetyNetClient (not on the class path). The reCAPTCHA
 * check passes at once, as if the user had solved it: the task (a real Task of play-services-tasks)
 * completes with a new token "standin-recaptcha-" followed by 32 lowercase hex digits. The game
 * server's stand-in answers its site-verify request for such a token with success.
 */
public class SafetyNetClient {

    SafetyNetClient() {
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        String token = "standin-recaptcha-" + UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(token));
    }
}
