/*
 * Input filter that limits inserted text to ASCII letters and digits. addPasswordFilter appends a
 * new instance to an existing filter array.
 */
package com.welritor.IntellusControl.utilities;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordFilter  implements InputFilter
{
    /**
     * filter reads only the compiled pattern, so compileRegex must run again after any change to
     * this string.
     */
    protected String filterRegex = "[a-zA-Z0-9]+";
    protected Pattern filterPattern;

    public PasswordFilter() {
        compileRegex();
    }

    @Override
    public CharSequence filter(
            CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend)
    {
        // An empty replacement, such as a deletion, is returned unchanged.
        if(end-start == 0) {return source;} //delete key

        Matcher matcher = filterPattern.matcher(source);
        // Returning null tells Android to keep the inserted text exactly as typed.
        if(matcher.matches()) return null; // quick accept of full string

        String src = source.toString();
        StringBuilder sb = new StringBuilder();
        // Otherwise the text is split into single characters, and only those the pattern matches
        // are kept, so pasting "ab!1" inserts "ab1".
        String[] strings = src.split("");

        for(String s: strings)
        {
            matcher.reset(s);
            if(matcher.matches())
                sb.append(s);
        }
        return sb.toString();
    }
    //compile the regex string to create the pattern
    void compileRegex()
        {filterPattern = Pattern.compile(filterRegex);}

    public static InputFilter [] addPasswordFilter( InputFilter [] oldFilters )
    {
        // Returns a new array one slot longer, with existing filters in their order and the
        // password filter last. An empty array yields a one-element array.
        InputFilter [] newFilters = Arrays.copyOf(oldFilters, oldFilters.length +1);
        newFilters[newFilters.length-1] = new PasswordFilter();
        return newFilters;
    }
}
