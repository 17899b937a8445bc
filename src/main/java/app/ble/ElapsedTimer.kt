package app.ble

object ElapsedTimer {
    /**
     * Shared by the whole process, so markStart from any caller resets it for all.
     */
    var startTimeMs: Long? = null
    /**
     * @return the seconds elapsed since [markStart] was called, with two decimals, or 0.00 if it was never called
     */
    fun getElapsedSeconds(): String {
        var deltaTime = 0L
        if(startTimeMs != null){
            deltaTime = System.currentTimeMillis() - startTimeMs!!
        }
        // Uses the default locale, so the decimal separator may be a comma, as in "1,50".
        return String.format("%.2f", (deltaTime / 1000.0))
    }

    fun markStart(){
        startTimeMs = System.currentTimeMillis()
    }
}
