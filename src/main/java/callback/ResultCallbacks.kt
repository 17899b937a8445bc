package callback

import model.AuditInfo

interface ResultCallbacks : UnlockCallbacks {
    fun onSuccess(auditInfo: AuditInfo)
}
