/*
 * Carries a captcha token, as posted by CaptchaBridge, to EventBus subscribers.
 */
package one.phobos.omnichan.events

class CaptchaTokenEvent(val token: String)
