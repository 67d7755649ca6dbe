/*
 * Builds Android intents that hand links to other apps, and maps a post's flag codes to drawable
 * resources. All three functions sit in a companion object and keep no state, so they can be
 * called in any order without an instance. Sharing only returns a chooser intent, which the caller
 * must start. Opening externally builds its chooser and starts it from the given context. Flag
 * lookup turns a country code or a troll-flag code into one lowercase key, then picks a pair of
 * drawables for it, falling back to an unknown-flag pair.
 */
package one.phobos.omnichan

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Has no instance members, so callers reach its functions through the class name, as in
 * LinkHelper.getFlagResources(countryFlag, trollFlag).
 */
class LinkHelper
{
    // The members here need no LinkHelper instance and share no fields, so none of them relies on
    // another being called first.
    companion object
    {
        // Returns a chooser that wraps a plain-text send intent carrying the link. Nothing is
        // started here, so the caller must pass the result to startActivity. Any string is
        // accepted as the link and is sent as it is, with no URL check.
        fun createShareIntent(link: String): Intent
        {
            // apply sets fields on the new Intent and yields that same object, so sendIntent is
            // fully set up when the block ends.
            val sendIntent: Intent = Intent().apply {
                // ACTION_SEND asks the system for apps that accept shared content, not apps that
                // view a URI.
                this.action= Intent.ACTION_SEND
                // The MIME type decides which share targets match; text/plain goes with the
                // EXTRA_TEXT payload set next.
                this.type = "text/plain"
                // The link travels only as extra text and no data URI is set, so receiving apps
                // read it from EXTRA_TEXT.
                this.putExtra(Intent.EXTRA_TEXT, link)
            }

            // createChooser makes the system picker appear each time under the title Share,
            // instead of going straight to a default app.
            return Intent.createChooser(sendIntent, "Share")
        }

        //offers every app that can view web links as a target for the given url
        fun openInExternalApp(url: String, appContext: Context)
        {
            // The probe URI is a fixed, generic http address rather than the given url. The query
            // therefore lists apps that handle ordinary web links, whatever the real url points
            // to. The real url is only placed in the intents built in the loop below.
            val baseIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"))
            // MATCH_ALL tells the package manager not to apply any filtering it would otherwise
            // do, so all activities resolving the probe intent are returned. An empty result means
            // no installed app handles plain web links.
            val resInfos =appContext.packageManager.queryIntentActivities(baseIntent, PackageManager.MATCH_ALL);
            // Gathers one view intent per resolved activity, each pinned to that activity's
            // package.
            val intentList = ArrayList<Intent>();

            // Each ResolveInfo describes one matching activity, and only its package name is read
            // from it.
            for (resInfo in resInfos)
            {
                val packageName = resInfo.activityInfo.packageName;
                // setPackage pins the intent to one app while Uri.parse(url) carries the real
                // link. Picking that entry opens the url in exactly that package, and the system
                // chooses which of its activities runs.
                val browserChoosingIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName);
                intentList.add(browserChoosingIntent);
            }

             // With no candidates the method returns without starting anything. Because it returns
             // Unit, the caller gets no sign that nothing opened.
             if(intentList.size > 0)
             {
                 // A chooser needs one primary intent, so the last collected intent is removed
                 // from the list and wrapped. Removing it keeps it from also being passed in the
                 // extra below and shown twice. Example: with intents for packages A, B and C, C
                 // becomes the chooser's target and the list keeps A and B.
                 val target = Intent.createChooser(intentList.removeAt(intentList.size-1),
                    "Omnichan can't handle this URL. Try another app instead:");
                 // EXTRA_INITIAL_INTENTS adds the remaining pinned intents as extra entries beside
                 // the primary one. With a single candidate this is an empty array, and the
                 // chooser offers just that one app.
                 target.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray());
                 // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a Context that is not an
                 // Activity, such as an application context. Without it, Android rejects
                 // startActivity from a non-activity context.
                 appContext.startActivity(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
             }
        }

