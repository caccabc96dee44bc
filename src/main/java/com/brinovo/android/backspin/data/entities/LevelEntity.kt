package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date

/**
 * modifiedAt defaults to Date(0), the epoch, in backspin format; levelPlanDTO is nullable.
 */
data class LevelEntity(
        var id: Int = 0,
        var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        var scopeId: Int = 0,
        var levelNumber: Int = 0,
        var levelName: String = "",
        var levelDescription: String = "",
        var levelPlanDTO: LevelPlanEntity? = null
)
