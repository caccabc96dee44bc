/*
 * Describes one numbered, named level within a scope, with an optional nested plan that stays null
 * until set.
 */
package com.brinovo.android.backspin.data.entities

import com.brinovo.android.backspin.common.utils.DateUtil
import java.util.Date

data class LevelEntity(
        @JvmField var id: Int = 0,
        @JvmField var modifiedAt: String = DateUtil.toBackspinFormat(Date(0), true),
        @JvmField var scopeId: Int = 0,
        @JvmField var levelNumber: Int = 0,
        @JvmField var levelName: String = "",
        @JvmField var levelDescription: String = "",
        @JvmField var levelPlanDTO: LevelPlanEntity? = null
)
