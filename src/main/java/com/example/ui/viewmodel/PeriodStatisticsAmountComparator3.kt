package com.example.ui.viewmodel

// Orders breakdown entries by amount, largest first.
internal class PeriodStatisticsAmountComparator3 : Comparator<Any?> {    override fun compare(a: Any?, b: Any?): Int {
        // Swapping b and a gives descending order; non-BreakdownEntry values throw
        // ClassCastException.
        return compareValues((b as BreakdownEntry).amount, (a as BreakdownEntry).amount)
    }
}
