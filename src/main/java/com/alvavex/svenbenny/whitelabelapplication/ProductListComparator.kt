package com.alvavex.svenbenny.whitelabelapplication

/**
 *
 * A comparator of productInfo instances. Primary key for sorting is the type,
 * then the id in ascending order.
 */

internal object ProductListComparator : Comparator<Any> {

    /**
     * Sorts the lhs and rhs issue instances into a desired order.
     * Primary key for sorting is the type, type 1 first. Then ascending ids.
     */
    override fun compare(lhs: Any, rhs: Any): Int {
        // Anything other than a ProductInfo throws ClassCastException here.
        val lhsInfo = lhs as ProductInfo
        val rhsInfo = rhs as ProductInfo
        // Type 1 sorts first, other types by their value, then ids ascending within the same type.
        return if (lhsInfo.type != rhsInfo.type) {
            if (lhsInfo.type == 1) -1 else if (rhsInfo.type == 1) 1 else
                lhsInfo.type.compareTo(rhsInfo.type)
        } else if (lhsInfo.id < rhsInfo.id) {
            -1
        } else if (lhsInfo.id == rhsInfo.id) {
            0
        } else {
            1
        }
    }
}
