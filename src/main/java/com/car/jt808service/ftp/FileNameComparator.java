/*
 * Orders file names as strings starting from their second character, ignoring the leading prefix
 * character.
 */
package com.car.jt808service.ftp;

import java.util.Comparator;

public final class FileNameComparator implements Comparator{
    @Override
    public final int compare(Object nameA, Object nameB) {
        String fileA = (String)nameA;
        String fileB = (String)nameB;
        return fileA.substring(1).compareTo(fileB.substring(1));
    }
}
