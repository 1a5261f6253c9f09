package com.welritor.IntellusControl.viewmodels;

import com.welritor.IntellusControl.services.DatasetParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides a static method for parsing the list of user programs.
 */
public class ProgramList {
    /**
     * Retrieves the list of program names.
     *
     * @param dataset The dataset containing the list of program names.
     * @return A sorted list of program names.
     */
    public static List<String> parsePrograms(DatasetViewModel dataset) {
        ArrayList<String> programs = new ArrayList<>();

        for (DatasetParameter parameter : dataset) {
            // Only tags made of exactly three "_"-separated parts, "File", anything, "Name",
            // count, so a middle part with another underscore is skipped.
            String[] tokens = parameter.getTag().split("_");

            if (tokens.length == 3 && tokens[0].equals("File") && tokens[2].equals("Name")) {
                programs.add(parameter.getValue());
            }
        }

        // Sorted by natural String order, which is case-sensitive, so uppercase names sort before
        // lowercase ones.
        Collections.sort(programs);

        return programs;
    }
}
