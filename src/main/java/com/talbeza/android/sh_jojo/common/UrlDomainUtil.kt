package com.talbeza.android.sh_jojo.common

import android.content.Context
import com.talbeza.android.sh_jojo.R
import java.net.URL

/**
 * Exact host (and port, when the domain names one) comparison, so subdomains of the configured
 * domain return false.
 */
fun URL.isAppDomain(context: Context): Boolean = authority == context.getString(R.string.domain)

fun URL.isRewardSiteDomain(context: Context): Boolean {
    val domains = context.resources.getStringArray(R.array.reward_site_domain_list)
    // 完全一致
    return domains.contains(host)
}
