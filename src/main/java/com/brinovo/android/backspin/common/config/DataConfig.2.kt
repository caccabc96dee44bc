package com.brinovo.android.backspin.common.config

import com.brinovo.android.backspin.common.utils.StringUtil

// Strips a leading "basic" and trailing "=" padding, then rebuilds the value as "Basic <key>==".
internal fun normalizeAuthKey(authKey: String): String =
    "Basic ${authKey
        .let { StringUtil.truncateStart(it, "basic").Result }
        .trim()
        .let { StringUtil.truncateEnd(it, "=").Result }
        .let { StringUtil.truncateEnd(it, "=").Result }
    }=="
