package com.meltatra.xslui.tools;

import java.util.Collections;
import java.util.List;

/**
 * Sorts a list in place in a Comparer's order.
 */
public class QuickSort
{
    /**
     * Sorts the list in the comparer's order.
     * @param list the list to sort
     * @param comparer the order
     * @param handle handed unchanged to each compare
     */
    public static void sort(List list, final Comparer comparer, final Object handle)
    {
	Collections.sort(list, (o1, o2) -> comparer.compare(handle, o1, o2));
    }
}
