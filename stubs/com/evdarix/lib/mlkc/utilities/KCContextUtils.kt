// Stand-in for the kiosk library's context helpers (com.evdarix.lib.mlkc).
package com.evdarix.lib.mlkc.utilities

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.standard.KCGetIssueOperation

fun KCContext.getIssue(mid: String?) = KCGetIssueOperation(this, mid ?: "").start()
