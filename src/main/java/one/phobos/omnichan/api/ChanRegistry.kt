/*
 * Translates between ChanApi singletons, the titles stored in ChanEnum and the enum constants.
 */
package one.phobos.omnichan.api

class ChanRegistry {
    companion object {
        /**
         * Compares against each singleton by equality; any other ChanApi reports the "4chan"
         * title.
         */
        fun nameOf(chan: ChanApi): String {
            return when (chan) {
                FourChanConfig -> ChanEnum.FOURCHAN.title
                EightChanApi -> ChanEnum.INFINITECHAN.title
                WizardChan -> ChanEnum.WIZARDCHAN.title
                FourTwentyChanApi -> ChanEnum.FOURTWENTYCHAN.title
                LainchanApi -> ChanEnum.LAINCHAN.title
                else -> ChanEnum.FOURCHAN.title
            }
        }

        /**
         * Unknown titles give FourChanConfig, so forName(nameOf(x)) returns x for the five listed
         * objects.
         */
        fun forName(chan: String): ChanApi = when (chan) {
            ChanEnum.FOURCHAN.title -> FourChanConfig
            ChanEnum.INFINITECHAN.title -> EightChanApi
            ChanEnum.WIZARDCHAN.title -> WizardChan
            ChanEnum.FOURTWENTYCHAN.title -> FourTwentyChanApi
            ChanEnum.LAINCHAN.title -> LainchanApi
            else -> FourChanConfig
        }

        /**
         * With no else branch, a new ChanEnum constant stops compilation until it is mapped here.
         */
        fun forChan(chan: ChanEnum): ChanApi = when (chan) {
            ChanEnum.FOURCHAN -> FourChanConfig
            ChanEnum.INFINITECHAN -> EightChanApi
            ChanEnum.WIZARDCHAN -> WizardChan
            ChanEnum.FOURTWENTYCHAN -> FourTwentyChanApi
            ChanEnum.LAINCHAN -> LainchanApi
        }
    }
}
