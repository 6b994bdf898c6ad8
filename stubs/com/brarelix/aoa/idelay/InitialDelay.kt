// Stand-in for the app-open ad delay of the com.brarelix ad library (no ad ever loads).
package com.brarelix.aoa.idelay

enum class InitialDelay {
    NONE
}
