package com.meltatra.xslui.tools;

/**
 * Order used by QuickSort.
 */
public interface Comparer
{
    /**
     * Compares two objects.
     * @param handle the object handed to QuickSort.sort by its caller
     * @param o1 the first object
     * @param o2 the second object
     * @return a negative number, zero or a positive number as o1 is less
     * than, equal to or greater than o2.
     */
    int compare(Object handle, Object o1, Object o2);
}
