package com.melmeria.mpcrc;

import java.util.Comparator;

/**
 * Orders names as the Windows file manager does: case-insensitively, with each run of digits
 * compared by its numeric value, so "file2" comes before "file10".
 */
public class WindowsExplorerStringComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i), c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int start1 = i, start2 = j;
                while (i < s1.length() && Character.isDigit(s1.charAt(i))) i++;
                while (j < s2.length() && Character.isDigit(s2.charAt(j))) j++;
                // Leading zeros are dropped; then the longer run is the larger number, and runs of
                // equal length compare digit by digit, whatever their size.
                String number1 = stripZeros(s1.substring(start1, i));
                String number2 = stripZeros(s2.substring(start2, j));
                if (number1.length() != number2.length())
                    return number1.length() - number2.length();
                int result = number1.compareTo(number2);
                if (result != 0)
                    return result;
            } else {
                int result = Character.compare(Character.toLowerCase(c1),
                        Character.toLowerCase(c2));
                if (result != 0)
                    return result;
                i++;
                j++;
            }
        }
        // One name is a prefix of the other: the shorter comes first.
        return (s1.length() - i) - (s2.length() - j);
    }

    private static String stripZeros(String digits) {
        int k = 0;
        while (k < digits.length() - 1 && digits.charAt(k) == '0') k++;
        return digits.substring(k);
    }
}
