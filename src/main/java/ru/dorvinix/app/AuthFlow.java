/*
 * Tracks which authentication screen is shown and the data it needs, updating both from each
 * server response. The caller passes each response to accept, along with the action that was
 * requested. accept updates the fields and returns an Effect telling the caller what to do next.
 * clearCode is reset on every call, so it only reflects the latest response.
 */
package ru.dorvinix.app;

import org.json.JSONObject;

/** Authentication screen state machine driven by server responses. */
final class AuthFlow {

	enum Screen{
		LOGIN("login"),
		REGISTER("register"),
		VERIFY("verify"),
		CORRECT_EMAIL("correctEmail"),
		FORGOT("forgot"),
		RESET("reset"),
		STAFF_TOTP("staffTotp"),
		ENROLL_TOTP("enrollTotp"),
		PLATFORM_TERMS("platformTerms");

		final String key;
		Screen(String key) { this.key = key; }
		static Screen parse(String key){
			for(Screen screen : values())
				if(screen.key.equals(key)) return screen;
			// Any unknown key, including null, falls back to the login screen.
			return LOGIN;
		}
	}

	enum Effect{ ERROR, AUTHENTICATED, SCREEN, MESSAGE, NONE }

	Screen screen = Screen.LOGIN;
	String email = "";
	String verificationId = "";
	String enrollmentSecret = "";
	String enrollmentAlgorithm = "SHA1";
	int enrollmentPeriod = 30;
	boolean clearCode;
	long resendAfter;

	void open(String screen){ this.screen = Screen.parse(screen); }
	String key(){ return screen.key; }

	Effect accept(JSONObject response,
	              String requested,
	              boolean sendCode,
	              long serverNow,
	              long localNow){
		clearCode = false;
		if(!response.optBoolean("ok")){
			// A failure asks for a full restart only when the server sets restartLogin; otherwise
			// the screen and fields stay as they are.
			if(response.optBoolean("restartLogin")){
				screen = Screen.LOGIN;
				enrollmentSecret = "";
				clearCode = true;
			}
			return Effect.ERROR;
		}
		switch(response.optString("state")){
			case "authenticated":
				return Effect.AUTHENTICATED;
			case "verification":{
				String challenge = response.optString("verificationUserId");
				// The entered code is cleared when a new challenge arrives, or when the request
				// may have sent a fresh code.
				clearCode = !challenge.equals(verificationId)
						|| "register".equals(requested)
						|| "resend".equals(requested)
						|| "correctEmail".equals(requested);
				verificationId = challenge;
				// Keeps the current email when the response has none.
				email = response.optString("email", email);
				if(response.has("resendAvailableAt")){
					long serverResend = response.optLong("resendAvailableAt");
					// The server's remaining wait is added to the local clock, so clock skew does
					// not matter. It is capped to 0..60,000 ms: 45,000 stays 45,000, 90,000
					// becomes 60,000, and a time already past becomes 0.
					resendAfter = localNow + Math.max(0,
							Math.min(60_000, serverResend - serverNow));
				}else if(sendCode){
					// Without a server time, a newly sent code starts a full one-minute wait.
					resendAfter = localNow + 60_000;
				}
				screen = Screen.VERIFY;
				return Effect.SCREEN;
			}
			case "staffTotp":
				email = response.optString("email", email);
				screen = Screen.STAFF_TOTP;
				clearCode = true;
				return Effect.SCREEN;
			case "enrollTotp":
				enrollmentSecret = response.optString("secret");
				enrollmentAlgorithm = response.optString("algorithm", "SHA1");
				enrollmentPeriod = response.optInt("period", 30);
				email = response.optString("email", email);
				screen = Screen.ENROLL_TOTP;
				clearCode = true;
				return Effect.SCREEN;
			case "platformTerms":
				enrollmentSecret = "";
				screen = Screen.PLATFORM_TERMS;
				return Effect.SCREEN;
			case "reset":
				email = response.optString("email", email);
				screen = Screen.RESET;
				clearCode = true;
				return Effect.SCREEN;
			case "passwordReset":
				screen = Screen.LOGIN;
				clearCode = true;
				return Effect.SCREEN;
			default:
				// An unknown state after a reset request goes back to login; after forgot it only
				// shows a message.
				if("reset".equals(requested)){
					screen = Screen.LOGIN;
					return Effect.SCREEN;
				}
				return "forgot".equals(requested)
						? Effect.MESSAGE
						: Effect.NONE;
		}
	}

	Screen backScreen(){
		// Only email correction goes back to verification; every other screen goes back to login.
		return screen == Screen.CORRECT_EMAIL
				? Screen.VERIFY
				: Screen.LOGIN;
	}
}
