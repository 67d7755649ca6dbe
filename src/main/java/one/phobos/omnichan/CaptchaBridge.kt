/*
 * Relays a captcha token from WebView JavaScript to EventBus subscribers.
 */
package one.phobos.omnichan

import android.webkit.JavascriptInterface
import one.phobos.omnichan.events.CaptchaTokenEvent
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger

class CaptchaBridge : AnkoLogger {
	/**
	 * Only annotated methods are callable from page script.
	 */
	@JavascriptInterface
	fun ReturnCaptcha(token: String) {
		EventBus.getDefault().post(CaptchaTokenEvent(token))
	}
}
