package app.ble

import java.util.EnumMap

class StateStore private constructor() {
    companion object {
        @Volatile
        private var _instance: StateStore? = null
        private lateinit var mStateMap: MutableMap<Feature, Boolean>

        fun ensureInitialized() {
            if (_instance == null) {
                synchronized(StateStore::class.java) {
                    if (_instance == null) {
                        mStateMap = EnumMap(Feature::class.java)
                        _instance = StateStore()
                    }
                }
            }
        }

        // States without an entry count as enabled.
        fun isStateEnabled(state: Feature): Boolean {
            ensureInitialized()
            return if (mStateMap.containsKey(state)) mStateMap[state]!! else true
        }

        fun setEnabled(state: Feature, enabled: Boolean) {
            ensureInitialized()
            mStateMap[state] = enabled
        }
    }
}
