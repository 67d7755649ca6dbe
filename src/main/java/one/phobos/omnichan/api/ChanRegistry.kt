package one.phobos.omnichan.api

class ChanRegistry {
    companion object {
        /**
         * Instances are matched by equality. Anything unlisted is reported as 4chan, so
         * nameOf(forName(x)) gives x only for known titles.
         */
        fun nameOf(chan: ChanApi): String {
            return when (chan) {
                FourChanConfig.instance -> ChanEnum.FOURCHAN.title
                EightChanApi.instance -> ChanEnum.INFINITECHAN.title
                WizardChan.instance -> ChanEnum.WIZARDCHAN.title
                FourTwentyChanApi.instance -> ChanEnum.FOURTWENTYCHAN.title
                LainchanApi.instance -> ChanEnum.LAINCHAN.title
                else -> ChanEnum.FOURCHAN.title
            }
        }

        /**
         * Unknown names fall back to the 4chan config, as in ChanEnum.fromName.
         */
        fun forName(chan: String): ChanApi = when (chan) {
            ChanEnum.FOURCHAN.title -> FourChanConfig.instance
            ChanEnum.INFINITECHAN.title -> EightChanApi.instance
            ChanEnum.WIZARDCHAN.title -> WizardChan.instance
            ChanEnum.FOURTWENTYCHAN.title -> FourTwentyChanApi.instance
            ChanEnum.LAINCHAN.title -> LainchanApi.instance
            else -> FourChanConfig.instance
        }

        /**
         * This is exhaustive without an else branch, so adding an enum entry fails to compile
         * until it is mapped here.
         */
        fun forChan(chan: ChanEnum): ChanApi = when (chan) {
            ChanEnum.FOURCHAN -> FourChanConfig.instance
            ChanEnum.INFINITECHAN -> EightChanApi.instance
            ChanEnum.WIZARDCHAN -> WizardChan.instance
            ChanEnum.FOURTWENTYCHAN -> FourTwentyChanApi.instance
            ChanEnum.LAINCHAN -> LainchanApi.instance
        }
    }
}
