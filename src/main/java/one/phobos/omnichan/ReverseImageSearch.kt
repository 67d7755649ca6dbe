/*
 * Opens a reverse image search for an image address: the engine id picks a query URL, the address
 * is appended to it, and LinkLauncher opens the result.
 */
package one.phobos.omnichan

import android.content.Context
import android.net.Uri
import org.jetbrains.anko.AnkoLogger

class ReverseImageSearch {

	companion object : AnkoLogger {
		/**
		 * These menu item ids double as engine keys that openSearch matches.
		 */
		val iqdbId      = R.id.ris_iqdb
		val googleId    = R.id.ris_google
		val tineyeId    = R.id.ris_tineye
		val saucenaoId  = R.id.ris_saucenao
		val whatanimeId = R.id.ris_whatanime
		val yandexId    = R.id.ris_yandex
		val bingId      = R.id.ris_bing

		fun openSearch(context: Context, engineId: Int, photo: String) {
			val iqdbUrl      = "https://iqdb.org/?url="
			val googleUrl    = "https://www.google.com/searchbyimage?image_url="
			val tineyeUrl    = "https://www.tineye.com/search?url="
			val saucenaoUrl  = "https://saucenao.com/search.php?url="
			val whatanimeUrl = "https://whatanime.ga/?url="
			val yandexUrl    = "https://yandex.com/images/search?url="
			val bingUrl      = "https://www.bing.com/images/search?q=imgurl:"

			// Yandex and Bing need query parameters after the address; an unmatched id yields an
			// empty string.
			val url: String = when (engineId) {
				iqdbId      -> iqdbUrl + photo
				googleId    -> googleUrl + photo
				tineyeId    -> tineyeUrl + photo
				saucenaoId  -> saucenaoUrl + photo
				whatanimeId -> whatanimeUrl + photo
				yandexId    -> yandexUrl + photo + "&rpt=imageview"
				bingId      -> bingUrl + photo + "&view=detailv2&iss=sbi&FORM=IRSBIQ&redirecturl=#enterInsights"
				else        -> ""
			}
			// Nothing opens for an unmatched id or when photo is exactly "ad".
			if (url != ""
				&& photo != "ad") {
				LinkLauncher.open(context, Uri.parse(url))
			}
		}
	}
}
