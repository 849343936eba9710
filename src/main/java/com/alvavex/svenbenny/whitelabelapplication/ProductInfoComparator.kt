package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile

/**
 *
 * A comparator of productInfo instances. Primary key for sorting is the type.
 * Early issues are the last.
 */

class ProductInfoComparator : Comparator<ProductInfo> {

    /**
     * Sorts the lhs and rhs issue instances into a desired order.
     * Primary key for sorting is the type. With a network connection issues
     * are ordered by position, otherwise by release date, newest first.
     */
    override fun compare(lhs: ProductInfo, rhs: ProductInfo): Int {
        val lhsType = lhs.type
        val rhsType = rhs.type
        // Type -1 sorts before every other type. Two type -1 items are ordered by ascending id.
        if (lhsType == -1 || rhsType == -1) {
            return if (lhsType == rhsType) {
                compareIds(lhs, rhs)
            } else if (lhsType == -1) {
                -1
            } else {
                1
            }
        }
        // Type 1 sorts before type 0.
        if (lhsType == 1 && rhsType == 0) {
            return -1
        }
        if (lhsType == 0 && rhsType == 1) {
            return 1
        }
        val lhsReleaseDate = lhs.releaseDate

        val rhsReleaseDate = rhs.releaseDate
        // A missing release date sorts first. When both are missing, the same type falls back to
        // id and different types compare equal.
        return if (lhsReleaseDate == null && rhsReleaseDate == null) {
            if (lhsType == rhsType) {
                compareIds(lhs, rhs)
            } else {
                0
            }
        } else if (lhsReleaseDate == null) {
            -1
        } else if (rhsReleaseDate == null) {
            1
        } else {
            // rhs's position goes first, which makes the order descending by position. With lhs
            // 2 and rhs 5, comparePositions(5, 2) returns 1, so position 5 comes first.
            if (AlvaVexDownloadFile.isNetworkAvailable(AlvaVexActivity.mContext)) {
                comparePositions(rhs.position, lhs.position)
            } else {
                // Comparing rhs to lhs puts the newest release date first.
                rhsReleaseDate.compareTo(lhsReleaseDate)
            }
        }
    }

    /**
     * Compares the ids of two product info instances. The result of
     * this operation indicates value lesser than, the same as, or
     * greater than the other.
     */
    internal fun compareIds(lhs: ProductInfo, rhs: ProductInfo): Int {
        return if (lhs.id < rhs.id) {
            -1
        } else if (lhs.id == rhs.id) {
            0
        } else {
            1
        }
    }

    /**
     * Ascending numeric comparison that returns -1, 0 or 1.
     */
    internal fun comparePositions(index1: Int, index2: Int): Int {
        return if (index1 > index2) {
            1
        } else if (index1 == index2) {
            0
        } else {
            -1
        }
    }
}