        // Returns two drawable resource IDs for a post's flag: first the resource whose name
        // starts with an underscore, then its hires or highres variant. It never returns null.
        // Unlisted codes and empty input both get the unknown-flag pair from the else branch.
        fun getFlagResources(countryFlag: String, trollFlag: String): Pair<Int, Int>
        {
            //NOTE: if both are filled then assume that this is a post with a country flag
            //      that was sent by a user with troll geo flags enabled
            val flagName: String = if (countryFlag != "")
                                        // Lowercasing makes the match below case-insensitive, and
                                        // Kotlin's lowercase() ignores the device locale, so the
                                        // key is the same in every language setting. Example:
                                        // country US with troll flag PC gives us, and the troll
                                        // flag is ignored. Country empty with troll flag PC gives
                                        // troll_pc. With both empty there is no key to match, so
                                        // the else branch applies.
                                        countryFlag.lowercase()
                                   else if (trollFlag != "")
                                            ("troll_" + trollFlag.lowercase())
                                   else ""

            // Keys are matched as exact strings, so a code with surrounding spaces, or any code
            // not listed, falls to the else branch. Every key must name two existing R.drawable
            // entries, or the build fails on an unresolved reference. The troll keys use highres_
            // names for the second resource, except troll_un, which uses a hires_ name, so a new
            // entry must copy the resource name exactly.
            return when(flagName)
            {
                "ad" -> Pair(R.drawable._ad, R.drawable.hires_ad)
                "ae" -> Pair(R.drawable._ae, R.drawable.hires_ae)
                "af" -> Pair(R.drawable._af, R.drawable.hires_af)
                "ag" -> Pair(R.drawable._ag, R.drawable.hires_ag)
                "al" -> Pair(R.drawable._al, R.drawable.hires_al)
                "am" -> Pair(R.drawable._am, R.drawable.hires_am)
                "an" -> Pair(R.drawable._an, R.drawable.hires_an)
                "ao" -> Pair(R.drawable._ao, R.drawable.hires_ao)
                "aq" -> Pair(R.drawable._aq, R.drawable.hires_aq)
                "ar" -> Pair(R.drawable._ar, R.drawable.hires_ar)
                "as" -> Pair(R.drawable._as, R.drawable.hires_as)
                "at" -> Pair(R.drawable._at, R.drawable.hires_at)
                "au" -> Pair(R.drawable._au, R.drawable.hires_au)
                "aw" -> Pair(R.drawable._aw, R.drawable.hires_aw)
                "ax" -> Pair(R.drawable._ax, R.drawable.hires_ax)
                "ba" -> Pair(R.drawable._ba, R.drawable.hires_ba)
                "bb" -> Pair(R.drawable._bb, R.drawable.hires_bb)
                "bd" -> Pair(R.drawable._bd, R.drawable.hires_bd)
                "be" -> Pair(R.drawable._be, R.drawable.hires_be)
                "bf" -> Pair(R.drawable._bf, R.drawable.hires_bf)
                "bg" -> Pair(R.drawable._bg, R.drawable.hires_bg)
                "bh" -> Pair(R.drawable._bh, R.drawable.hires_bh)
                "bi" -> Pair(R.drawable._bi, R.drawable.hires_bi)
                "bj" -> Pair(R.drawable._bj, R.drawable.hires_bj)
                "bl" -> Pair(R.drawable._bl, R.drawable.hires_bl)
                "bm" -> Pair(R.drawable._bm, R.drawable.hires_bm)
                "bn" -> Pair(R.drawable._bn, R.drawable.hires_bn)
                "bo" -> Pair(R.drawable._bo, R.drawable.hires_bo)
                "br" -> Pair(R.drawable._br, R.drawable.hires_br)
                "bs" -> Pair(R.drawable._bs, R.drawable.hires_bs)
                "bt" -> Pair(R.drawable._bt, R.drawable.hires_bt)
                "by" -> Pair(R.drawable._by, R.drawable.hires_by)
                "bz" -> Pair(R.drawable._bz, R.drawable.hires_bz)
                "cc" -> Pair(R.drawable._cc, R.drawable.hires_cc)
                "cd" -> Pair(R.drawable._cd, R.drawable.hires_cd)
                "cf" -> Pair(R.drawable._cf, R.drawable.hires_cf)
                "cg" -> Pair(R.drawable._cg, R.drawable.hires_cg)
                "ch" -> Pair(R.drawable._ch, R.drawable.hires_ch)
                "ci" -> Pair(R.drawable._ci, R.drawable.hires_ci)
                "ck" -> Pair(R.drawable._ck, R.drawable.hires_ck)
                "cl" -> Pair(R.drawable._cl, R.drawable.hires_cl)
                "cm" -> Pair(R.drawable._cm, R.drawable.hires_cm)
                "cn" -> Pair(R.drawable._cn, R.drawable.hires_cn)
                "co" -> Pair(R.drawable._co, R.drawable.hires_co)
                "cu" -> Pair(R.drawable._cu, R.drawable.hires_cu)
                "cv" -> Pair(R.drawable._cv, R.drawable.hires_cv)
                "cw" -> Pair(R.drawable._cw, R.drawable.hires_cw)
                "cx" -> Pair(R.drawable._cx, R.drawable.hires_cx)
                "cy" -> Pair(R.drawable._cy, R.drawable.hires_cy)
                "cz" -> Pair(R.drawable._cz, R.drawable.hires_cz)
                "dj" -> Pair(R.drawable._dj, R.drawable.hires_dj)
                "dk" -> Pair(R.drawable._dk, R.drawable.hires_dk)
                "eg" -> Pair(R.drawable._eg, R.drawable.hires_eg)
                "eh" -> Pair(R.drawable._eh, R.drawable.hires_eh)
                "er" -> Pair(R.drawable._er, R.drawable.hires_er)
                "es" -> Pair(R.drawable._es, R.drawable.hires_es)
                "et" -> Pair(R.drawable._et, R.drawable.hires_et)
                "eu" -> Pair(R.drawable._eu, R.drawable.hires_eu)
                "fi" -> Pair(R.drawable._fi, R.drawable.hires_fi)
                "fj" -> Pair(R.drawable._fj, R.drawable.hires_fj)
                "fk" -> Pair(R.drawable._fk, R.drawable.hires_fk)
                "ga" -> Pair(R.drawable._ga, R.drawable.hires_ga)
                "gb" -> Pair(R.drawable._gb, R.drawable.hires_gb)
                "gd" -> Pair(R.drawable._gd, R.drawable.hires_gd)
                "ge" -> Pair(R.drawable._ge, R.drawable.hires_ge)
                "gg" -> Pair(R.drawable._gg, R.drawable.hires_gg)
                "gh" -> Pair(R.drawable._gh, R.drawable.hires_gh)
                "gi" -> Pair(R.drawable._gi, R.drawable.hires_gi)
                "gl" -> Pair(R.drawable._gl, R.drawable.hires_gl)
                "gm" -> Pair(R.drawable._gm, R.drawable.hires_gm)
                "gn" -> Pair(R.drawable._gn, R.drawable.hires_gn)
                "gq" -> Pair(R.drawable._gq, R.drawable.hires_gq)
                "gr" -> Pair(R.drawable._gr, R.drawable.hires_gr)
                "gs" -> Pair(R.drawable._gs, R.drawable.hires_gs)
                "gt" -> Pair(R.drawable._gt, R.drawable.hires_gt)
                "gu" -> Pair(R.drawable._gu, R.drawable.hires_gu)
                "ht" -> Pair(R.drawable._ht, R.drawable.hires_ht)
                "hu" -> Pair(R.drawable._hu, R.drawable.hires_hu)
                "ic" -> Pair(R.drawable._ic, R.drawable.hires_ic)
                "id" -> Pair(R.drawable._id, R.drawable.hires_id)
                "ie" -> Pair(R.drawable._ie, R.drawable.hires_ie)
                "il" -> Pair(R.drawable._il, R.drawable.hires_il)
                "im" -> Pair(R.drawable._im, R.drawable.hires_im)
                "in" -> Pair(R.drawable._in, R.drawable.hires_in)
                "iq" -> Pair(R.drawable._iq, R.drawable.hires_iq)
                "ir" -> Pair(R.drawable._ir, R.drawable.hires_ir)
                "is" -> Pair(R.drawable._is, R.drawable.hires_is)
                "it" -> Pair(R.drawable._it, R.drawable.hires_it)
                "jo" -> Pair(R.drawable._jo, R.drawable.hires_jo)
                "jp" -> Pair(R.drawable._jp, R.drawable.hires_jp)
                "kg" -> Pair(R.drawable._kg, R.drawable.hires_kg)
                "kh" -> Pair(R.drawable._kh, R.drawable.hires_kh)
                "ki" -> Pair(R.drawable._ki, R.drawable.hires_ki)
                "km" -> Pair(R.drawable._km, R.drawable.hires_km)
                "kn" -> Pair(R.drawable._kn, R.drawable.hires_kn)
                "ky" -> Pair(R.drawable._ky, R.drawable.hires_ky)
                "kz" -> Pair(R.drawable._kz, R.drawable.hires_kz)
                "la" -> Pair(R.drawable._la, R.drawable.hires_la)
                "lb" -> Pair(R.drawable._lb, R.drawable.hires_lb)
                "lc" -> Pair(R.drawable._lc, R.drawable.hires_lc)
                "lr" -> Pair(R.drawable._lr, R.drawable.hires_lr)
                "ls" -> Pair(R.drawable._ls, R.drawable.hires_ls)
                "lt" -> Pair(R.drawable._lt, R.drawable.hires_lt)
                "lu" -> Pair(R.drawable._lu, R.drawable.hires_lu)
                "lv" -> Pair(R.drawable._lv, R.drawable.hires_lv)
                "mc" -> Pair(R.drawable._mc, R.drawable.hires_mc)
                "md" -> Pair(R.drawable._md, R.drawable.hires_md)
                "me" -> Pair(R.drawable._me, R.drawable.hires_me)
                "mf" -> Pair(R.drawable._mf, R.drawable.hires_mf)
                "mg" -> Pair(R.drawable._mg, R.drawable.hires_mg)
                "mh" -> Pair(R.drawable._mh, R.drawable.hires_mh)
                "mk" -> Pair(R.drawable._mk, R.drawable.hires_mk)
                "ml" -> Pair(R.drawable._ml, R.drawable.hires_ml)
                "mm" -> Pair(R.drawable._mm, R.drawable.hires_mm)
                "mn" -> Pair(R.drawable._mn, R.drawable.hires_mn)
                "mo" -> Pair(R.drawable._mo, R.drawable.hires_mo)
                "mp" -> Pair(R.drawable._mp, R.drawable.hires_mp)
                "mq" -> Pair(R.drawable._mq, R.drawable.hires_mq)
                "mr" -> Pair(R.drawable._mr, R.drawable.hires_mr)
                "ms" -> Pair(R.drawable._ms, R.drawable.hires_ms)
                "mt" -> Pair(R.drawable._mt, R.drawable.hires_mt)
                "mu" -> Pair(R.drawable._mu, R.drawable.hires_mu)
                "mv" -> Pair(R.drawable._mv, R.drawable.hires_mv)
                "mw" -> Pair(R.drawable._mw, R.drawable.hires_mw)
                "mx" -> Pair(R.drawable._mx, R.drawable.hires_mx)
                "my" -> Pair(R.drawable._my, R.drawable.hires_my)
                "mz" -> Pair(R.drawable._mz, R.drawable.hires_mz)
                "ne" -> Pair(R.drawable._ne, R.drawable.hires_ne)
                "nf" -> Pair(R.drawable._nf, R.drawable.hires_nf)
                "ng" -> Pair(R.drawable._ng, R.drawable.hires_ng)
                "no" -> Pair(R.drawable._no, R.drawable.hires_no)
                "np" -> Pair(R.drawable._np, R.drawable.hires_np)
                "pe" -> Pair(R.drawable._pe, R.drawable.hires_pe)
                "pf" -> Pair(R.drawable._pf, R.drawable.hires_pf)
                "pg" -> Pair(R.drawable._pg, R.drawable.hires_pg)
                "ph" -> Pair(R.drawable._ph, R.drawable.hires_ph)
                "pk" -> Pair(R.drawable._pk, R.drawable.hires_pk)
                "pl" -> Pair(R.drawable._pl, R.drawable.hires_pl)
                "pr" -> Pair(R.drawable._pr, R.drawable.hires_pr)
                "ps" -> Pair(R.drawable._ps, R.drawable.hires_ps)
                "pt" -> Pair(R.drawable._pt, R.drawable.hires_pt)
                "sa" -> Pair(R.drawable._sa, R.drawable.hires_sa)
                "sb" -> Pair(R.drawable._sb, R.drawable.hires_sb)
                "sc" -> Pair(R.drawable._sc, R.drawable.hires_sc)
                "sd" -> Pair(R.drawable._sd, R.drawable.hires_sd)
                "se" -> Pair(R.drawable._se, R.drawable.hires_se)
                "sg" -> Pair(R.drawable._sg, R.drawable.hires_sg)
                "sh" -> Pair(R.drawable._sh, R.drawable.hires_sh)
                "si" -> Pair(R.drawable._si, R.drawable.hires_si)
                "sk" -> Pair(R.drawable._sk, R.drawable.hires_sk)
                "sl" -> Pair(R.drawable._sl, R.drawable.hires_sl)
                "sm" -> Pair(R.drawable._sm, R.drawable.hires_sm)
                "sn" -> Pair(R.drawable._sn, R.drawable.hires_sn)
                "so" -> Pair(R.drawable._so, R.drawable.hires_so)
                "sr" -> Pair(R.drawable._sr, R.drawable.hires_sr)
                "ss" -> Pair(R.drawable._ss, R.drawable.hires_ss)
                "st" -> Pair(R.drawable._st, R.drawable.hires_st)
                "sy" -> Pair(R.drawable._sy, R.drawable.hires_sy)
                "sz" -> Pair(R.drawable._sz, R.drawable.hires_sz)
                "tc" -> Pair(R.drawable._tc, R.drawable.hires_tc)
                "td" -> Pair(R.drawable._td, R.drawable.hires_td)
                "tf" -> Pair(R.drawable._tf, R.drawable.hires_tf)
                "tg" -> Pair(R.drawable._tg, R.drawable.hires_tg)
                "th" -> Pair(R.drawable._th, R.drawable.hires_th)
                "tj" -> Pair(R.drawable._tj, R.drawable.hires_tj)
                "tk" -> Pair(R.drawable._tk, R.drawable.hires_tk)
                "tl" -> Pair(R.drawable._tl, R.drawable.hires_tl)
                "tm" -> Pair(R.drawable._tm, R.drawable.hires_tm)
                "tn" -> Pair(R.drawable._tn, R.drawable.hires_tn)
                "to" -> Pair(R.drawable._to, R.drawable.hires_to)
                "tv" -> Pair(R.drawable._tv, R.drawable.hires_tv)
                "tw" -> Pair(R.drawable._tw, R.drawable.hires_tw)
                "uy" -> Pair(R.drawable._uy, R.drawable.hires_uy)
                "uz" -> Pair(R.drawable._uz, R.drawable.hires_uz)
                "ai" -> Pair(R.drawable._ai, R.drawable.hires_ai)
                "az" -> Pair(R.drawable._az, R.drawable.hires_az)
                "bw" -> Pair(R.drawable._bw, R.drawable.hires_bw)
                "ca" -> Pair(R.drawable._ca, R.drawable.hires_ca)
                "cr" -> Pair(R.drawable._cr, R.drawable.hires_cr)
                "de" -> Pair(R.drawable._de, R.drawable.hires_de)
                "dm" -> Pair(R.drawable._dm, R.drawable.hires_dm)
                "do" -> Pair(R.drawable._do, R.drawable.hires_do)
                "dz" -> Pair(R.drawable._dz, R.drawable.hires_dz)
                "ec" -> Pair(R.drawable._ec, R.drawable.hires_ec)
                "ee" -> Pair(R.drawable._ee, R.drawable.hires_ee)
                "fm" -> Pair(R.drawable._fm, R.drawable.hires_fm)
                "fo" -> Pair(R.drawable._fo, R.drawable.hires_fo)
                "fr" -> Pair(R.drawable._fr, R.drawable.hires_fr)
                "gw" -> Pair(R.drawable._gw, R.drawable.hires_gw)
                "gy" -> Pair(R.drawable._gy, R.drawable.hires_gy)
                "hk" -> Pair(R.drawable._hk, R.drawable.hires_hk)
                "hn" -> Pair(R.drawable._hn, R.drawable.hires_hn)
                "hr" -> Pair(R.drawable._hr, R.drawable.hires_hr)
                "je" -> Pair(R.drawable._je, R.drawable.hires_je)
                "jm" -> Pair(R.drawable._jm, R.drawable.hires_jm)
                "ke" -> Pair(R.drawable._ke, R.drawable.hires_ke)
                "kp" -> Pair(R.drawable._kp, R.drawable.hires_kp)
                "kr" -> Pair(R.drawable._kr, R.drawable.hires_kr)
                "kw" -> Pair(R.drawable._kw, R.drawable.hires_kw)
                "li" -> Pair(R.drawable._li, R.drawable.hires_li)
                "lk" -> Pair(R.drawable._lk, R.drawable.hires_lk)
                "ly" -> Pair(R.drawable._ly, R.drawable.hires_ly)
                "ma" -> Pair(R.drawable._ma, R.drawable.hires_ma)
                "na" -> Pair(R.drawable._na, R.drawable.hires_na)
                "nc" -> Pair(R.drawable._nc, R.drawable.hires_nc)
                "ni" -> Pair(R.drawable._ni, R.drawable.hires_ni)
                "nl" -> Pair(R.drawable._nl, R.drawable.hires_nl)
                "nr" -> Pair(R.drawable._nr, R.drawable.hires_nr)
                "nu" -> Pair(R.drawable._nu, R.drawable.hires_nu)
                "nz" -> Pair(R.drawable._nz, R.drawable.hires_nz)
                "om" -> Pair(R.drawable._om, R.drawable.hires_om)
                "pa" -> Pair(R.drawable._pa, R.drawable.hires_pa)
                "pn" -> Pair(R.drawable._pn, R.drawable.hires_pn)
                "pw" -> Pair(R.drawable._pw, R.drawable.hires_pw)
                "py" -> Pair(R.drawable._py, R.drawable.hires_py)
                "qa" -> Pair(R.drawable._qa, R.drawable.hires_qa)
                "ro" -> Pair(R.drawable._ro, R.drawable.hires_ro)
                "rs" -> Pair(R.drawable._rs, R.drawable.hires_rs)
                "ru" -> Pair(R.drawable._ru, R.drawable.hires_ru)
                "rw" -> Pair(R.drawable._rw, R.drawable.hires_rw)
                "sv" -> Pair(R.drawable._sv, R.drawable.hires_sv)
                "tr" -> Pair(R.drawable._tr, R.drawable.hires_tr)
                "tt" -> Pair(R.drawable._tt, R.drawable.hires_tt)
                "tz" -> Pair(R.drawable._tz, R.drawable.hires_tz)
                "ua" -> Pair(R.drawable._ua, R.drawable.hires_ua)
                "ug" -> Pair(R.drawable._ug, R.drawable.hires_ug)
                "us" -> Pair(R.drawable._us, R.drawable.hires_us)
                "va" -> Pair(R.drawable._va, R.drawable.hires_va)
                "vc" -> Pair(R.drawable._vc, R.drawable.hires_vc)
                "ve" -> Pair(R.drawable._ve, R.drawable.hires_ve)
                "vg" -> Pair(R.drawable._vg, R.drawable.hires_vg)
                "vi" -> Pair(R.drawable._vi, R.drawable.hires_vi)
                "vn" -> Pair(R.drawable._vn, R.drawable.hires_vn)
                "vu" -> Pair(R.drawable._vu, R.drawable.hires_vu)
                "wf" -> Pair(R.drawable._wf, R.drawable.hires_wf)
                "ws" -> Pair(R.drawable._ws, R.drawable.hires_ws)
                "ye" -> Pair(R.drawable._ye, R.drawable.hires_ye)
                "yt" -> Pair(R.drawable._yt, R.drawable.hires_yt)
                "za" -> Pair(R.drawable._za, R.drawable.hires_za)
                "zm" -> Pair(R.drawable._zm, R.drawable.hires_zm)
                "zw" -> Pair(R.drawable._zw, R.drawable.hires_zw)
                "troll_ac" -> Pair(R.drawable._troll_ac, R.drawable.highres_troll_ac)
                "troll_an" -> Pair(R.drawable._troll_an, R.drawable.highres_troll_an)
                "troll_bl" -> Pair(R.drawable._troll_bl, R.drawable.highres_troll_bl)
                "troll_cf" -> Pair(R.drawable._troll_cf, R.drawable.highres_troll_cf)
                "troll_cm" -> Pair(R.drawable._troll_cm, R.drawable.highres_troll_cm)
                "troll_ct" -> Pair(R.drawable._troll_ct, R.drawable.highres_troll_ct)
                "troll_dm" -> Pair(R.drawable._troll_dm, R.drawable.highres_troll_dm)
                "troll_eu" -> Pair(R.drawable._eu, R.drawable.hires_eu) //reuses the regular EU flag
                "troll_fc" -> Pair(R.drawable._troll_fc, R.drawable.highres_troll_fc)
                "troll_gn" -> Pair(R.drawable._troll_gn, R.drawable.highres_troll_gn)
                "troll_gy" -> Pair(R.drawable._troll_gy, R.drawable.highres_troll_gy)
                "troll_jh" -> Pair(R.drawable._troll_jh, R.drawable.highres_troll_jh)
                "troll_kn" -> Pair(R.drawable._troll_kn, R.drawable.highres_troll_kn)
                "troll_mf" -> Pair(R.drawable._troll_mf, R.drawable.highres_troll_mf)
                "troll_nb" -> Pair(R.drawable._troll_nb, R.drawable.highres_troll_nb)
                "troll_nz" -> Pair(R.drawable._troll_nz, R.drawable.highres_troll_nz)
                "troll_pc" -> Pair(R.drawable._troll_pc, R.drawable.highres_troll_pc)
                "troll_pr" -> Pair(R.drawable._troll_pr, R.drawable.highres_troll_pr)
                "troll_re" -> Pair(R.drawable._troll_re, R.drawable.highres_troll_re)
                "troll_tm" -> Pair(R.drawable._troll_tm, R.drawable.highres_troll_tm)
                "troll_tr" -> Pair(R.drawable._troll_tr, R.drawable.highres_troll_tr)
                "troll_un" -> Pair(R.drawable._troll_un, R.drawable.hires_troll_un)
                "troll_wp" -> Pair(R.drawable._troll_wp, R.drawable.highres_troll_wp)
                else -> Pair(R.drawable.__unknown, R.drawable.hires__unknown)
            }
        }
    }
}
